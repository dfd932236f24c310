package pro.theboard.network.data.models.feedback;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image of a feedback report. id and link come from the server once the image is uploaded;
 * source is the local file path the image was picked from.
 */
public class ImageIncident implements Parcelable {

    /**
     * The platform uses this to rebuild an ImageIncident from a Parcel.
     */
    public static final Creator<ImageIncident> CREATOR = new Creator<ImageIncident>() {
        @Override
        public ImageIncident createFromParcel(Parcel in) {
            return new ImageIncident(in);
        }

        @Override
        public ImageIncident[] newArray(int size) {
            return new ImageIncident[size];
        }
    };

    /**
     * id stays 0 and link stays null until the server returns the uploaded image. Until then,
     * source alone locates the image.
     */
    private int id;
    private String link;
    private String source;

    public ImageIncident() {
    }

    /**
     * An image that is not uploaded yet, known only by its local path.
     */
    public ImageIncident(String path) {
        this.source = path;
    }

    /**
     * This must read in the order writeToParcel writes: id, link, source.
     */
    protected ImageIncident(Parcel in) {
        id = in.readInt();
        link = in.readString();
        source = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must follow the read order of ImageIncident(Parcel)
        dest.writeInt(id);
        dest.writeString(link);
        dest.writeString(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
