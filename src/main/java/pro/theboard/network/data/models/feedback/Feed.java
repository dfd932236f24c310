package pro.theboard.network.data.models.feedback;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of feedback reports. totalCount is the number of reports on the server, or -1 when it
 * is not known (a page read from the local store).
 */
public class Feed {

    /**
     * An absent content key leaves this empty list. An absent total_count leaves -1.
     */
    private List<Feedback> content = new ArrayList<>();
    @SerializedName("total_count")
    private int totalCount = -1;

    public List<Feedback> getContent() {
        return content;
    }

    public void setContent(List<Feedback> content) {
        this.content = content;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
