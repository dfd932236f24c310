/*
 * Holds a feedback category's id and name, which Gson fills by field name. It is passed between
 * screens as a Parcel that writes the id before the name.
 */
package pro.theboard.network.data.models.feedback;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A feedback category as the server lists it.
 */
public class Category implements Parcelable {

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    private int id;
    private String name;

    /**
     * When the JSON has no id, Gson builds the category through this constructor and leaves id at
     * 0.
     */
    public Category() {
    }

    /**
     * A null name survives the round trip, because Parcel strings may be null.
     */
    protected Category(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must follow the read order of Category(Parcel)
        dest.writeInt(id);
        dest.writeString(name);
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
