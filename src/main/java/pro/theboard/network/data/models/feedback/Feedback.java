/*
 * Models a user feedback report that Gson fills from JSON and Android passes between components as
 * a Parcelable. The Parcel constructor and writeToParcel must handle the same fields in the same
 * order, because a Parcel returns values by position, not by name. Identity rests on the numeric
 * id together with the update time, so equality tells apart two copies of one report taken at
 * different revisions. A few accessors add derived views: image links, a title with fallbacks, and
 * location or category setters that replace rather than merge.
 */
package pro.theboard.network.data.models.feedback;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import pro.theboard.network.data.models.Profile;

public class Feedback implements Parcelable {

    /**
     * Rebuilds instances through the Parcel constructor; newArray only allocates an empty array of
     * the requested size.
     */
    public static final Creator<Feedback> CREATOR = new Creator<Feedback>() {
        @Override
        public Feedback createFromParcel(Parcel in) {
            return new Feedback(in);
        }

        @Override
        public Feedback[] newArray(int size) {
            return new Feedback[size];
        }
    };
    /**
     * Prefixing each key with the canonical class name keeps it distinct from other classes' keys,
     * e.g. FEEDBACK_ID becomes pro.theboard.network.data.models.feedback.Feedback_feedback_id.
     */
    public static final String FEEDBACK_TAG = Feedback.class.getCanonicalName() + "_feedback_tag";
    public static final String FEEDBACK_ID = Feedback.class.getCanonicalName() + "_feedback_id";
    public static final String IS_JOINED = Feedback.class.getCanonicalName() + "_is_joined";
    public static final String JOIN_COUNT = Feedback.class.getCanonicalName() + "_join_count";

    private int id;
    private ArrayList<ImageIncident> images;
    private String description;
    private int[] category;
    private Location location;
    /**
     * Gson maps the snake_case JSON keys onto these camelCase fields through the SerializedName
     * annotations; unannotated fields match by their own names.
     */
    @SerializedName("created_at")
    private long createdAt;
    @SerializedName("updated_at")
    private long updatedAt;
    private String email;
    private String title;
    private Profile author;
    private int status;
    @SerializedName("joined_count")
    private int joinCount;
    @SerializedName("is_joined")
    private boolean isJoined;
    @SerializedName("comments_count")
    private int commentsCount;

    public Feedback(Parcel in) {
        id = in.readInt();
        // The list is created before readTypedList fills it, so images is never null after
        // unparceling, even when nothing was written.
        images = new ArrayList<>();
        in.readTypedList(images, ImageIncident.CREATOR);
        category = in.createIntArray();
        location = in.readParcelable(Location.class.getClassLoader());
        createdAt = in.readLong();
        updatedAt = in.readLong();
        description = in.readString();
        email = in.readString();
        title = in.readString();
        commentsCount = in.readInt();
        author = in.readParcelable(Profile.class.getClassLoader());
        status = in.readInt();
        joinCount = in.readInt();
        // The boolean travels as one byte, 1 for true and 0 for false, mirroring the last write in
        // writeToParcel.
        isJoined = in.readByte() != 0;
    }

    public Feedback() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must follow the read order of Feedback(Parcel)
        dest.writeInt(id);
        dest.writeTypedList(images);
        dest.writeIntArray(category);
        dest.writeParcelable(location, flags);
        dest.writeLong(createdAt);
        dest.writeLong(updatedAt);
        dest.writeString(description);
        dest.writeString(email);
        dest.writeString(title);
        dest.writeInt(commentsCount);
        dest.writeParcelable(author, flags);
        dest.writeInt(status);
        dest.writeInt(joinCount);
        dest.writeByte((byte) (isJoined ? 1 : 0));
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when both the id (through hashCode) and updatedAt match: id 5 updated at 100
        // and id 5 updated at 200 compare unequal, yet both hash to 5, which keeps the equals and
        // hashCode contract.
        return obj instanceof Feedback && obj.hashCode() == this.hashCode() && ((Feedback)obj).updatedAt == updatedAt;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Get report id
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Get images
     */
    public List<ImageIncident> getImages() {
        return images;
    }

    /**
     * Collects each image's link in list order into a new list; with no images it returns an empty
     * list rather than null.
     */
    public List<String> getImageLinks(){
        List<String> links = new ArrayList<>();
        if(images != null){
            for (int i = 0; i < images.size(); i++){
                links.add(images.get(i).getLink());
            }
        }
        return links;
    }

    public void setImages(List<ImageIncident> list) {
        // A null list is ignored and the current images stay; otherwise the caller's list is
        // copied into a new ArrayList, so later changes to it do not reach this report.
        if (list != null)
            this.images = new ArrayList<>(list);
    }

    /**
     * Get description
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long date) {
        this.createdAt = date;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long date) {
        this.updatedAt = date;
    }

    /**
     * Sets category ids
     *
     * @param cat Category ids
     */
    public void setCategories(int[] cat) {
        this.category = cat;
    }

    /**
     * Replaces the feedback's categories with the given category
     *
     * @param cat Category
     */
    public void addCategory(Category cat) {
        this.category = new int[1];
        this.category[0] = cat.getId();
    }

    /**
     * Get category ids
     */
    public int[] getCategories() {
        return category;
    }

    /**
     * Add location to incident
     *
     * @param location {@link Location}
     */
    public void addLocation(Location location) {
        this.location = location;
    }

    /**
     * Add location to incident
     *
     * @param lat Latitude
     * @param lon Longitude
     */
    public void addLocation(double lat, double lon) {
        // Builds a fresh Location holding only the coordinates, replacing any previous one along
        // with whatever address it carried.
        Location l = new Location();
        l.setLat(lat);
        l.setLon(lon);
        location = l;
    }

    /**
     * Get {@link Location}
     */
    public Location getLocation() {
        return location;
    }

    public String getTitle() {
        // Picks the first non-empty of title and description, so a report with no title shows its
        // description; failing both, it falls back to the location's address.
        if (!TextUtils.isEmpty(title)) return title;
        if (!TextUtils.isEmpty(description)) return description;
        return location.getAddress();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Profile getAuthor() {
        return author;
    }

    public void setAuthor(Profile author) {
        this.author = author;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getJoinCount() {
        return joinCount;
    }

    public void setJoinCount(int joinCount) {
        this.joinCount = joinCount;
    }

    public boolean isJoined() {
        return isJoined;
    }

    public void setJoined(boolean joined) {
        isJoined = joined;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
