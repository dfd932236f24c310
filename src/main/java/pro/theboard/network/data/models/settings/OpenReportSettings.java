/*
 * Holds the settings for submitting reports to an Open311 style endpoint: jurisdiction id, API
 * key, URL, type and the services allowed for submission. Gson maps the snake_case JSON keys onto
 * the fields through the annotations. The Parcel methods write and read the four strings in one
 * shared order.
 */
package pro.theboard.network.data.models.settings;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OpenReportSettings implements Parcelable {

    @SerializedName("jurisdiction_id")
    private String jurisdictionId;
    @SerializedName("api_key")
    private String apiKey;
    @SerializedName("url")
    private String url;
    @SerializedName("type")
    private String type;
    @SerializedName("services_allowed_to_submit")
    List<Open311ServiceSetting> list = new ArrayList<>();

    public String getJurisdictionId() {
        return jurisdictionId;
    }

    public void setJurisdictionId(String jurisdictionId) {
        this.jurisdictionId = jurisdictionId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String URL) {
        this.url = URL;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Open311ServiceSetting> getServices() {
        return list;
    }

    public void setServices(List<Open311ServiceSetting> list) {
        this.list = list;
    }

    public OpenReportSettings() {
    }

    /**
     * Reads jurisdiction id, API key, URL and type, the order writeToParcel writes them; changing
     * one side alone shifts every later value.
     */
    protected OpenReportSettings(Parcel in) {
        jurisdictionId = in.readString();
        apiKey = in.readString();
        url = in.readString();
        type = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OpenReportSettings> CREATOR = new Creator<OpenReportSettings>() {
        @Override
        public OpenReportSettings createFromParcel(Parcel in) {
            return new OpenReportSettings(in);
        }

        @Override
        public OpenReportSettings[] newArray(int size) {
            return new OpenReportSettings[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(jurisdictionId);
        parcel.writeString(apiKey);
        parcel.writeString(url);
        parcel.writeString(type);
    }
}
