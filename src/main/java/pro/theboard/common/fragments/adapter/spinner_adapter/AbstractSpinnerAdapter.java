/*
 * Base for spinner adapters whose entry 0 is a prompt. In the closed spinner, the prompt and any
 * entry shown while the parent is disabled get the unselected color, and real choices get
 * DEFAULT_COLOR. In the dropdown, entry 0 is swapped for a hidden, zero-height view, so the prompt
 * cannot be picked. Subclasses only supply the items, with the prompt placed first.
 */
package pro.theboard.common.fragments.adapter.spinner_adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lapioworks.cards.R;

import java.util.List;

public abstract class AbstractSpinnerAdapter extends ArrayAdapter<CharSequence> {

    /**
     * Read from the context's resources in every constructor, because a color resource needs a
     * Context and so cannot be a static constant.
     */
    private final int DEFAULT_COLOR;
    /**
     * First index counted as a real choice; index 0 is the prompt.
     */
    public static final int DEFAULT_OPTION = 1;

    public AbstractSpinnerAdapter(Context context, int resource) {
        super(context, resource);
        DEFAULT_COLOR = ContextCompat.getColor(context, R.color.feedback_selected_category_color);
    }


    public AbstractSpinnerAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        DEFAULT_COLOR = ContextCompat.getColor(context, R.color.feedback_selected_category_color);
    }

    public AbstractSpinnerAdapter(Context context, int resource, @NonNull CharSequence[] objects) {
        super(context, resource, objects);
        DEFAULT_COLOR = ContextCompat.getColor(context, R.color.feedback_selected_category_color);
    }

    public AbstractSpinnerAdapter(Context context, int resource, int textViewResourceId, @NonNull CharSequence[] objects) {
        super(context, resource, textViewResourceId, objects);
        DEFAULT_COLOR = ContextCompat.getColor(context, R.color.feedback_selected_category_color);
    }


    public AbstractSpinnerAdapter(Context context, int resource, @NonNull List<CharSequence> objects) {
        super(context, resource, objects);
        DEFAULT_COLOR = ContextCompat.getColor(context, R.color.feedback_selected_category_color);
    }

    public AbstractSpinnerAdapter(Context context, int resource, int textViewResourceId, @NonNull List<CharSequence> objects) {
        super(context, resource, textViewResourceId, objects);
        DEFAULT_COLOR = ContextCompat.getColor(context, R.color.feedback_selected_category_color);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // For example, position 2 in an enabled parent gets DEFAULT_COLOR, while position 0 never
        // does.
        int color = (position >= DEFAULT_OPTION && parent.isEnabled()) ? DEFAULT_COLOR
                : ContextCompat.getColor(view.getContext(), R.color.feed_unselect_image_border);
        // Looks up android.R.id.text1, so the layout passed as resource must contain that id.
        TextView tv = view.findViewById(android.R.id.text1);
        tv.setTextColor(color);
        return view;
    }


    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A new, non-recycled GONE view with zero height stands in for the prompt row, so it takes
        // no space in the dropdown. Other rows pass null as convertView, so this hidden view is
        // never reused for a real row.
        if (position == 0) {
            final TextView textView = new TextView(getContext());
            textView.setHeight(0);
            textView.setVisibility(View.GONE);
            return textView;
        } else
            return super.getDropDownView(position, null, parent);
    }
}
