/*
 * RecyclerView adapter for a list of Feedback items. Each row shows a title and up to three
 * circular preview images. Each image is loaded through Picasso into a Target that wraps the
 * bitmap in a white frame. The adapter keeps its own list; setCollection copies the given items
 * into it, and addItem also replaces the contents. Row clicks hand the holder's stored Feedback to
 * the listener.
 */
package pro.theboard.common.fragments.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydalio.android.Sydalio;
import com.lapioworks.cards.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

import pro.theboard.BoardApp;
import pro.theboard.common.custom_views.CircleImageView;
import pro.theboard.network.data.models.feedback.Feedback;
import pro.theboard.utils.GraphicUtil;
import pro.theboard.utils.transformations.CircleTransformation;

public class DescriptionFeedbackAdapter extends RecyclerView.Adapter<DescriptionFeedbackAdapter.ViewHolder> {

    /**
     * The adapter's own list; later changes to a caller's list do not show up until setCollection
     * is called again.
     */
    private List<Feedback> feedbackList = new ArrayList<>();
    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    public void setCollection(List<Feedback> feedbackCollection) {
        feedbackList.clear();
        feedbackList.addAll(feedbackCollection);
        notifyDataSetChanged();
    }

    /**
     * Because the list is cleared first, it holds exactly this one feedback afterwards.
     */
    public void addItem(Feedback feedback) {
        feedbackList.clear();
        feedbackList.add(feedback);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row itself.
        View view = inflater.inflate(R.layout.item_feedback, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Feedback feedback = feedbackList.get(position);
        // The holder keeps the item so its click handler can report it.
        holder.setFeedback(feedback);

        Sydalio.setText(holder.title, feedback.getTitle() + "");

        loadPreview(holder, feedback.getImageLinks());
    }

    private void loadPreview(ViewHolder viewHolder, List<String> imageLinkList) {
        // Unused slots are hidden first; every slot that receives a link is made visible again by
        // loadImage. That matters because recycled holders may have had slots hidden by an earlier
        // bind.
        configurePreviewVisibility(viewHolder, imageLinkList.size());

        ImageView imageView = viewHolder.imageTop;

        // With no links, the top slot still goes through the same Target path. It shows the framed
        // placeholder from onPrepareLoad instead of staying blank.
        if (imageLinkList.isEmpty()) {
            loadImage(imageView, "none");
            return;
        }

        int i = 0;
        do {
            final String imageLink = imageLinkList.get(i);

            // Index 0 maps to the top slot, 1 to the middle and 2 to the bottom. Any index from 3
            // up falls to default, so with four links the top view is sent both the first and the
            // fourth.
            switch (i) {
                case 1:
                    imageView = viewHolder.imageMiddle;
                    break;

                case 2:
                    imageView = viewHolder.imageBottom;
                    break;

                default:
                    imageView = viewHolder.imageTop;
                    break;
            }

            loadImage(imageView, imageLink);
            i++;
        } while (i < imageLinkList.size());
    }

    /**
     * Sizes of 3 or more match no case, so nothing is hidden.
     */
    private void configurePreviewVisibility(ViewHolder viewHolder, int size) {
        switch (size) {
            // if no images were provided, then we need to show only "top image"
            case 0:
            case 1:
                viewHolder.imageMiddle.setVisibility(View.GONE);
                viewHolder.imageBottom.setVisibility(View.GONE);
                break;

            case 2:
                viewHolder.imageBottom.setVisibility(View.GONE);
                break;
        }
    }

    private void loadImage(final ImageView view, final String imageLink) {
        view.setVisibility(View.VISIBLE);

        final Context context = BoardApp.Companion.getContext();
        // The same pixel size drives both the circle transformation and the frame drawn around
        // each bitmap.
        final int markerSizePX = (int) context.getResources().getDimension(R.dimen.feed_default_marker_size);

        // The Target is kept as the view's tag, since Picasso keeps only a weak reference to
        // targets.
        final Target target = new Target() {
                    // Receives the bitmap after CircleTransformation and frames it in white at the
                    // marker size.
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        final Context context = BoardApp.Companion.getContext();

                        int whiteColor = ContextCompat.getColor(context, android.R.color.white);
                        Bitmap bitmapWithFrame =
                                GraphicUtil.wrapBitmapInFrame(bitmap, markerSizePX, whiteColor);

                        view.setImageBitmap(bitmapWithFrame);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        final Context context = BoardApp.Companion.getContext();

                        int whiteColor = ContextCompat.getColor(context, android.R.color.white);
                        // This decodes the placeholder resource rather than using the passed
                        // errorDrawable, so failures look the same as the framed placeholder.
                        Bitmap placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.feedback_placeholder);
                        Bitmap bitmapWithFrame =
                                GraphicUtil.wrapBitmapInFrame(placeholderBitmap, markerSizePX, whiteColor);

                        view.setImageBitmap(bitmapWithFrame);
                    }

                    // Picasso calls this before loading starts, so the slot shows the framed
                    // placeholder until the load completes.
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        final Context context = BoardApp.Companion.getContext();

                        int whiteColor = ContextCompat.getColor(context, android.R.color.white);
                        Bitmap placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.feedback_placeholder);
                        Bitmap bitmapWithFrame =
                                GraphicUtil.wrapBitmapInFrame(placeholderBitmap, markerSizePX, whiteColor);

                        view.setImageBitmap(bitmapWithFrame);
                    }
                };
        // The tag is replaced on every bind, so the view stops referencing the Target from its
        // previous request.
        view.setTag(target);
        Picasso.get()
                .load(imageLink)
                .placeholder(R.drawable.feedback_placeholder)
                .transform(new CircleTransformation(markerSizePX))
                .into(target);
    }

    @Override
    public int getItemCount() {
        return feedbackList.size();
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Set in onBindViewHolder; null until the holder is first bound.
         */
        Feedback feedback;
        TextView title;
        CircleImageView imageTop;
        CircleImageView imageMiddle;
        CircleImageView imageBottom;

        public ViewHolder(View itemView) {
            super(itemView);
            // The whole row is the click area.
            itemView.setOnClickListener(this);
            imageTop = itemView.findViewById(R.id.imageTop);
            imageMiddle = itemView.findViewById(R.id.imageMiddle);
            imageBottom = itemView.findViewById(R.id.imageLast);
            title = itemView.findViewById(android.support.v4.R.id.title);
        }

        public void setFeedback(Feedback object) {
            this.feedback = object;
        }

        @Override
        public void onClick(View view) {
            // The listener is read at click time, so one set after binding still applies to
            // existing rows.
            if (itemClickListener != null)
                itemClickListener.OnItemClick(feedback);
        }
    }

    public interface OnItemClickListener {
        void OnItemClick(Feedback feedback);
    }
}
