/*
 * Lists the answers to a geo report: an externally supplied view, then a header showing when the
 * response was given, then one row per answer string. HEADER_SHIFT counts the rows before the
 * answers and grows by one with each call to setDescriptionHeader or setResponseDate. Answer rows
 * read comments at position minus HEADER_SHIFT. Answers arrive in bulk through addCollection,
 * which notifies, or one at a time through addItem, which does not.
 */
package pro.theboard.common.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydalio.android.Sydalio;
import com.lapioworks.cards.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import pro.theboard.utils.LocaleUtil;

public class GeoReportDetailAdapter extends RecyclerView.Adapter<GeoReportDetailAdapter.ViewHolder> {

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_DESCRIPTION = 1;
    public static final int TYPE_ANSWER = 2;
    private final SimpleDateFormat targetFormat;
    private View header;

    private List<String> comments;
    /**
     * With both setters called once, it is 2, so three answers make five rows and position 2 shows
     * comments.get(0).
     */
    private int HEADER_SHIFT = 0;
    private LayoutInflater layoutInflater;
    private long responseDate;

    public GeoReportDetailAdapter(Context context) {
        String dateSuffix = Sydalio.getString(R.string.at_date_label, "");
        targetFormat = new SimpleDateFormat("MMM dd, yyyy '" + dateSuffix + "' HH:mm", LocaleUtil.getLocaleCurrent());

        layoutInflater = LayoutInflater.from(context);
        comments = new ArrayList<>();
    }

    public void addCollection(List<String> arrayList) {
        comments.addAll(arrayList);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        switch (type) {
            case TYPE_HEADER:
                // Wraps the view passed to setDescriptionHeader. The other layouts are inflated
                // against the parent without being attached to it.
                return new ViewHolder(header);

            case TYPE_DESCRIPTION:
                View rootHeader = layoutInflater.inflate(R.layout.item_geo_report_admin_header, viewGroup, false);
                return new AnswerHeaderHolder(rootHeader);

            case TYPE_ANSWER:
                View root = layoutInflater.inflate(R.layout.item_geo_report_comment, viewGroup, false);
                return new AnswerHolder(root);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_DESCRIPTION:
                AnswerHeaderHolder holder = (AnswerHeaderHolder) viewHolder;
                // responseDate is formatted as milliseconds since the epoch, using the same month,
                // day, year, at-label and time pattern as the report list.
                Sydalio.setText(holder.date, targetFormat.format(responseDate));

                // A colon is appended to the current text unless it already ends with one, so
                // rebinding a recycled holder keeps a single ":".
                String titleDateText = holder.dateTitle.getText().toString();
                if (!titleDateText.endsWith(":")) {
                    titleDateText += ":";
                }
                Sydalio.setText(holder.dateTitle, titleDateText);
                break;

            case TYPE_ANSWER:
                String comment = comments.get(position - HEADER_SHIFT);
                AnswerHolder answerHolder = (AnswerHolder) viewHolder;
                Sydalio.setText(answerHolder.description, comment);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the supplied view only when at least one header row exists, and position 1
        // is the response-date header only when there are two. Every other position is an answer.
        if (position == 0 && HEADER_SHIFT > 0) {
            return TYPE_HEADER;
        } else if (position == 1 && HEADER_SHIFT > 1) {
            return TYPE_DESCRIPTION;
        } else {
            return TYPE_ANSWER;
        }
    }

    @Override
    public int getItemCount() {
        return comments.size() + HEADER_SHIFT;
    }

    public void addItem(String comment) {
        // Appends without notifying, so the new row appears only after a later notify call, such
        // as the one in addCollection.
        comments.add(comment);
    }

    public void setResponseDate(long responseDate) {
        // Each call adds one to HEADER_SHIFT, so a second call shifts every answer down by one
        // more row. The stored date is read when the header row is bound.
        HEADER_SHIFT++;
        this.responseDate = responseDate;
    }

    public void setDescriptionHeader(View header) {
        this.header = header;
        HEADER_SHIFT++;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View v) {
            super(v);
        }
    }

    final class AnswerHolder extends ViewHolder {
        TextView description;

        public AnswerHolder(View view) {
            super(view);
            description = view.findViewById(pro.theboard.hyvinka.R.id.description);
        }
    }

    final class AnswerHeaderHolder extends ViewHolder {
        TextView date;
        TextView dateTitle;

        public AnswerHeaderHolder(View view) {
            super(view);
            date = view.findViewById(R.id.date);
            dateTitle = view.findViewById(R.id.titleDate);
        }
    }
}
