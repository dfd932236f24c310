/*
 * Backs a checkable list of Interest items. getView draws each item's name, and a checkbox taken
 * from its marked flag. The selection methods flip those flags in place on the adapter's own
 * Interest objects. Each change made through setItemState or inversePositionState is logged by
 * position in changedItems, where a second change at the same position cancels the first, so
 * getRestoredItems can flip the still-recorded positions back. Static helpers convert between
 * Interest, Category, name strings and FilterCategory lists, and pull out the names or ids of
 * marked or selected entries.
 */
package pro.theboard.common.fragments.adapter.filter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import pro.theboard.network.data.models.profile.Interest;

public class InterestAdapter extends ArrayAdapter<Interest> implements ISelectionStateFilter {

    /**
     * Positions toggled an odd number of times through setItemState or inversePositionState,
     * stored as boxed Integers; rememberAction adds a position on its first change and drops it on
     * the next.
     */
    private List<Integer> changedItems = new ArrayList<>();

    public InterestAdapter(@NonNull Context context, @LayoutRes int resource) {
        super(context, resource);
    }

    public InterestAdapter(@NonNull Context context, @LayoutRes int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public InterestAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<Interest> objects) {
        super(context, resource, objects);
    }

    public InterestAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull Interest[] objects) {
        super(context, resource, objects);
    }


    public InterestAdapter(@NonNull Context context, @LayoutRes int resource, int textViewResourceId, @NonNull List<Interest> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public InterestAdapter(@NonNull Context context, @LayoutRes int resource, int textViewResourceId, @NonNull Interest[] objects) {
        super(context, resource, textViewResourceId, objects);
    }


    /**
     * Binds the row text to R.id.text1 in the given layout, the same view getView overwrites with
     * the name, so the layout must hold that id and also R.id.checkbox.
     */
    public static InterestAdapter newInstance(FragmentActivity context, @LayoutRes final int resource, @NonNull List<Interest> objects){
        return new InterestAdapter(context, resource, R.id.text1, objects);
    }


    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // super.getView inflates or reuses the row and fills text1 from the item's toString(); the
        // name then replaces that text. Visibility is set in both branches because a recycled row
        // may arrive hidden or visible.
        Interest item = getItem(position);
        View result = super.getView(position, convertView, parent);
        if (item != null) {
            Sydalio.setText((TextView) result.findViewById(R.id.text1),item.getName());
            ((CompoundButton) result.findViewById(R.id.checkbox))
                    .setChecked(item.isMarked());
            result.setVisibility(View.VISIBLE);
        } else {
            result.setVisibility(View.GONE);
        }
        return result;
    }


    public List<Interest> getCollection(){
        // Returns only the marked items in adapter order, skipping null entries; an empty adapter
        // yields an empty list.
        List<Interest> checkedInterests = new LinkedList<>();
        Interest current;

        for (int i = 0; i < getCount(); i++) {
            current = getItem(i);
            if (current != null && current.isMarked()) {
                checkedInterests.add(current);
            }
        }
        return checkedInterests;
    }

    public List<String> getCheckedCategoryNames() {
        // Names of marked items in adapter order, using the same filter as getCollection.
        List<String> selectedCategoryNames = new LinkedList<>();
        Interest current;

        for (int i = 0; i < getCount(); i++) {
            current = getItem(i);
            if (current != null && current.isMarked())
                selectedCategoryNames.add(current.getName());
        }
        return selectedCategoryNames;
    }

    public static List<String> getCheckedCategoryNames(List<Interest> interests) {
        // Same filter as the instance method, but over a caller's list, so it works without an
        // adapter.
        List<String> selectedCategoryNames = new LinkedList<>();
        Interest current;

        for (int i = 0; i < interests.size(); i++) {
            current = interests.get(i);
            if (current != null && current.isMarked())
                selectedCategoryNames.add(current.getName());
        }
        return selectedCategoryNames;
    }

    public List<Integer> getCheckedCategoryIds(){
        // Collects getId() of each marked item; for ids 3, 7 and 9 with only 3 and 9 marked, the
        // result is [3, 9].
        List<Integer> checkedIds = new LinkedList<>();
        Interest current;
        int id;

        for (int i = 0; i < getCount(); i++) {
            current = getItem(i);
            if (current != null && current.isMarked()){
                id = current.getId();
                checkedIds.add(id);
            }
        }
        return checkedIds;
    }



    public static List<Integer> getCheckedCategoryIds(List<FilterCategory> selectedCategories){
        // Filters on FilterCategory.isSelected rather than Interest.isMarked; null and unselected
        // entries are dropped.
        List<Integer> checkedIds = new LinkedList<>();
        FilterCategory current;
        int id;

        for (int i = 0; i < selectedCategories.size(); i++) {
            current = selectedCategories.get(i);
            if (current != null && current.isSelected()){
                id = current.getId();
                checkedIds.add(id);
            }
        }
        return checkedIds;
    }


    public static List<FilterCategory> convertCategoryNamesForFilter(List<String> filterNames){
        // Turns bare names into selected FilterCategory entries with id -1, since no id is known;
        // null or empty names are skipped, so ["Roads", "", null] gives one entry.
        List<FilterCategory> checkedIds = new LinkedList<>();
        String selectedName;

        for (int i = 0; i < filterNames.size(); i++) {
            selectedName = filterNames.get(i);
            if (!TextUtils.isEmpty(selectedName)){
                FilterCategory category = new FilterCategory(-1, selectedName, true);
                checkedIds.add(category);
            }
        }
        return checkedIds;
    }

    public static List<FilterCategory> convertCategoriesForFilter(List<Category> categories) {
        // Keeps each category's id and name and marks every converted entry selected; null
        // categories and those with empty names are skipped.
        List<FilterCategory> resultList = new LinkedList<>();
        Category current;

        for (int i = 0; i < categories.size(); i++) {
            current = categories.get(i);
            if (current != null && !TextUtils.isEmpty(current.getName())) {
                FilterCategory category = new FilterCategory(current.getId(), current.getName(), true);
                resultList.add(category);
            }
        }
        return resultList;
    }

    public static boolean containFeedbackSelectedCategory(int[] feedbackCategory, List<FilterCategory> selectedCategories){
        // Matches only against feedbackCategory[0]; later array elements are not examined. For {5}
        // and selected categories with ids 2 and 5, the loop returns true at the second.
        for (FilterCategory category : selectedCategories) {
            if (category.isSelected() &&
                    category.getId() == feedbackCategory[0]){
                return true;
            }
        }
        return false;
    }



    /* --------- MANAGE SELECTION STATES FOR LIST ITEMS     */


    @Override
    public void checkAll() {
        // Goes through setItemState so that only real changes are recorded, then refreshes the
        // views once after the loop instead of once per item.
        for(int i=0; i<getCount(); i++){
            setItemState(i, true);
        }
        notifyDataSetChanged();
    }

    @Override
    public void checkOutAll() {
        // Mirror of checkAll, unmarking every position; items already unmarked are not recorded.
        for(int i=0; i<getCount(); i++){
            setItemState(i, false);
        }
        notifyDataSetChanged();
    }

    /**
     * Set marked state
     */
    @Override
    public void setItemState(int position, boolean marked) {
        // Records the position only when the flag actually changes, so marking an already marked
        // item leaves changedItems alone. Unlike inversePositionState, it does not call
        // notifyDataSetChanged, which leaves the refresh to the caller.
        Interest interest = getItem(position);
        if (interest != null) {
            if (interest.isMarked() != marked) {
                rememberAction(position);
            }
            interest.setMarked(marked);
        }
    }

    @Override
    public void inversePositionState(int position) {
        // Flips the flag, redraws the list and records the position without checking for a change.
        Interest interest = getItem(position);
        if (interest != null) {
            interest.setMarked(!interest.isMarked());
        }
        notifyDataSetChanged();
        rememberAction(position);
    }

    @Override
    public int getSelectedCount() {
        // Counts marked, non-null items by scanning every position.
        int count = 0;
        for (int i = 0; i < getCount(); i++) {
            Interest interest = getItem(i);
            if (interest != null && interest.isMarked()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean isSelectedAll() {
        // True when the number of marked items equals getCount(); an empty adapter counts as all
        // selected, because 0 equals 0.
        return (getCheckedCategoryNames().size() == getCount());
    }

    /**
     * Toggles whether the position is recorded as changed
     */
    private void rememberAction(int position) {
        // remove(Integer.valueOf(position)) removes by value; remove(int) would treat position as
        // an index into the list.
        if(changedItems.contains(position)) {
            changedItems.remove(Integer.valueOf(position));
        } else {
            changedItems.add(position);
        }
    }

    /**
     * Reverts the marked state of changed items and returns all items
     */
    public List<Interest> getRestoredItems() {
        // Flipping each recorded position undoes its odd number of toggles. The returned list
        // holds the same Interest objects, now changed in place.
        Interest item;
        List<Interest> items = new ArrayList<>();
        for(int i = 0; i< getCount(); i++) {
            item = getItem(i);
            if(changedItems.contains(i)) {
                item.setMarked(!item.isMarked());
            }
            items.add(item);
        }
        return items;
    }

}
