/*
 * Gson fills the server's version answer from "action", "url" and "version". The three constants
 * name the action values. Nothing here checks action, so any other string passes through as is.
 */
package pro.theboard.network.data.models.settings;

import com.google.gson.annotations.SerializedName;

/**
 * The app version the server supports and what the app must do about an older one.
 */
public class ForceVersion {

    public static final String UP_TO_DATE_ACTION = "up_to_date";
    public static final String SOFT_UPDATE_ACTION = "soft_update";
    public static final String HARD_UPDATE_ACTION = "hard_update";

    @SerializedName("action")
    private String action;
    @SerializedName("url")
    private String url;
    /**
     * Stays 0 when the JSON has no "version".
     */
    @SerializedName("version")
    private int version;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
