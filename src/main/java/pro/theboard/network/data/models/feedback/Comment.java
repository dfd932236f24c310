/*
 * Holds a comment on a feedback report, as Gson reads it and as screens pass it in a Parcel. The
 * author Profile is parcelled inside the comment. The local delivery flag travels in the Parcel
 * but never in JSON.
 */
package pro.theboard.network.data.models.feedback;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import pro.theboard.network.data.models.Profile;

/**
 * A comment on a feedback report. createAt is in unix seconds. isDelivered is local only: a
 * comment the user has just written is shown as undelivered until the server returns it, and
 * every comment read from the server counts as delivered.
 */
public class Comment implements Parcelable {

    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
    /**
     * Each key is the canonical class name plus a suffix, for example
     * pro.theboard.network.data.models.feedback.Comment_comment_tag.
     */
    public static final String COMMENT_TAG = Comment.class.getCanonicalName() + "_comment_tag";
    public static final String COMMENT_COUNT = Comment.class.getCanonicalName() + "_comment_count";

    @SerializedName("feedback_id")
    private int feedbackId;
    @SerializedName("content")
    private String content;
    /**
     * Holds unix seconds as a long, and stays 0 when the JSON has no created_at, as it does for a
     * comment built with Comment(int, String).
     */
    @SerializedName("created_at")
    private long createAt;
    @SerializedName("nick_name")
    private String nickName;
    @SerializedName("author")
    private Profile author;
    /**
     * transient keeps Gson from reading or writing this flag. Because Gson builds comments through
     * the public no-argument constructor, the initializer runs and every parsed comment starts as
     * delivered.
     */
    private transient boolean isDelivered = true;

    public Comment() {
    }

    /**
     * Sets only the report id and the text. isDelivered stays true until setDelivered(false) is
     * called.
     */
    public Comment(int feedbackId, String content) {
        this.feedbackId = feedbackId;
        this.content = content;
    }

    protected Comment(Parcel in) {
        feedbackId = in.readInt();
        content = in.readString();
        createAt = in.readLong();
        nickName = in.readString();
        // Profile's class loader lets the Parcel rebuild the author, and a null author written by
        // writeParcelable reads back as null.
        author = in.readParcelable(Profile.class.getClassLoader());
        isDelivered = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must follow the read order of Comment(Parcel)
        dest.writeInt(feedbackId);
        dest.writeString(content);
        dest.writeLong(createAt);
        dest.writeString(nickName);
        dest.writeParcelable(author, flags);
        // The boolean is stored as a byte, 1 or 0, which matches the readByte() != 0 test on the
        // way back.
        dest.writeByte((byte) (isDelivered ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getFeedbackId() {
        return feedbackId;
    }

    public void setFeedbackId(int feedbackId) {
        this.feedbackId = feedbackId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCreateAt() {
        return createAt;
    }

    public void setCreateAt(long createAt) {
        this.createAt = createAt;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public Profile getAuthor() {
        return author;
    }

    public void setAuthor(Profile author) {
        this.author = author;
    }

    public boolean isDelivered() {
        return isDelivered;
    }

    public void setDelivered(boolean delivered) {
        isDelivered = delivered;
    }
}
