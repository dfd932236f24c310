/*
 * Drives a RecyclerView for one feedback item: the view passed to setDescriptionHeader sits at
 * position 0, a comment-count header at position 1, and the comments follow as moderator rows or
 * regular rows. HEADER_SHIFT counts the rows above the comments, and every comment lookup
 * subtracts it from the adapter position. The comment list is kept newest first: updateCollections
 * replaces and sorts it, addComment pushes onto the front, and updateComment swaps a delivered
 * copy in for a pending one. Dates read today, yesterday or a full date, measured against a day
 * boundary captured when the adapter is built.
 */
package pro.theboard.common.fragments.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydalio.android.Sydalio;
import com.lapioworks.cards.R;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import pro.theboard.BoardApp;
import pro.theboard.network.data.models.Profile;
import pro.theboard.network.data.models.feedback.Comment;
import pro.theboard.utils.DateUtil;
import pro.theboard.utils.LocaleUtil;
import pro.theboard.utils.UrlUtils;

public class FeedbackDetailCommentsAdapter extends RecyclerView.Adapter<FeedbackDetailCommentsAdapter.ViewHolder> {
    public static final int TYPE_DESCRIPTION = 0;
    public static final int TYPE_COMMENTS_HEADER = 1;
    public static final int TYPE_COMMENT = 2;
    public static final int TYPE_ADMIN = 3;
    public static final int DESCRIPTION_POSITION = 0;
    private static final String AUTHOR_TYPE_MODERATOR = "moderator";
    private static final String AUTHOR_TYPE_CUSTOMER = "customer";

    /**
     * Number of rows shown above the first comment. getItemCount adds it to the comment count, and
     * binding and type lookups subtract it. Each call to setDescriptionHeader or
     * showCommentsHeader adds one.
     */
    private int HEADER_SHIFT = 0;

    private final String TODAY = Sydalio.getString(R.string.today_label, "");
    private final String YESTERDAY = Sydalio.getString(R.string.yesterday_label, "");
    /**
     * Both day bounds are computed once when the adapter is created, so the labels stay relative
     * to that day for the adapter's lifetime. YESTERDAY_TIME lies one day (86,400,000 ms) earlier.
     */
    private final long TODAY_TIME = DateUtil.getCurrentDay();
    private final long YESTERDAY_TIME = TODAY_TIME - 86400000L;

    private List<Comment> comments = new LinkedList<>();
    private LayoutInflater layoutInflater;
    private SimpleDateFormat simpleDateFormat;
    private View header;

    public FeedbackDetailCommentsAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
        simpleDateFormat = new SimpleDateFormat("MMMM d, yyyy", LocaleUtil.getLocaleCurrent());
    }

    public void showCommentsHeader() {
        HEADER_SHIFT++;
    }

    public int getHeaderCount() {
        return HEADER_SHIFT;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_DESCRIPTION:
                return new HeaderDescriptionHolder(header);

            case TYPE_COMMENTS_HEADER:
                return inflateCommentHeader();

            case TYPE_ADMIN:
                return inflateAdminComment();

            case TYPE_COMMENT:
            default:
                return inflateComment();
        }
    }

    private ViewHolder inflateAdminComment() {
        View root = layoutInflater.inflate(R.layout.item_incident_admin_comment, null);
        return new DefaultHolder(root);
    }

    private ViewHolder inflateComment() {
        View root = layoutInflater.inflate(R.layout.item_incident_comment, null);
        return new DefaultHolder(root);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Description rows need no binding because their content lives in the supplied view. The
        // comments header shows the number of comments, not counting header rows.
        switch (getItemViewType(position)) {
            case TYPE_COMMENT:
            case TYPE_ADMIN:
                setInformation(comments.get(position - HEADER_SHIFT), (DefaultHolder) holder);
                break;

            case TYPE_COMMENTS_HEADER:
                Sydalio.setText(((HeaderCommentsHolder) holder).commentsCount, String.valueOf(comments.size()));
                break;
        }
    }

    private void setInformation(Comment comment, DefaultHolder defaultHolder) {
        // Both branches set the background because holders are recycled. Undelivered comments get
        // the feed background colour and delivered ones get white.
        if (!comment.isDelivered()) {
            int colorNotDeliveredComment = ContextCompat.getColor(BoardApp.Companion.getContext(), R.color.feed_background);
            defaultHolder.container.setBackgroundColor(colorNotDeliveredComment);
        } else {
            defaultHolder.container.setBackgroundColor(Color.WHITE);
        }

        handleUserComment(defaultHolder, comment.getContent());
        setDate(defaultHolder.date, comment.getCreateAt());

        String nickName = comment.getNickName();

        // Moderator authors get the application colour on their name. The comment's own nickname
        // takes precedence, and the author's name is used only when the nickname is empty. If
        // neither is present, the author view is left as it was.
        Profile author = comment.getAuthor();
        if (author != null) {
            if (!TextUtils.isEmpty(author.getAuthorType()) && author.getAuthorType().equals(AUTHOR_TYPE_MODERATOR)) {
                int applicationColor = ContextCompat.getColor(BoardApp.Companion.getContext(), R.color.application_color);
                defaultHolder.author.setTextColor(applicationColor);
            }

            if (TextUtils.isEmpty(nickName) && !TextUtils.isEmpty(author.getName())) {
                nickName = author.getName();
            }
        }

        if (!TextUtils.isEmpty(nickName)) {
            Sydalio.setText(defaultHolder.author, nickName);
        }
    }

    private void handleUserComment(final DefaultHolder defaultHolder, String content) {
        Sydalio.setText(defaultHolder.comment, content);

        // Tapping a link inside the comment opens it in custom tabs, using the text view's
        // context. Other taps on the text do nothing.
        UrlUtils.setAutoLink(defaultHolder.comment, content, new UrlUtils.OnClickListener() {

            @Override
            public void onClicked() {

            }

            @Override
            public void onLinkClicked(String value) {
                UrlUtils.openLinkCustomTabs(defaultHolder.comment.getContext(), value);
            }
        });
    }

    private void setDate(TextView date, long createTime) {
        // createTime is in seconds and is scaled to milliseconds before it is compared with the
        // day bounds. A time after TODAY_TIME reads as today, and one strictly between the two
        // bounds reads as yesterday. Anything else, including a value exactly on either bound,
        // gets the full date.
        long createAt = createTime * 1000L;
        if (createAt > TODAY_TIME) {
            Sydalio.setText(date, TODAY);
        } else if (createAt > YESTERDAY_TIME && createAt < TODAY_TIME) {
            Sydalio.setText(date, YESTERDAY);
        } else {
            Sydalio.setText(date, simpleDateFormat.format(createAt));
        }
    }

    public void addComment(Comment comment) {
        // Inserting at index 0 puts the new comment first, which matches the newest-first order of
        // sortComments without re-sorting.
        comments.add(0, comment);
        notifyDataSetChanged();
    }

    public void updateCollections(List<Comment> comments) {
        // Adds the count row only when the first non-empty list arrives. With the description set,
        // HEADER_SHIFT goes from 1 to 2, and later calls see 2 and leave it alone. For example, 3
        // comments then make 5 rows, and position 4 maps to comments.get(2).
        if (comments.size() > 0 && HEADER_SHIFT <= 1) {
            showCommentsHeader();
        }

        // Each list that arrives replaces the shown comments.
        this.comments.clear();
        this.comments.addAll(comments);
        sortComments();
        notifyDataSetChanged();
    }

    private void sortComments() {
        Collections.sort(comments, new Comparator<Comment>() {
            @Override
            public int compare(Comment comment1, Comment comment2) {
                // Newest first; equal timestamps compare as equal.
                return Long.compare(comment2.getCreateAt(), comment1.getCreateAt());
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 and 1 are fixed as the description and the comments header. From position 2
        // on, the type depends on the author of the comment at position minus HEADER_SHIFT.
        if (position == DESCRIPTION_POSITION) {
            return TYPE_DESCRIPTION;
        } else if (position == 1) {
            return TYPE_COMMENTS_HEADER;
        } else {
            if (isAdmin(position)) {
                return TYPE_ADMIN;
            } else {
                return TYPE_COMMENT;
            }
        }
    }

    private boolean isAdmin(int position) {
        // Converts the adapter position to a list index. It then checks the bounds and each null
        // along comment, author and author type before matching the moderator string, so a missing
        // author yields a regular row.
        position = position - HEADER_SHIFT;
        return this.comments.size() > position && this.comments.get(position) != null &&
                this.comments.get(position).getAuthor() != null && this.comments.get(position).getAuthor().getAuthorType() != null &&
                this.comments.get(position).getAuthor().getAuthorType().equals(AUTHOR_TYPE_MODERATOR);
    }

    @Override
    public int getItemCount() {
        return comments.size() + HEADER_SHIFT;
    }

    public int getCommentsCount() {
        return comments.size();
    }

    public void setDescriptionHeader(View header) {
        this.header = header;
        HEADER_SHIFT++;
    }

    private HeaderCommentsHolder inflateCommentHeader() {
        View root = layoutInflater.inflate(R.layout.item_header_comment, null);
        return new HeaderCommentsHolder(root);
    }

    private View inflateCommentFooter() {
        return layoutInflater.inflate(R.layout.item_header_comment, null);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View root) {
            super(root);
        }
    }

    class HeaderDescriptionHolder extends ViewHolder {
        public HeaderDescriptionHolder(View root) {
            super(root);
        }
    }

    class HeaderCommentsHolder extends ViewHolder {
        TextView commentsCount;

        public HeaderCommentsHolder(View header) {
            super(header);
            commentsCount = header.findViewById(R.id.commentCount);
        }
    }

    class DefaultHolder extends ViewHolder {
        ImageView icon;
        TextView author;
        TextView date;
        TextView comment;
        View container;

        public DefaultHolder(View root) {
            super(root);
            date = root.findViewById(R.id.date);
            comment = root.findViewById(R.id.comment);
            author = root.findViewById(R.id.author);
            icon = root.findViewById(R.id.userIcon);
            container = root.findViewById(R.id.container);
        }
    }

    public void removeLastComment() {
        // Removes list index 0, which under newest-first order and addComment holds the most
        // recently added comment.
        comments.remove(DESCRIPTION_POSITION);
        notifyDataSetChanged();
    }

    public int updateComment(Comment comment) {
        // Finds the first undelivered comment with the same feedback id and replaces it in place.
        // It returns the adapter position, which is the index plus HEADER_SHIFT: index 0 with two
        // header rows gives 2. A return of -1 means no pending match was found.
        for (int i = 0; i < comments.size(); i++) {
            Comment currentComment = comments.get(i);
            if (!currentComment.isDelivered() && currentComment.getFeedbackId() == comment.getFeedbackId()) {
                comments.set(i, comment);
                notifyDataSetChanged();
                return i + HEADER_SHIFT;
            }
        }

        return -1;
    }
}
