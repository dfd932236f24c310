/*
 * Shows a list of Feedback items, newest first, with one extra loader row after the last item;
 * showLoading and hideLoading switch that row between visible and invisible. Data comes in through
 * updateCollection, which replaces the list, or addCollection, which merges in only items not
 * already present; both re-sort by createdAt and refresh every row. Each feedback row is bound
 * field by field: title, join count, capped comment count, date, location, image pager with dot
 * tabs, first category name and join icon. Row taps go to optional listeners. Item, image and
 * comment taps clear the shared isClickPermitted flag, and a Handler sets it back after a delay,
 * so repeated taps in that window are ignored.
 */
package pro.theboard.common.fragments.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydalio.android.Sydalio;
import com.lapioworks.cards.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import pro.theboard.BoardApp;
import pro.theboard.common.fragments.adapter.filter.FilterCategory;
import pro.theboard.network.data.models.feedback.Feedback;
import pro.theboard.network.data.models.feedback.Location;
import pro.theboard.utils.GraphicUtil;
import pro.theboard.utils.LocaleUtil;
import pro.theboard.utils.LocationUtil;

public class FeedbackAdapter extends RecyclerView.Adapter<FeedbackAdapter.ViewHolder> implements IAdapterLoadState {

    /**
     * Alpha values for the page-indicator dot icons: 255 is fully opaque for the selected tab, and
     * 120 dims the others.
     */
    private static final int SELECTED_OPACITY = 255;
    private static final int UNSELECTED_OPACITY = 120;

    /**
     * Milliseconds passed to Handler.postDelayed before isClickPermitted is set back to true.
     */
    private static final long DELAY_TO_PREVENT_SHOW_TWICE = 1000;
    private OnItemClickListener itemClickListener;
    private OnCommentClickListener commentClickListener;

    /**
     * Index i is both the list index and the adapter position of a feedback row; the loader row
     * sits at position feedbacks.size().
     */
    private List<Feedback> feedbacks;
    /**
     * Looked up by id to get the display name of each feedback's first category; setCategories
     * replaces it only with a non-empty list.
     */
    private List<FilterCategory> categoryList;
    /**
     * Built in the constructor as "%d " plus localized text; String.format fills in the join count
     * when binding.
     */
    private String patternFeedPeopleJoined;
    private LayoutInflater lInflater;
    private OnJoinListener joinListener;
    private OnShareListener shareListener;
    private final SimpleDateFormat sdf;
    /**
     * getItemViewType returns the literals 0 and 1 rather than these constants, so their values
     * must stay equal to those literals.
     */
    private static final int DEFAULT_ITEM = 0;
    private static final int LOADER_ITEM = 1;

    private boolean isInLoadState;
    /**
     * Comment counts above this are shown as "99+" rather than the exact number.
     */
    private final int MAX_VISIBLE_COUNT = 99;

    /**
     * Only stored and returned for callers; nothing in the adapter reads it.
     */
    private int totalCount;
    /**
     * Shared by all holders; cleared by item, image and comment taps and restored by
     * permitClickOnItem.
     */
    private boolean isClickPermitted = true;

