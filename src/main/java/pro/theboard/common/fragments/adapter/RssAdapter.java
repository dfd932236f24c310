package pro.theboard.common.fragments.adapter;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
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
import java.util.Comparator;
import java.util.List;

import pro.theboard.network.data.models.rss.RssItem;
import pro.theboard.utils.LocaleUtil;

/**
 * Custom adapter that helps to manage and show all RSS links in application.
 */
public class RssAdapter extends RuntimeDataFeedAdapter<RssAdapter.ViewHolder> implements IAdapterLoadState {
    public static final String POSITION = "position_id";
    private static final int DEFAULT_ITEM = 0;
    private static final int LOADER_ITEM = 1;
    private final SimpleDateFormat sdf;
    private List<RssItem> rssFeed = new ArrayList<>();
    private OnItemClickListener clickListener;
    private OnFavouriteClickListener favClickListener;
    private int totalCount;
    private boolean isInLoadState = false;

    /**
     * Independent of the base class flag, so an item click and a favourite click are throttled
     * separately.
     */
    private boolean isClickPermitted = true;

    /**
     * Default constructor
     */
    public RssAdapter() {
        String date = Sydalio.getString(R.string.at_date_label, "");
        // The localized label is spliced inside single quotes so it prints literally; a quote
        // character in that label would break the pattern.
        sdf = new SimpleDateFormat("MMM dd, yyyy '" + date + "' HH:mm", LocaleUtil.getLocaleCurrent());
    }

    /**
     * Allows to handle click on the favourite icon of RSS item
     */
    public interface OnFavouriteClickListener {
        void onFavouriteClick(final RssItem rssItem, final boolean isFavourite);
    }

    /**
     * Allows to handle some event for RSS item - click on item
     */
    public interface OnItemClickListener {
        void onItemClick(int position, RssItem rssItem);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        View itemView;

        ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }

    class RssItemHolder extends ViewHolder implements View.OnClickListener {

        /**
         * Set on each bind so clicks report the position last bound to this holder.
         */
        int position;

        TextView title;

        TextView date;

        ImageView starRate;

        RssItemHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.container).setOnClickListener(this);
            title = itemView.findViewById(android.support.v4.R.id.title);
            date = itemView.findViewById(R.id.date);
            starRate = itemView.findViewById(R.id.starRate);
            // Both the container and the star share this handler and are told apart by view id.
            starRate.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            final int id = v.getId();

