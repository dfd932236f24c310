/*
 * A plain holder for one home page tile, which Gson fills from "name", "type", "icon_url" and
 * "content". Any key missing from the JSON leaves its field null.
 */
package pro.theboard.network.data.models.settings;

import com.google.gson.annotations.SerializedName;

/**
 * A service tile of the home page: its name, icon and the content (a link) it opens.
 */
public class HomePageServiceItem {

    @SerializedName("name")
    private String name;
    /**
     * Kept as the raw string; nothing in this class limits its values.
     */
    @SerializedName("type")
    private String type;
    @SerializedName("icon_url")
    private String iconUrl;
    /**
     * A string as received; this class does not check that it is a well-formed link.
     */
    @SerializedName("content")
    private String content;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