    /**
     * Updates the first feedback with this id in place. The count changes only when the joined
     * state actually flips: joined=false with count 4, then setJoinStatus(id, true), gives count
     * 5, and a second identical call leaves it at 5. The row is notified even without a change,
     * and rebinding runs setJoinIcon, which re-enables the join icon that onClick disabled.
     */
    public void setJoinStatus(int id, boolean isJoined) {
        for (int i = 0; i < feedbacks.size(); i++) {
            Feedback feedback = feedbacks.get(i);
            if (feedback.getId() == id) {
                if (feedback.isJoined() != isJoined) {
                    feedback.setJoined(isJoined);
                    int val = feedback.getJoinCount();
                    val = isJoined ? val + 1 : val - 1;
                    feedback.setJoinCount(val);
                }
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Appends without sorting or checking for duplicates, then redraws everything.
     */
    public void addFeedback(Feedback feedback) {
        feedbacks.add(feedback);
        notifyDataSetChanged();
    }

    /**
     * Linear search by id; returns -1 when no item matches.
     */
    public int getItemPosition(Feedback feedback) {
        int id = feedback.getId();
        for (int i = 0; i < feedbacks.size(); i++) {
            Feedback temp = feedbacks.get(i);
            if (temp.getId() == id) {
                return i;
            }
        }
        return -1;
    }

    public void setJoinListener(OnJoinListener joinListener) {
        this.joinListener = joinListener;
    }

    public void setShareListener(OnShareListener shareListener) {
        this.shareListener = shareListener;
    }

    /**
     * The localized label is wrapped in single quotes inside the pattern, so SimpleDateFormat
     * prints it as literal text between the date and the time instead of reading it as pattern
     * letters.
     */
    public FeedbackAdapter(Context context) {
        feedbacks = new ArrayList<>();
        categoryList = new LinkedList<>();
        patternFeedPeopleJoined = "%d " + Sydalio.getString(R.string.feed_people_join, "");
        lInflater = LayoutInflater.from(context);
        String dateString = Sydalio.getString(R.string.at_date_label, "");
        sdf = new SimpleDateFormat("MMM dd, yyyy '" + dateString + "' HH:mm", LocaleUtil.getLocaleCurrent());
    }


    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setCommentClickListener(OnCommentClickListener listener) {
        commentClickListener = listener;
    }

    /**
     * Clears the list but does not notify RecyclerView; the caller must trigger a refresh itself.
     */
    public void clearCollection() {
        feedbacks.clear();
    }

    /**
     * A null collection leaves the list empty; either way, all rows are refreshed.
     */
    public void updateCollection(List<Feedback> collection) {
        feedbacks.clear();
        if (collection != null) {
            feedbacks.addAll(collection);
            sortCollection();
        }
        notifyDataSetChanged();
    }

    /**
     * Duplicates are detected with contains, so Feedback.equals decides what counts as already
     * present. Returns true and redraws only when at least one new item was added. Null input, or
     * input made only of items already present, returns false and causes no redraw.
     */
    public boolean addCollection(List<Feedback> collection) {
        if (feedbacks != null && collection != null) {
            int count = 0;
            int sizeBefore = feedbacks.size();
            for (Feedback feedback : collection) {
                if (!feedbacks.contains(feedback)) {
                    count++;
                    feedbacks.add(feedback);
                }
            }
            if (count > 0) {
                sortCollection();
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    private void sortCollection() {
        // Sorts newest first by createdAt. Equal timestamps compare as equal and keep their
        // current relative order.
        Collections.sort(feedbacks, (lhs, rhs) -> Long.compare(rhs.getCreatedAt(), lhs.getCreatedAt()));
    }

    /**
     * The layouts are inflated without a parent. Any view type other than the two defined ones
     * returns null.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == DEFAULT_ITEM) {
            View view = lInflater.inflate(R.layout.item_incident, null);
            return new FeedbackHolder(view);
        } else if (viewType == LOADER_ITEM) {
            View view = lInflater.inflate(R.layout.progress_bar, null);
            return new ViewHolder(view);
        }

        return null;
    }

    /**
     * No bounds check: position must be a feedback row, not the loader position, or the list
     * throws.
     */
    public Feedback getItem(int position) {
        return feedbacks.get(position);
    }

    /**
     * Chooses the binding by the same view type that onCreateViewHolder used, so the
     * FeedbackHolder cast holds for type 0.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == DEFAULT_ITEM) {
            inflateFeedbackItem((FeedbackAdapter.FeedbackHolder) holder, position);
        } else if (type == LOADER_ITEM) {
            inflateLoadItem(holder);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the loader row's space in the list while it is hidden.
     */
    private void inflateLoadItem(final ViewHolder holder) {
        if (isInLoadState) {
            holder.itemView.setVisibility(View.VISIBLE);
        } else {
            holder.itemView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Storing the feedback on the holder lets the click handlers act on the item currently bound
     * to this recycled view.
     */
    private void inflateFeedbackItem(final FeedbackHolder holder, final int position) {
        final Feedback feedback = getItem(position);
        holder.feedback = feedback;
        setTitle(holder, feedback.getTitle());
        Sydalio.setText(holder.peopleJoin, String.format(patternFeedPeopleJoined, feedback.getJoinCount()));
        setCommentsCount(holder, feedback.getCommentsCount());
        setDate(holder, feedback.getCreatedAt());
        setLocationToHolder(holder, feedback.getLocation());
        setImagesToHolder(holder, feedback);
        setCategoryToHolder(holder, feedback.getCategories());
        setJoinIcon(holder, feedback.isJoined());
    }

    /**
     * Both branches use the same color; only the add or remove icon differs. Setting enabled to
     * true undoes the disable done when join is tapped.
     */
    private void setJoinIcon(FeedbackHolder holder, boolean isJoined) {
        int color;
        int resId;
        if (isJoined) {
            color = ContextCompat.getColor(BoardApp.Companion.getContext(), R.color.details_ui_element_feedback_color);
            resId = R.drawable.ic_person_remove;

        } else {
            color = ContextCompat.getColor(BoardApp.Companion.getContext(), R.color.details_ui_element_feedback_color);
            resId = R.drawable.ic_person_add;
        }
        holder.join.setColorFilter(color);
        holder.join.setImageResource(resId);
        holder.join.setEnabled(true);
    }

    /**
     * An empty or null title skips setText, so the view keeps whatever text it showed before.
     */
    private void setTitle(FeedbackHolder holder, String title) {
        if (!TextUtils.isEmpty(title)) {
            Sydalio.setText(holder.title, title);
        }
    }

    /**
     * For example, 150 comments shows "99+", and 99 shows "99".
     */
    private void setCommentsCount(FeedbackHolder holder, int commentCount) {
        String commentsCountText = commentCount > MAX_VISIBLE_COUNT ? MAX_VISIBLE_COUNT + "+" : String.valueOf(commentCount);
        Sydalio.setText(holder.commentCount, commentsCountText);
    }

    /**
     * createdAt is in seconds, and multiplying by 1000 in long arithmetic gives the milliseconds
     * that format expects, e.g. 1500000000 becomes 1500000000000.
     */
    private void setDate(FeedbackHolder holder, long createdAt) {
        String dateText = sdf.format(createdAt * 1000);
        Sydalio.setText(holder.date, dateText);
    }

    /**
     * The location block is shown when there is a non-empty address or coordinates. With
     * coordinates alone, the text is set from the empty or null address.
     */
    private void setLocationToHolder(FeedbackHolder holder, Location location) {
        if (location != null && (!TextUtils.isEmpty(location.getAddress()) || location.getLatLng() != null)) {
            String address = location.getAddress();
            Sydalio.setText(holder.location, address);
            holder.locationContainer.setVisibility(View.VISIBLE);
        } else {
            holder.locationContainer.setVisibility(View.GONE);
        }
    }

    /**
     * With images, both the pager and the tabs are shown and rebuilt. Without images, both are
     * hidden and the pager adapter is dropped, so a recycled view does not keep the previous
     * item's pages.
     */
    private void setImagesToHolder(FeedbackHolder holder, Feedback feedback) {
        if (feedback.getImages() != null && feedback.getImages().size() != 0) {
            ViewPager viewPager = holder.imagesContainer.findViewById(R.id.photoList);
            viewPager.setVisibility(View.VISIBLE);
            TabLayout tabLayout = holder.imagesContainer.findViewById(R.id.tabPhotoLayout);
            tabLayout.setVisibility(View.VISIBLE);
            holder.initializeRecycleView(feedback);
        } else {
            holder.imagesContainer.findViewById(R.id.photoList).setVisibility(View.GONE);
            holder.imagesContainer.findViewById(R.id.tabPhotoLayout).setVisibility(View.GONE);
            ((ViewPager) holder.imagesContainer.findViewById(R.id.photoList)).setAdapter(null);
        }
    }

    /**
     * Only categories[0] is shown. The text view is inflated once per holder and found again by
     * its id on later binds. indexOf finds a match only if FilterCategory.equals treats this
     * id-only probe as equal to a stored entry; otherwise the text is blanked.
     */
    private void setCategoryToHolder(FeedbackHolder holder, int[] categories) {
        if (categories.length > 0 && categoryList.size() > 0) {
            TextView tvItem = holder.categoryContainer.findViewById(R.id.textitem_id_category);
            if (tvItem == null) {
                tvItem = ((TextView) lInflater.inflate(R.layout.item_category, null));
                holder.categoryContainer.addView(tvItem);
            }
            FilterCategory filterCategory = new FilterCategory();
            filterCategory.setId(categories[0]);
            int position = categoryList.indexOf(filterCategory);
            if (position >= 0) {
                Sydalio.setText(tvItem, categoryList.get(position).getName());
            } else {
                Sydalio.setText(tvItem, "");
            }
        } else {
            TextView tvItem = holder.categoryContainer.findViewById(R.id.textitem_id_category);
            if (tvItem != null) {
                Sydalio.setText(tvItem, "");
            }
        }
    }

    /**
     * A null or empty list keeps the previous categories, but all rows are still redrawn.
     */
    public void setCategories(List<FilterCategory> categories) {
        if (categories != null && !categories.isEmpty()) {
            this.categoryList = categories;
        }
        notifyDataSetChanged();
    }

    /**
     * Equals the number of feedback rows, which is also the loader row's position.
     */
    public int getCount() {
        if (feedbacks == null) {
            return 0;
        }
        return feedbacks.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * An empty list gives 0 rows, with no loader. Otherwise one row is added for the loader: 3
     * feedbacks give 4 rows.
     */
    @Override
    public int getItemCount() {
        if (feedbacks == null || feedbacks.size() == 0) {
            return 0;
        }
        return feedbacks.size() + 1;
    }

    @Override
    public boolean isInLoadActiveState() {
        return isInLoadState;
    }

    /**
     * new Handler() binds to the calling thread's looper; click handlers run on the main thread,
     * so the reset runs there too.
     */
    private void permitClickOnItem() {
        new Handler().postDelayed(() -> isClickPermitted = true, DELAY_TO_PREVENT_SHOW_TWICE);
    }

    /**
     * Used as-is for the loader row; FeedbackHolder extends it for item rows.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        View itemView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }

    /**
     * The last position is the loader unless it is 0. For example, 3 feedbacks give getItemCount
     * 4, so position 3 is type 1 and positions 0 to 2 are type 0.
     */
    @Override
    public int getItemViewType(int position) {
        if (position != 0 && position == getItemCount() - 1) {
            return 1;
        }
        return 0;
    }

    /**
     * Acts as the click listener for all its clickable child views and routes by view id in
     * onClick.
     */
    class FeedbackHolder extends FeedbackAdapter.ViewHolder implements View.OnClickListener {

        View imagesContainer;
        TextView title;
        TextView date;
        TextView peopleJoin;
        TextView location;
        View locationContainer;
        TextView commentCount;
        ImageView join;
        ViewGroup categoryContainer;
        Feedback feedback;

        /**
         * Listeners are attached once per holder, not on each bind. The title is looked up with
         * the support library's title id.
         */
        public FeedbackHolder(View itemView) {
            super(itemView);

            imagesContainer = itemView.findViewById(R.id.imagesContainer);
            title = itemView.findViewById(android.support.v4.R.id.title);
            categoryContainer = itemView.findViewById(R.id.categoryContainer);
            date = itemView.findViewById(R.id.date);
            peopleJoin = itemView.findViewById(R.id.peopleJoin);
            location = itemView.findViewById(R.id.location);
            locationContainer = itemView.findViewById(R.id.locationContainer);
            commentCount = itemView.findViewById(R.id.commentCount);
            join = itemView.findViewById(R.id.join);
            join.setOnClickListener(this);
            locationContainer.setOnClickListener(this);
            itemView.findViewById(R.id.detailsLabel).setOnClickListener(this);
            itemView.findViewById(R.id.parentPanel).setOnClickListener(this);
            itemView.findViewById(R.id.share).setOnClickListener(this);
            itemView.findViewById(R.id.commentsContainer).setOnClickListener(this);
        }

        /**
         * A new pager adapter is built on each bind. setupWithViewPager recreates the tabs from
         * its pages, so the dot icons must be applied afterwards by configureTabs.
         */
        private void initializeRecycleView(Feedback feedback) {
            ViewPager viewPager = imagesContainer.findViewById(R.id.photoList);
            TabLayout tabLayout = configureTabLayout(feedback.getImages().size());
            IncidentImagesPager incidentImagesPager = new IncidentImagesPager(feedback);
            incidentImagesPager.setItemClickListener(getOnImageClickListener());
            viewPager.setAdapter(incidentImagesPager);
            tabLayout.setupWithViewPager(viewPager, true);
            configureTabs(tabLayout, feedback.getImages().size());
        }

        /**
         * The tag marks that the selection listener is already attached, so rebinding a recycled
         * holder does not stack listeners. A single photo hides the tabs again after they were
         * made visible.
         */
        private TabLayout configureTabLayout(int photoCount) {
            TabLayout tabLayout = imagesContainer.findViewById(R.id.tabPhotoLayout);
            tabLayout.setVisibility(View.VISIBLE);
            if (tabLayout.getTag() == null) {
                TabLayout.OnTabSelectedListener listener = getTabSelectedListener();
                tabLayout.addOnTabSelectedListener(listener);
                tabLayout.setTag(listener);
            }
            if (photoCount <= 1) {
                tabLayout.setVisibility(View.GONE);
            }
            return tabLayout;
        }

        /**
         * Selection gets the fully opaque dot. Unselect and reselect both set the dimmed dot.
         */
        private TabLayout.OnTabSelectedListener getTabSelectedListener() {
            return new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    Drawable drawable = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, SELECTED_OPACITY);
                    tab.setIcon(drawable);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    Drawable drawable = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, UNSELECTED_OPACITY);
                    tab.setIcon(drawable);
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    Drawable drawable = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, UNSELECTED_OPACITY);
                    tab.setIcon(drawable);
                }
            };
        }

        /**
         * Starts at 1, so tab 0 keeps its icon. With 3 photos, only tabs 1 and 2 get the dimmed
         * dot.
         */
        private void configureTabs(TabLayout tabLayout, int tabCount) {
            Drawable drawable = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, UNSELECTED_OPACITY);
            for (int currentTabPosition = 1; currentTabPosition < tabCount; currentTabPosition++) {
                tabLayout.getTabAt(currentTabPosition).setIcon(drawable);
            }
        }

        /**
         * Join disables the tapped icon until the next bind re-enables it. The location tap checks
         * for null feedback; the other handlers pass it on unchecked.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.share:
                    shareFeedback(feedback);
                    break;
                case R.id.join:
                    joinToConversation(feedback);
                    v.setEnabled(false);
                    break;
                case R.id.locationContainer:
                    if (feedback != null) {
                        LocationUtil.openLocationOnGoogleMap(v.getContext(), feedback.getLocation());
                    }
                    break;
                case R.id.parentPanel:
                case R.id.detailsLabel:
                    openFeedback(feedback);
                    break;
                case R.id.commentsContainer:
                    openComments(feedback);
                    break;
            }
        }

        /**
         * The flag is cleared before the listener runs and restored after the delay, so a second
         * tap on any guarded action within that second does nothing.
         */
        private void openComments(Feedback feedback) {
            if (commentClickListener != null && isClickPermitted) {
                isClickPermitted = false;
                commentClickListener.onCommentClick(feedback);
                permitClickOnItem();
            }
        }

        /**
         * Handles both the panel and the details label; follows the same guard as openComments.
         */
        private void openFeedback(Feedback feedback) {
            if (itemClickListener != null && isClickPermitted) {
                isClickPermitted = false;
                itemClickListener.onItemClick(feedback);
                permitClickOnItem();
            }
        }

        /**
         * Checks the flag but does not clear it, so repeated join taps are not blocked by it. The
         * delayed reset still runs.
         */
        private void joinToConversation(Feedback feedback) {
            if (joinListener != null && isClickPermitted) {
                joinListener.joinToConversation(feedback);
                permitClickOnItem();
            }
        }

        /**
         * Like join, it only reads the flag and then schedules the reset.
         */
        private void shareFeedback(Feedback feedback) {
            if (shareListener != null && isClickPermitted) {
                shareListener.shareFeedback(feedback);
                permitClickOnItem();
            }
        }
    }

    /**
     * A tap on an image page opens the feedback the same way as openFeedback, using the feedback
     * passed from the pager.
     */
    private IncidentImagesPager.OnItemClickListener getOnImageClickListener() {
        return (view, position, feedback) -> {
            if (itemClickListener != null && isClickPermitted) {
                isClickPermitted = false;
                itemClickListener.onItemClick(feedback);
                permitClickOnItem();
            }
        };
    }

    public interface OnItemClickListener {
        void onItemClick(Feedback feedback);
    }

    public interface OnCommentClickListener {
        void onCommentClick(Feedback feedback);
    }

    public interface OnJoinListener {
        void joinToConversation(Feedback feedback);
    }

    public interface OnShareListener {
        void shareFeedback(Feedback feedback);
    }


    /**
     * getCount is the loader row's position, so only that row is rebound and its visibility
     * updated.
     */
    @Override
    public void showLoading() {
        isInLoadState = true;
        notifyItemChanged(getCount());
    }

    @Override
    public void hideLoading() {
        isInLoadState = false;
        notifyItemChanged(getCount());
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * True when the sizes match and every given item is present by equals; order is ignored.
     */
    public boolean containsAll(List<Feedback> collection) {
        return collection.size() == feedbacks.size() && feedbacks.containsAll(collection);
    }

    /**
     * Same search as getItemPosition but takes the id directly; -1 when absent.
     */
    public int findItemById(int id) {
        for (int i = 0; i < feedbacks.size(); i++) {
            Feedback feedback = feedbacks.get(i);
            if (feedback.getId() == id) {
                return i;
            }
        }
        return -1;
    }
}
