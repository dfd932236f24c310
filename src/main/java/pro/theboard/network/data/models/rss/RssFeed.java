/*
 * Holds one page of RSS items plus the server's total count, alongside two string constants for
 * favourite handling.
 */
package pro.theboard.network.data.models.rss;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RssFeed {
    public static final String FAVOURITE = "rss_favourite_tag";
    public static final String FAVOURITE_RESET = "clear_favourites_rss";

    @SerializedName("total_count")
    private int totalCount  = -1;
    private List<RssItem> content;

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<RssItem> getContent() {
        return content;
    }

    public void setContent(List<RssItem> content) {
        this.content = content;
    }
}
