package pro.theboard.common.fragments.adapter.spinner_adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;

import com.sydalio.android.Sydalio;
import com.lapioworks.cards.R;

import java.util.ArrayList;
import java.util.List;

import pro.theboard.common.fragments.adapter.filter.FilterCategory;

public class FeedCategoriesAdapter extends AbstractSpinnerAdapter {

    private List<FilterCategory> categories;

    /**
     * Creates an adapter with a localized prompt followed by the category names
     *
     * @param resource           The resource ID for a layout file containing a TextView to use when instantiating views.
     * @param categories The objects to represent in the ListView.
     */
    public static ArrayAdapter<CharSequence> createAdapterWithSydalioArray(
            Context context, final int resource, ArrayList<FilterCategory> categories) {

        int length = categories != null ? categories.size() : 0;
        // One extra slot for the prompt, so item i+1 is category i; a null list yields only the
        // prompt.
        String[] items = new String[length + 1];
        items[0] = Sydalio.getString(R.string.feed_choose_category, "") + "*";
        for (int i = 0; i < length; i++) {
            items[i + 1] = categories.get(i).getName();
        }

        FeedCategoriesAdapter adapter = new FeedCategoriesAdapter(context, resource, items);
        adapter.saveCategories(categories);
        return adapter;
    }

    public FeedCategoriesAdapter(Context context, int resource, @NonNull CharSequence[] objects) {
        super(context, resource, objects);
    }

    private void saveCategories(List<FilterCategory> categories) {
        this.categories = categories;
    }


    /**
     * Index is into categories, not into spinner positions, which are shifted by one for the
     * prompt; a null list throws.
     */
    public FilterCategory getCategory(int position){
        return categories.get(position);
    }

}
