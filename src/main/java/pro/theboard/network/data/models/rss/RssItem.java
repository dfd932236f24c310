package pro.theboard.network.data.models.rss;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One RSS news item. date is in unix seconds; data holds the item's HTML or text, which the feed
 * may leave out until the single item is fetched. isFavourite is a local mark kept in the device
 * store and never read from the server. Two items are equal when their ids are equal.
 */
public class RssItem implements Parcelable {

    public static final Creator<RssItem> CREATOR = new Creator<RssItem>() {
        @Override
        public RssItem createFromParcel(Parcel in) {
            return new RssItem(in);
        }

        @Override
        public RssItem[] newArray(int size) {
            return new RssItem[size];
        }
    };

    /**
     * These are extra keys for passing an item's id, tag and source between screens.
     */
    public static final String RSS_ID = "pro.theboard.hyvinka_rss_id";
    public static final String RSS_TAG = "pro.theboard.hyvinka_rss_tag";
    public static final String RSS_SOURCE = "pro.theboard.hyvinka_rss_source";

    private int id;
    private String title;
    private long date;
    private String link;
    private String data;
    @SerializedName("category_name")
    private String categoryName;
    /**
     * transient keeps the mark out of JSON, so an item parsed from the server starts as not
     * favourite. A Parcel still carries it.
     */
    private transient boolean isFavourite;

    public RssItem() {
    }

    /**
     * This must read in the order writeToParcel writes, ending with the favourite byte.
     */
    protected RssItem(Parcel in) {
        id = in.readInt();
        title = in.readString();
        date = in.readLong();
        link = in.readString();
        data = in.readString();
        categoryName = in.readString();
        isFavourite = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must follow the read order of RssItem(Parcel)
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeLong(date);
        dest.writeString(link);
        dest.writeString(data);
        dest.writeString(categoryName);
        dest.writeByte((byte) (isFavourite ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the id counts, so a stored favourite matches the same item fetched again with other
        // fields changed.
        return obj instanceof RssItem && ((RssItem) obj).id == id;
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, which agrees with equals comparing ids only.
        return id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public boolean isFavourite() {
        return isFavourite;
    }

    public void setFavourite(boolean favourite) {
        isFavourite = favourite;
    }

    /**
     * This sets the same mark as setFavourite; both names write the one field.
     */
    public void setIsFavourite(boolean favourite) {
        isFavourite = favourite;
    }
}
