/*
 * A user interest that Gson fills from "id" and "name" and that Android carries in a Parcel as id,
 * name and marked, in that order. equals compares ids when both are known and falls back to names
 * otherwise. hashCode uses only the name.
 */
package pro.theboard.network.data.models.profile;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * A card category the user may be interested in; marked when the user chose it. Two interests are
 * the same when their ids match, or, where an id is unknown (-1), their names.
 */
public class Interest implements Parcelable {

    /**
     * -1 stands for an unknown id; the name-only constructor leaves it at -1.
     */
    @SerializedName("id")
    private int id = -1;
    @SerializedName("name")
    private String name;
    /**
     * transient, so it is not part of the JSON, but the parcel carries it.
     */
    public transient boolean marked;

    public Interest(String name) {
        this.name = name;
    }

    public Interest(int id, String name, boolean marked) {
        this.id = id;
        this.name = name;
        this.marked = marked;
    }

    protected Interest(Parcel in) {
        id = in.readInt();
        name = in.readString();
        marked = in.readByte() != 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Interest)) return false;
        Interest other = (Interest) o;
        // For example, (5, "Sport") equals (5, "Music") by id, while (-1, "Sport") equals (7,
        // "Sport") by name because one id is unknown.
        if (id != -1 && other.id != -1) return id == other.id;
        return TextUtils.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the read order of Interest(Parcel): id, name, marked.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeByte((byte) (marked ? 1 : 0));
    }

    public static final Creator<Interest> CREATOR = new Creator<Interest>() {
        @Override
        public Interest createFromParcel(Parcel in) {
            return new Interest(in);
        }

        @Override
        public Interest[] newArray(int size) {
            return new Interest[size];
        }
    };
}
