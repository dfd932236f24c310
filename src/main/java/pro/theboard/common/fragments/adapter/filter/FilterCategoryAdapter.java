package pro.theboard.common.fragments.adapter.filter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sydalio.android.Sydalio;
import com.lapioworks.cards.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import pro.theboard.network.data.models.feedback.Category;

/**
 * Custom adapter that supplies categories for filtering (categories = feedbacks' tags)
 */
public class FilterCategoryAdapter extends ArrayAdapter<FilterCategory> implements ISelectionStateFilter {
    /**
     * Holds positions whose state differs from the state before editing, so changes can be
     * reverted; it is cleared once the changes are reverted.
     */
    private List<Integer> changedItems = new ArrayList<>();

    public FilterCategoryAdapter(final Context context, final int resource) {
        super(context, resource);
    }

    public FilterCategoryAdapter(final Context context, final int resource, final int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public FilterCategoryAdapter(final Context context, final int resource, final int textViewResourceId, final List<FilterCategory> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public FilterCategoryAdapter(final Context context, final int resource, final int textViewResourceId, final FilterCategory[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public FilterCategoryAdapter(final Context context, final int resource, final List<FilterCategory> objects) {
        super(context, resource, objects);
    }

    public FilterCategoryAdapter(final Context context, final int resource, final FilterCategory[] objects) {
        super(context, resource, objects);
    }

    public static FilterCategoryAdapter newInstance(final FragmentActivity context, final int resId, final List<FilterCategory> categories) {
        return new FilterCategoryAdapter(context, resId, R.id.text1, categories);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final FilterCategory item = getItem(position);
        // The base ArrayAdapter binds toString into text1 first; the name is then set again below.
        final View view = super.getView(position, convertView, parent);

        if (item != null) {
            final TextView titleView = view.findViewById(R.id.text1);
            Sydalio.setText(titleView, item.getName());

            // The row layout must contain a CompoundButton with id checkbox, or this cast fails.
            final CompoundButton checkBox = view.findViewById(R.id.checkbox);
            checkBox.setChecked(item.isSelected());
            view.setVisibility(View.VISIBLE);

        } else {
            view.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * @return List of categories (all available)
     */
    public List<FilterCategory> getCollection() {
        final List<FilterCategory> collection = new LinkedList<>();

        for (int position = 0; position < getCount(); position++) {
            collection.add(getItem(position));
        }

        return collection;
    }

    /**
     * @return List of categories that are selected
     */
    public List<FilterCategory> getCheckedCollection() {
        final List<FilterCategory> collection = new LinkedList<>();

        for (int pos = 0; pos < getCount(); pos++) {
            final FilterCategory item = getItem(pos);

            // Unlike the other getters this does not skip null items, which would throw here.
            if (item.isSelected()) {
                collection.add(item);
            }
        }

        return collection;
    }

    /**
     * @return List of checked categories' names
     */
    public List<String> getCheckedCategoryNames() {
        List<String> categoriesNames = new LinkedList<>();

        for (int position = 0; position < getCount(); position++) {
            FilterCategory category = getItem(position);

            if (category == null) {
                continue;
            }

            if (category.isSelected()) {
                categoriesNames.add(category.getName());
            }
        }

        return categoriesNames;
    }

    /**
     * Extracts List of checked categories' names from passed collection of {@link FilterCategory} objects
     *
     * @param categories - collection of categories' feedbacks
     * @return List of categories' names: if none was selected - returns empty List
     */
    public static List<String> getCheckedCategoryNames(List<FilterCategory> categories) {
        List<String> categoriesNames = new LinkedList<>();

        if (categories != null) {
            for (int i = 0; i < categories.size(); i++) {
                final FilterCategory category = categories.get(i);

                if (category == null) {
                    continue;
                }

                if (category.isSelected()) {
                    categoriesNames.add(category.getName());
                }
            }
        }
        return categoriesNames;
    }

    /**
     * Converts passed List of {@link FilterCategory} into String,
     * that represents the list of categories that are selected
     *
     * @param categories - categories to fillter feedbacks by
     * @return String, that contains list of categories or "[]", if no one category selected
     */
    public static String getCheckedCategoriesAsString(List<FilterCategory> categories) {
        // The result is List.toString, e.g. "[a, b]", or "[]" when none are selected.
        return new StringBuilder(getCheckedCategoryNames(categories).toString()).toString();
    }

    /**
     * Extracts List of checked categories' ids
     *
     * @return List of IDs of selected categories
     */
    public List<Integer> getCheckedCategoryIds() {
        List<Integer> categoriesIds = new LinkedList<>();

        for (int position = 0; position < getCount(); position++) {
            FilterCategory category = getItem(position);

            if (category != null && category.isSelected()) {
                categoriesIds.add(category.getId());
            }
        }

        return categoriesIds;
    }

    /**
     * Extracts List of checked categories' ids from passed collection of categories
     *
     * @param categories - List of categories to filter feedback by
     * @return List of IDs of selected categories
     */
    public static List<Integer> getCheckedCategoryIds(final List<FilterCategory> categories) {
        final List<Integer> categoriesIds = new LinkedList<>();

        // The categories argument must not be null, unlike getCheckedCategoryNames.
        for (int position = 0; position < categories.size(); position++) {
            final FilterCategory category = categories.get(position);

            if (category != null && category.isSelected()) {
                categoriesIds.add(category.getId());
            }
        }

        return categoriesIds;
    }

    /**
     * Creates List of {@link FilterCategory} from string names that helps to filter feedbacks
     *
     * @param categoriesNames - List of category names which used to filter feedbacks
     * @return - List of {@link FilterCategory}, that has id -1 and name equal input string.
     */
    public static List<FilterCategory> convertCategoryNamesForFilter(final List<String> categoriesNames) {
        final List<FilterCategory> categories = new LinkedList<>();

        for (int i = 0; i < categoriesNames.size(); i++) {
            final String categoryName = categoriesNames.get(i);

            if (!TextUtils.isEmpty(categoryName)) {
                // Id -1 marks categories built only from names; they are created selected.
                FilterCategory category = new FilterCategory(-1, categoryName, true);
                categories.add(category);
            }
        }
        return categories;
    }

    /**
     * Maps {@link Category} of feedback to {@link FilterCategory} to show them in filter popup
     *
     * @param feedbackCategories - {@link Category} of feedback
     * @return List of {@link FilterCategory} for displaying
     */
    public static List<FilterCategory> convertCategoriesForFilter(final List<Category> feedbackCategories) {
        final List<FilterCategory> categories = new LinkedList<>();

        for (int i = 0; i < feedbackCategories.size(); i++) {
            final Category category = feedbackCategories.get(i);

            if (category == null || TextUtils.isEmpty(category.getName())) {
                continue;
            }

            // Mapped categories start selected; those with empty names are dropped.
            final FilterCategory filterCategory = new FilterCategory(category.getId(), category.getName(), true);
            categories.add(filterCategory);
        }

        return categories;
    }

    /**
     * Checks, whether passed collection of feedback categories contains a selected category
     * with the first of the given ids
     *
     * @param categoryIds        - categories' ids, only the first one is compared
     * @param feedbackCategories - List of categories of selected feedback
     * @return true, if a selected category in the collection has the first given id
     */
    public static boolean containFeedbackSelectedCategory(final int[] categoryIds, final List<FilterCategory> feedbackCategories) {
        for (final FilterCategory category : feedbackCategories) {
            // Only the first id is compared; an empty array throws.
            if (category.isSelected() && category.getId() == categoryIds[0]) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void checkAll() {
        for (int i = 0; i < getCount(); i++) {
            setItemState(i, true);
        }
        // Notifies once after all items change rather than per item.
        notifyDataSetChanged();
    }

    @Override
    public void checkOutAll() {
        for (int i = 0; i < getCount(); i++) {
            setItemState(i, false);
        }
        notifyDataSetChanged();
    }

    /**
     * It's based on assumption, that if we have changed some item and then changed it to previous state - it's the same as nothing happened
     *
     * @param position                - position of item to change
     * @param selected                - new selected state of item
     */
    @Override
    public void setItemState(int position, boolean selected) {
        FilterCategory item = getItem(position);

        if (item != null) {
            boolean isSelected = item.isSelected();

            if (isSelected != selected) {
                // Recorded only on an actual change, so setting an item to its current state
                // leaves the history as is.
                rememberAction(position);
            }
            item.setSelected(selected);
        }
    }

    @Override
    public void inversePositionState(int position) {
        FilterCategory item = getItem(position);

        if (item != null) {
            boolean isSelected = item.isSelected();
            // Unlike setItemState, the position is recorded even when the item is null.
            item.setSelected(!isSelected);
        }

        notifyDataSetChanged();
        rememberAction(position);
    }

    @Override
    public int getSelectedCount() {
        int count = 0;

        for (int i = 0; i < getCount(); i++) {
            FilterCategory item = getItem(i);
            if (item == null) {
                continue;
            }
            if (item.isSelected()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Saves position in changed items:
     * - Adds to collection, if this positions items was changed for the first time
     * - Removes from collection, if this positions items was changed to opposite and now back to old value
     *
     * @param position - position of item to change value
     */
    private void rememberAction(int position) {
        if (changedItems.contains(position)) {
            // Cast to Integer so List.remove(Object) is called instead of remove(int index).
            changedItems.remove((Integer) position);
        } else {
            changedItems.add((Integer) position);
        }
    }

    /**
     * @return true, if list of selected categories' names has same size as all available categories one
     */
    @Override
    public boolean isSelectedAll() {
        // Null items count toward getCount but never as checked, so a list with a null item never
        // reports all selected.
        return getCheckedCategoryNames().size() == (getCount());
    }

    /**
     * Reverts the remembered changes of items and returns the resulting collection
     * <p>
     * It's based on assumption, that if we have changed some item and then changed it to previous state - it's the same as nothing happened
     *
     * @return collection of all items with reverted states
     */
    public List<FilterCategory> getRestoredItems() {
        final List<FilterCategory> updatedCollection = new ArrayList<>();

        for (int i = 0; i < getCount(); i++) {
            FilterCategory item = getItem(i);

            // Flips the live items in place; changedItems is cleared afterwards, so calling this twice
            // reverts only once.
            if (changedItems.contains(i)) {
                item.setSelected(!item.isSelected());
            }

            updatedCollection.add(item);
        }

        changedItems.clear();

        return updatedCollection;
    }
}
