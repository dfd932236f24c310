package pro.theboard.common.fragments.adapter.spinner_adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;

import com.sydalio.android.Sydalio;
import com.lapioworks.cards.R;

public class ReasonArrayAdapter extends AbstractSpinnerAdapter {

    /**
     * Creates an adapter with the localized report reasons
     *
     *
     * @param resource           The resource ID for a layout file containing a TextView to use when instantiating views.
     */

    public static ArrayAdapter<CharSequence> createAdapterWithSydalioArray(Context context, final int resource) {

        // Order fixes spinner positions: the prompt sits at 0, which AbstractSpinnerAdapter hides
        // from the dropdown.
        CharSequence[] items = new CharSequence[] {
                Sydalio.getString(R.string.settings_choose_reason, ""),
                Sydalio.getString(R.string.settings_issue_report, ""),
                Sydalio.getString(R.string.settings_crash, ""),
                Sydalio.getString(R.string.settings_feedback, ""),
                Sydalio.getString(R.string.settings_other, "") };

        return new ReasonArrayAdapter(context, resource, items);
    }

    public ReasonArrayAdapter(Context context, int resource, @NonNull CharSequence[] objects) {
        super(context, resource, objects);
    }
}
