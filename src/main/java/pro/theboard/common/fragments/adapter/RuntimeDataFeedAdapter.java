package pro.theboard.common.fragments.adapter;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Class is a base for custom {@link RecyclerView.Adapter}
 * Incapsulates general logic for adapters that shows runtime data, that may be changed after it was created
 *
 * @param <T> type of view holder
 */
public abstract class RuntimeDataFeedAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
    /**
     * Shared by all items of an adapter, so after one click every item is blocked for the delay.
     */
    private boolean isClickPermitted = true;

    /**
     * Two seconds during which further clicks are ignored.
     */
    protected static final long DELAY_TO_PREVENT_SHOW_TWICE = 2000;

    /**
     * Notifies to subclasses, that click on current section was occurred
     *
     * @param position - position of clicked section
     */
    protected abstract void notifyOnItemClick(int position);

    @Override
    public T onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Subclasses override this; the base returns no holder.
        return null;
    }

    @Override
    public void onBindViewHolder(final T holder, final int position) {

    }

    /**
     * Allows to check, whether click listener presents and listens current adapter or not
     *
     * @return true - if click listener presents, false in another case
     */
    protected boolean isClickListenerPresent() {
        return false;
    }

    /**
     * Implements item click logic for adapters with runtime data feed.
     * Ignores subsequent clicks until the delay has passed.
     *
     * @param position - position of selected View
     */
    protected void performItemClick(final int position) {
        final boolean hasClickListener = isClickListenerPresent();

        // With no listener the click is dropped and the throttle is not started.
        if (hasClickListener && isClickPermitted) {
            isClickPermitted = false;

            // The flag is cleared before notifying, so a reentrant click during the callback is
            // ignored.
            notifyOnItemClick(position);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isClickPermitted = true;
                }
            }, DELAY_TO_PREVENT_SHOW_TWICE);
        }
    }
}