            if (id == R.id.container) {
                performItemClick(position);
            } else if (id == R.id.starRate) {
                performFavouriteItemClick(position);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        if (viewType == DEFAULT_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_favourites_rss, null);
            return new RssItemHolder(view);
        } else if (viewType == LOADER_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar, null);
            return new ViewHolder(view);
        }
        // Only the two types from getItemViewType occur, so this null is not reached in practice.
        return null;
    }

    @Override
    public int getItemViewType(final int position) {
        // The extra last row is the loader. Position 0 is excluded, so a single row is always an
        // item; getItemCount never returns 1 though, as it adds one only to a non-empty list.
        if (position != 0 && position == getItemCount() - 1) {
            return LOADER_ITEM;
        } else {
            return DEFAULT_ITEM;
        }
    }

    @Override
    public long getItemId(final int position) {
        // The loader row has no stable id; item ids are positions, so they change when items are
        // inserted or removed.
        if (position != 0 && position == getItemCount() - 1) {
            return RecyclerView.NO_ID;
        } else {
            return position;
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        int viewType = getItemViewType(position);

        if (viewType == DEFAULT_ITEM) {
            inflateRssItem((RssItemHolder) holder, position);
        } else if (viewType == LOADER_ITEM) {
            inflateLoadItem(holder);
        }
    }

    /**
     * Inflates loading item with shown progress indicator
     *
     * @param holder - item to inflate progress view
     */
    private void inflateLoadItem(final ViewHolder holder) {
        // The loader row stays in the layout while hidden so toggling it does not shift the list.
        if (isInLoadState) {
            holder.itemView.setVisibility(View.VISIBLE);
        } else {
            holder.itemView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Inflates RSS item with shown text and date of publishing
     *
     * @param holder   - item to inflate RSS data
     * @param position - position of RSS item
     */
    private void inflateRssItem(final RssItemHolder holder, final int position) {
        final RssItem rssItem = rssFeed.get(position);
        Sydalio.setText(holder.title, rssItem.getTitle());

        // A date of zero or less is treated as missing and the row keeps its space but shows
        // nothing.
        if (rssItem.getDate() <= 0) {
            holder.date.setVisibility(View.INVISIBLE);
        } else {
            // Dates are in seconds; multiplying by 1000 gives the milliseconds the formatter
            // expects, e.g. 1500000000 becomes 1500000000000.
            final String date = sdf.format(rssItem.getDate() * 1000L);
            Sydalio.setText(holder.date, date);
            holder.date.setVisibility(View.VISIBLE);
        }

        holder.position = position;
        handleFavouriteIcon(holder, rssItem);
    }

    /**
     * Shows or hides favourite icon depending on favourite state of RSS item
     *
     * @param holder - item to show or hide favourite icon
     * @param rssItem - RSS item to check for having favourite state
     */
    private void handleFavouriteIcon(final RssItemHolder holder, final RssItem rssItem) {
        if (rssItem.isFavourite()) {
            holder.starRate.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so non-favourite rows give the star's space to other
            // views.
            holder.starRate.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        if (rssFeed == null || rssFeed.size() == 0) {
            return 0;
        } else {
            // One extra row for the loader; for three items this returns 4. An empty list returns
            // 0, so no loader is shown.
            return rssFeed.size() + 1;
        }
    }

    public int getRssItemCount() {
        return rssFeed.size();
    }

    @Override
    public boolean isInLoadActiveState() {
        return isInLoadState;
    }

    @Override
    public void showLoading() {
        // Notifies only on an actual change, so repeated calls do not rebind the list.
        if (!isInLoadState) {
            isInLoadState = true;
            notifyDataSetChanged();
        }
    }

    @Override
    public void hideLoading() {
        if (isInLoadState) {
            isInLoadState = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Cleares current collection and notifies adapter that data set was changed
     */
    public void clear() {
        rssFeed.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces current list of RSS items with new collection and notifies adapter that data set was changed
     * Keeps the sorting - newest to oldest
     *
     * @param collection - collection to replace current one
     */
    public void updateCollection(final List<RssItem> collection) {
        rssFeed.clear();

        if (collection != null) {
            rssFeed.addAll(collection);
            sortCollection();
        }

        notifyDataSetChanged();
    }

    /**
     * Deletes the RSS item with given (unique) id in case if it exists in list.
     * If NOT - does nothing
     *
     * @param id - id of RSS item to delete from list
     */
    public void removeItemWithId(final int id) {
        for (int i = 0; i < rssFeed.size(); i++) {
            RssItem item = rssFeed.get(i);
            if (id == item.getId()) {
                // Removes by object, not index; equals on RssItem decides which element goes if
                // duplicates compare equal.
                rssFeed.remove(item);

                // An empty list drops the loader row too, so a full refresh is used instead of a
                // single removal.
                if (rssFeed.size() > 0) {
                    notifyItemRemoved(i);
                    // Rebinds from the removed index to the end so holders update their stored
                    // positions.
                    notifyItemRangeChanged(i, getItemCount() - 1);
                } else {
                    notifyDataSetChanged();
                }
                break;
            }
        }
    }

    /**
     * Adds the collection of RSS items (appends new ones to current list)
     * Keeps the sorting - newest to oldest
     *
     * @param collection - collections of RSS items to add to current list
     * @return <li>true, if at least one RSS item wasn't in current list,
     * except if collection is null OR RSS items list is null too</li>
     * <p>
     * <li>false - if current list is null or passed collection is null or RSS item
     * from that collection exists in current one (persists one instance of each RSS item)</li>
     */
    public boolean addCollection(final List<RssItem> collection) {
        if (rssFeed == null || collection == null) {
            return false;
        } else {
            boolean isDataChanged = false;

            for (RssItem item : collection) {
                // Duplicate detection uses RssItem.equals and costs a linear scan per incoming
                // item.
                if (!rssFeed.contains(item)) {
                    rssFeed.add(item);
                    isDataChanged = true;
                }
            }

            if (isDataChanged) {
                sortCollection();
                notifyDataSetChanged();
                return true;
            }
            return false;
        }
    }

    /**
     * Sorts passed collection from newest to oldest RSS item
     */
    private void sortCollection() {
        Collections.sort(rssFeed, new Comparator<RssItem>() {
            @Override
            public int compare(final RssItem o1, final RssItem o2) {
                // Arguments are swapped to sort by date descending, newest first; items with equal
                // dates keep their relative order because the sort is stable.
                return Long.compare(o2.getDate(), o1.getDate());
            }
        });
    }

    public void setItemClickListener(final OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setFavouriteClickListener(final OnFavouriteClickListener favClickListener) {
        this.favClickListener = favClickListener;
    }

    @Override
    protected boolean isClickListenerPresent() {
        return clickListener != null;
    }

    @Override
    protected void notifyOnItemClick(final int position) {
        // Position comes from the holder; the loader row has no click handler, so it is never
        // passed here.
        RssItem rssItem = rssFeed.get(position);
        clickListener.onItemClick(position, rssItem);
    }

    /**
     * @return total number of items
     */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Sets new total value. If passed param is less than 0 - does nothing
     *
     * @param totalCount - total number of items
     */
    public void setTotalCount(final int totalCount) {
        // Negative values are ignored and the previous total is kept.
        if (totalCount >= 0) {
            this.totalCount = totalCount;
        }
    }

    /**
     * Performs click on RSS item in case if {@link OnFavouriteClickListener} is not null.
     * Also starts counting for a delay between subsequent clicks.
     *
     * @param position - position of clicked RSS item
     */
    private void performFavouriteItemClick(final int position) {
        if (favClickListener != null && isClickPermitted) {
            isClickPermitted = false;
            updateFavouriteStatus(position);

            // The Handler binds to the calling thread's looper, so clicks must come from the main
            // thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isClickPermitted = true;
                }
            }, DELAY_TO_PREVENT_SHOW_TWICE);
        }
    }

    /**
     * Requests to change favourite state of RSS item to opposite
     *
     * @param position - position of RSS item to change favourite state
     */
    private void updateFavouriteStatus(final int position) {
        final RssItem rssItem = rssFeed.get(position);
        // Only requests the opposite state; the icon changes once the caller updates the item and
        // rebinds.
        favClickListener.onFavouriteClick(rssItem, !rssItem.isFavourite());
    }

    /**
     * Checks current data for equality with new one
     *
     * @param newData list of new RSS items to compare with current one
     * @return TRUE, if new data has same size as current and contains same rss data
     */
    public boolean containsAll(final List<RssItem> newData) {
        // Equal sizes plus containsAll; duplicates in either list can still make this true for
        // lists that differ.
        if (newData.size() == rssFeed.size()) {
            return rssFeed.containsAll(newData);
        }
        return false;
    }
}
