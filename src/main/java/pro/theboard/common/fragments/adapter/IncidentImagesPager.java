package pro.theboard.common.fragments.adapter;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lapioworks.cards.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import pro.theboard.network.data.models.feedback.Feedback;
import pro.theboard.network.data.models.feedback.ImageIncident;

/**
 * Custom adapter to supply {@link android.support.v4.view.ViewPager} by relevant incident images.
 */

public class IncidentImagesPager extends PagerAdapter {
    private List<ImageIncident> images;
    private Feedback feedback;
    /**
     * Default item layout; it must contain views with ids image and uploadProgress, which
     * instantiateItem casts to ImageView and ProgressBar.
     */
    private int layoutResId = R.layout.item_image_upload;
    private OnItemClickListener itemClickListener;

    /**
     * Represents click event on {@link android.support.v4.view.ViewPager} item
     */
    public interface OnItemClickListener {

        /**
         * Fires when user clicks on {@link android.support.v4.view.ViewPager} item (image)
         *
         * @param view     - clicked view
         * @param position - position of clicked item
         * @param feedback - {@link Feedback} which this image belongs to
         */
        void onItemClick(View view, int position, Feedback feedback);
    }

    /**
     * Constructor needed to implement loading images for corresponding {@link Feedback}
     *
     * @param feedback {@link Feedback} for which need to show images.
     *                 Must be not null.
     */
    public IncidentImagesPager(Feedback feedback) {
        this.feedback = feedback;
        // The list is held by reference, so getCount follows any later change to the feedback's
        // images only after notifyDataSetChanged; a null list fails in getCount.
        images = feedback.getImages();
    }

    /**
     * Constructor needed to implement loading images for corresponding {@link Feedback}
     *
     * @param feedback {@link Feedback} for which need to show images. Must be not null.
     * @param layout   - layout for images items.
     */
    public IncidentImagesPager(Feedback feedback, int layout) {
        this.feedback = feedback;
        images = feedback.getImages();
        this.layoutResId = layout;
    }

    /**
     * Corresponding setter. Allows to set instance of {@link OnItemClickListener} to handle click event
     *
     * @param listener {@link OnItemClickListener} to handle click event
     */
    public void setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without a parent, so layout params in the item's root are not applied from the
        // container.
        View itemView = LayoutInflater.from(container.getContext()).inflate(layoutResId, null);
        itemView.setOnClickListener(getOnImageClickListener(itemView, position));
        // Inserted at index 0; the pager tracks pages by the returned object, not by child order.
        container.addView(itemView, 0);

        // Position indexes the images list directly, so it must stay below getCount.
        final String imageLink = images.get(position).getLink();
        final ImageView imageView = itemView.findViewById(R.id.image);
        final ProgressBar pb = itemView.findViewById(R.id.uploadProgress);
        loadImage(imageView, pb, imageLink);

        return itemView;
    }

    /**
     * The click reports the view passed by the framework to the listener, and the listener is read
     * at click time, so it can be set or changed after items exist.
     */
    private View.OnClickListener getOnImageClickListener(final View view, final int position) {
        return clickedView -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(clickedView, position, feedback);
            }
        };
    }

    /**
     * Loads image. Shows progress bar during loading
     *
     * @param imageView       - view to load image in
     * @param progressBarView - progress bar that depends on image's loading process
     * @param link            - a link to image to load
     */
    private void loadImage(final ImageView imageView, final ProgressBar progressBarView, final String link) {
        Picasso.get()
                .load(link)
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerInside()
                .into(imageView, new Callback() {
                    // The progress bar is hidden on both success and error, so a failed load
                    // leaves an empty image without a spinner.
                    @Override
                    public void onSuccess() {
                        progressBarView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {
                        progressBarView.setVisibility(View.GONE);
                    }
                });
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Pages are identified by the view itself, matching the object returned from
        // instantiateItem.
        return view == o;
    }
}
