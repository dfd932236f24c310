/*
 * Holds a comment author as Gson reads it and carries it between screens in a Parcel, reading
 * fields back in the order writeToParcel writes them.
 */
package pro.theboard.network.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The author of a feedback report or comment. authorType tells a moderator from a user.
 */
public class Profile implements Parcelable {

    public static final Creator<Profile> CREATOR = new Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };

    private int id;
    private String name;
    /**
     * The JSON key is author_type, while id and name use their field names.
     */
    @SerializedName("author_type")
    private String authorType;

    /**
     * Gson builds profiles through this no-argument constructor, so fields missing from the JSON
     * keep their defaults: 0 for id and null for the strings.
     */
    public Profile() {
    }

    protected Profile(Parcel in) {
        id = in.readInt();
        name = in.readString();
        authorType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must follow the read order of Profile(Parcel)
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(authorType);
    }

    @Override
    public int describeContents() {
        // Nothing written here is a file descriptor, so the content flags are 0.
        return 0;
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

    public String getAuthorType() {
        return authorType;
    }

    public void setAuthorType(String authorType) {
        this.authorType = authorType;
    }
}
