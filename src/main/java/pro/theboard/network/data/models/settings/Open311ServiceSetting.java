/*
 * Holds one Open311 service's code, name and description, which Gson fills by serialized name and
 * Android carries as a Parcel. The three strings are written and read in the same order. Any of
 * them may be null, because Parcel strings carry null.
 */
package pro.theboard.network.data.models.settings;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * An Open311 service that reports may be submitted to.
 */
public class Open311ServiceSetting implements Parcelable {

    /**
     * Uses the same JSON key, "service_code", as ServiceList's serviceCode.
     */
    @SerializedName("service_code")
    private String serviceCode;
    @SerializedName("name")
    private String name;
    @SerializedName("description")
    private String description;

    public Open311ServiceSetting() {
    }

    /**
     * Reads must follow writeToParcel's order: code, name, then description.
     */
    protected Open311ServiceSetting(Parcel in) {
        serviceCode = in.readString();
        name = in.readString();
        description = in.readString();
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new field has to be added to both this method and the Parcel constructor, at the same
        // position.
        dest.writeString(serviceCode);
        dest.writeString(name);
        dest.writeString(description);
    }

    /**
     * Android looks this field up by name to rebuild the object from a parcel.
     */
    public static final Creator<Open311ServiceSetting> CREATOR = new Creator<Open311ServiceSetting>() {
        @Override
        public Open311ServiceSetting createFromParcel(Parcel in) {
            return new Open311ServiceSetting(in);
        }

        @Override
        public Open311ServiceSetting[] newArray(int size) {
            return new Open311ServiceSetting[size];
        }
    };
}
