/*
 * Shows up to three square photo tiles for attaching images, plus an add tile while fewer than
 * three images are held. Each image is wrapped with an UploadStatus. addItem starts a local file
 * as PRECESSING, incidents from updateImageIncidentCollection start as NONE, and
 * updateImageUploadStatus records the upload result. isPhotosReady and getNotUploadedYetImages
 * read these states. Selection is kept as positions in selectedImages: tapping an image toggles
 * its position and tells the select listener, and removeSelectedPhotos drops the selected wrappers
 * and clears the selection. The positions index imageList directly, so removing items any other
 * way shifts what they point to.
 */
package pro.theboard.common.fragments.adapter;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lapioworks.cards.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import pro.theboard.common.custom_views.RoundedImageView;
import pro.theboard.network.data.models.feedback.ImageIncident;
import pro.theboard.utils.GalleryMediaRetriever;
import pro.theboard.utils.GraphicUtil;

public class FeedPhotoAdapter extends RecyclerView.Adapter<FeedPhotoAdapter.ViewHolder> {

    /**
     * Caps the tile count. With 2 images getItemCount is 3, and the last tile is the add tile.
     * With 3 images it is 3 and there is no add tile. With 5 images it is still 3, so only the
     * first three are shown.
     */
    private static final int DEFAULT_COUNT = 3;

    /**
     * Holds -1 until configureItemSize runs in the constructor, and it never changes after that.
     */
    private int                          itemSize = -1;
    private List<ImageWrapper>           imageList;
    private List<Integer>                selectedImages;
    private Activity                     context;
    private OnUploadImageClickListener   uploadImageClickListener;
    private OnImageSelectListener        imageDeleteClickListener;

    public FeedPhotoAdapter(Activity activity) {
        context = activity;
        imageList = new ArrayList<>();
        selectedImages = new ArrayList<>();

        configureItemSize();
    }

    private void configureItemSize() {
        // The margin is cast to int before it is doubled, and the result is cut down to an int.
        // For example, a 1080 px screen with 16 px margins gives (1080 - 32) / 3 = 349 px per
        // tile.
        float width = GraphicUtil.getScreenWidth(context) - (int) context.getResources().getDimension(R.dimen.application_margin) * 2;
        itemSize = (int) (width / 3);
    }

    public void setOnUploadImageClickListener(OnUploadImageClickListener uploadImageClickListener) {
        this.uploadImageClickListener = uploadImageClickListener;
    }

    public void setOnImageDeleteClickListener(OnImageSelectListener imageDeleteClickListener) {
        this.imageDeleteClickListener = imageDeleteClickListener;
    }

    /**
     * Nothing happens when the sizes match and every incident is already present. Otherwise the
     * whole collection is appended to what imageList already holds, since nothing is cleared here.
     */
    public void updateImageIncidentCollection(List<ImageIncident> collection) {
        if (imageList.size() != collection.size() || !containsAllIncidents(collection)) {
            for (ImageIncident item : collection) {
                imageList.add(new ImageWrapper(item));
            }
            notifyDataSetChanged();
        }
    }

    /**
     * An incident with an id of 0 or less never counts as found, so any unsaved incident makes
     * this return false. The check relies on ImageWrapper.equals accepting a bare ImageIncident.
     */
    private boolean containsAllIncidents(List<ImageIncident> collection) {
        for (ImageIncident item : collection) {
            boolean found = false;
            for (ImageWrapper wrapper : imageList) {
                if (item.getId() > 0 && wrapper.equals(item)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * New local files start as PRECESSING, so isPhotosReady stays false for them and
     * getNotUploadedYetImages leaves them out until updateImageUploadStatus changes their status.
     */
    public void addItem(String imagePath) {
        ImageWrapper wrapper = new ImageWrapper(new ImageIncident(imagePath));
        wrapper.status = UploadStatus.PRECESSING;
        imageList.add(wrapper);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflating with no parent gives no layout params, so the next line sets square params
        // sized to itemSize.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo_incidents, null);
        view.setLayoutParams(new RecyclerView.LayoutParams(itemSize, itemSize));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        //Set details or upload image on each item
        if (imageList.size() == position) {
            holder.imageItem.setVisibility(View.INVISIBLE);
            holder.emptyViewContainer.setOnClickListener(holder);
            holder.emptyViewContainer.setVisibility(View.VISIBLE);
            configureColorScheme(holder);
        } else {
            holder.emptyViewContainer.setVisibility(View.INVISIBLE);

            holder.imageItem.setVisibility(View.VISIBLE);
            holder.imageItem.setOnClickListener(holder);

            checkSelectedPhoto(holder.imageItem, position);

            ImageIncident imageIncident = imageList.get(position).data;
            //Set link loading on image
            uploadImage(holder.imageItem, imageIncident.getSource());
        }
    }

    /**
     * Subclasses can restyle the add tile by overriding getContainerSelector,
     * getContainerTitleColor and getSourceCompatColor.
     */
    protected void configureColorScheme(ViewHolder viewHolder) {
        viewHolder.emptyViewContainer.setBackgroundResource(getContainerSelector());
        viewHolder.containerTitle.setTextColor(getContainerTitleColor());
        viewHolder.emptyImage.setColorFilter(ContextCompat.getColor(context, getSourceCompatColor()), PorterDuff.Mode.SRC_IN);
    }

    protected int getContainerTitleColor() {
        return ContextCompat.getColor(context, R.color.application_color);
    }

    private void checkSelectedPhoto(RoundedImageView view, int position) {
        if (selectedImages.contains(position)) {
            view.setSelected(true);
        } else {
            view.setSelected(false);
        }
        view.invalidate();
    }

    /**
     * Despite the name, this only displays a file. The source is treated as a local file path, and
     * Picasso loads it, fits it to the view and center-crops it.
     */
    private void uploadImage(ImageView view, String uri) {
        Uri uploadUri = Uri.fromFile(new File(uri));
        Picasso.get().load(uploadUri).fit().centerCrop().into(view);
    }

    @Override
    public int getItemCount() {
        if (imageList.size() < DEFAULT_COUNT) {
            return imageList.size() + 1;
        } else {
            return DEFAULT_COUNT;
        }
    }

    public int getCollectionSize() {
        return imageList.size();
    }

    /**
     * Does not notify the RecyclerView or shift the positions in selectedImages, so the caller
     * must handle both.
     */
    public void removeItem(int position) {
        imageList.remove(position);
    }

    public List<ImageIncident> getCollection() {
        List<ImageIncident> collection = new LinkedList<>();
        for (ImageWrapper item : imageList) {
            collection.add(item.data);
        }
        return collection;
    }

    public boolean hasSelectedPhoto() {
        return !selectedImages.isEmpty();
    }

    public int getSelectedSize() {
        return selectedImages.size();
    }

    /**
     * The wrappers are collected before anything is removed, so every selected index still points
     * at the right item. removeAll compares with ImageWrapper.equals, so any wrapper with a
     * positive id that matches a selected one is also removed. Unsaved wrappers only match
     * themselves.
     */
    public void removeSelectedPhotos() {
        List<ImageWrapper> selectedURLs = new LinkedList<>();
        for (int i = 0; i < selectedImages.size(); i++) {
            Integer selectedItem = selectedImages.get(i);
            selectedURLs.add(imageList.get(selectedItem));
        }

        imageList.removeAll(selectedURLs);
        //Cancel selection
        cancelSelectedPhotos();
    }

    public List<ImageIncident> getSelectedImages() {
        List<ImageIncident> selectedImageList = new LinkedList<>();
        for (Integer selectedIndex : selectedImages) {
            selectedImageList.add(imageList.get(selectedIndex).data);
        }
        return selectedImageList;
    }

    public void cancelSelectedPhotos() {
        selectedImages.clear();
        notifyDataSetChanged();
    }

    public boolean hasSelectedLink(String link) {
        for (ImageWrapper wrapper : imageList) {
            if (link != null && link.equals(wrapper.data.getLink())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Integer.valueOf makes remove work by value; remove(int) would treat the position as a list
     * index instead.
     */
    private void selectImage(int position, RoundedImageView view) {

        if (selectedImages.contains(position)) {
            selectedImages.remove(Integer.valueOf(position));
        } else {
            selectedImages.add(position);
        }
        checkSelectedPhoto(view, position);
        notifyDataSetChanged();
    }

    /**
     * Returns true only when every wrapper is DONE, and also when the list is empty.
     */
    public boolean isPhotosReady() {
        for (ImageWrapper wrapper : imageList) {
            if (wrapper.status == null || wrapper.status == UploadStatus.NONE || wrapper.status == UploadStatus.PRECESSING)
                return false;
        }
        return true;
    }

    public List<ImageIncident> getNotUploadedYetImages() {
        List<ImageIncident> skippedImages = new LinkedList<>();
        for (ImageWrapper wrapper : imageList) {
            if (wrapper.status == null || wrapper.status == UploadStatus.NONE) {
                skippedImages.add(wrapper.data);
            }
        }
        return skippedImages;
    }

    /**
     * Finds the first wrapper that is not yet DONE and has the same source path. It copies the
     * server link and id into that wrapper, then sets the status. Returns false when no such
     * wrapper exists.
     */
    public boolean updateImageUploadStatus(ImageIncident update, UploadStatus status) {
        for (ImageWrapper wrapper : imageList) {
            if (wrapper.data.getSource().equals(update.getSource())
                    && wrapper.status.ordinal() != UploadStatus.DONE.ordinal()) {
                wrapper.data.setLink(update.getLink());
                wrapper.data.setId(update.getId());
                wrapper.status = status;
                return true;
            }
        }
        return false;
    }

    /**
     * Adds up the file size of every source. For example, three files of 1.5 MB each total
     * 4,500,000 bytes, which reaches the limit, so the result is false.
     */
    public boolean isContentSizeAvailable() {
        long summarySize = 0l;
        for (ImageWrapper wrapper : imageList) {
            summarySize += GalleryMediaRetriever.getFileSize(wrapper.data.getSource());
        }
        // Total size of all attached images must stay below 4 MB
        return summarySize < 4000000L;
    }

    protected int getContainerSelector() {
        return R.drawable.shape_gray_border;
    }

    protected int getSourceCompatColor() {
        return R.color.application_color;
    }

    public interface OnUploadImageClickListener {
        void onUploadClick();
    }

    public interface OnImageSelectListener {
        void onSelectImage(int position, ImageIncident imageURL);
    }

    public enum UploadStatus {
        DONE, PRECESSING, NONE;
    }

    /**
     * Pairs an incident with its upload state. The incident object is shared with callers of
     * getCollection and getSelectedImages.
     */
    private class ImageWrapper {

        ImageIncident     data;
        UploadStatus status;

        ImageWrapper() {
        }

        ImageWrapper(ImageIncident link) {
            this.data = link;
            status = UploadStatus.NONE;
        }

        /**
         * Unsaved images (id 0 or below) fall back to identity hashing, as in equals.
         */
        @Override
        public int hashCode() {
            if (data.getId() <= 0)
                return super.hashCode();
            return data.getId();
        }

        /**
         * Equal to another wrapper or to a bare ImageIncident with the same id, which lets
         * containsAllIncidents compare wrappers with incidents.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ImageWrapper && data.getId() == ((ImageWrapper) obj).data.getId() && (data.getId() > 0 || obj == this)) {
                return true;
            } else if (obj instanceof ImageIncident && data.getId() == ((ImageIncident) obj).getId()) {
                return true;
            }
            return false;
        }
    }

    protected class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        RoundedImageView imageItem;
        View             emptyViewContainer;
        TextView         containerTitle;
        ImageView        emptyImage;

        public ViewHolder(View itemView) {
            super(itemView);
            imageItem = itemView.findViewById(R.id.imageItem);
            emptyImage = itemView.findViewById(R.id.emptyImage);
            emptyViewContainer = itemView.findViewById(R.id.emptyViewContainer);
            containerTitle = itemView.findViewById(R.id.containerTitle);
        }

        @Override
        public void onClick(View v) {

            // Only image tiles and the add container register this holder as their click listener.
            // An image click toggles its selection and then calls the select listener. Any other
            // click calls the upload listener. Both listeners must be set before the first click.
            if (v.getId() == R.id.imageItem) {
                // getAdapterPosition gives the holder's current position, which stays correct
                // after items move without a rebind.
                int adapterPosition = getAdapterPosition();
                selectImage(adapterPosition, imageItem);
                imageDeleteClickListener.onSelectImage(adapterPosition, imageList.get(adapterPosition).data);
            } else {
                uploadImageClickListener.onUploadClick();
            }
        }
    }
}
