/*
 * Binds geo report entries into a RecyclerView list. onBindViewHolder takes one entry per position
 * and fills in its title, description, a reformatted creation time, an image count, a status badge
 * and a favourite star. The adapter owns a single internal list, which setCollection and addItem
 * replace completely before notifying. A row click goes through its ViewHolder, which keeps the
 * entry bound to it last and passes it to the listener given to setOnItemClickListener, if one is
 * set.
 */
package pro.theboard.common.fragments.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydalio.android.Sydalio;
import com.lapioworks.cards.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pro.theboard.network.data.models.feedback.geo_reports.ServiceList;
import pro.theboard.utils.LocaleUtil;

import timber.log.Timber;

public class DescriptionGeoReportAdapter extends RecyclerView.Adapter<DescriptionGeoReportAdapter.ViewHolder> {

    /**
     * Parses creation times written as date, a literal T, then time to the second.
     * DateFormat.parse(String) stops once the pattern is matched, so extra text after the seconds
     * is ignored.
     */
    private final SimpleDateFormat originalFormat;
    private final SimpleDateFormat targetFormat;
    private List<ServiceList>      feedbackList;
    private OnItemClickListener    itemClickListener;

    public DescriptionGeoReportAdapter() {
        originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", LocaleUtil.getLocaleCurrent());
        final String date = Sydalio.getString(R.string.at_date_label, "");
        // The localized label is wrapped in single quotes so its letters are printed as written
        // rather than read as pattern letters.
        targetFormat = new SimpleDateFormat("MMM dd, yyyy '" + date + "' HH:mm", LocaleUtil.getLocaleCurrent());
        feedbackList = new ArrayList<>();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Copies the given entries into the adapter's own list, so later changes to the caller's list
     * do not reach the adapter.
     */
    public void setCollection(List<ServiceList> collection) {
        feedbackList.clear();
        feedbackList.addAll(collection);
        notifyDataSetChanged();
    }

    /**
     * Because the list is cleared first, only this one entry is shown afterwards.
     */
    public void addItem(ServiceList feedback) {
        feedbackList.clear();
        feedbackList.add(feedback);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_geo_report_description_map, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ServiceList feedback = feedbackList.get(position);
        holder.setFeedback(feedback);
        Sydalio.setText(holder.title, feedback.getTitle());
        Sydalio.setText(holder.description, feedback.getDescription());
        handleDate(holder, feedback);
        handleImageCounter(holder, feedback);
        handleStatus(holder, feedback);
        handleFavouriteIcon(holder, feedback);
    }

    private void handleFavouriteIcon(ViewHolder holder, ServiceList feedback) {
        if (feedback.isFavourite()) {
            holder.starRate.setVisibility(View.VISIBLE);
        } else {
            holder.starRate.setVisibility(View.GONE);
        }
    }

    /**
     * The container is made INVISIBLE rather than GONE, so a row without images keeps the same
     * layout space. For example, an entry with three media URLs shows the container with the text
     * 3.
     */
    private void handleImageCounter(ViewHolder holder, ServiceList feedback) {
        if (feedback.getMetadata() != null
                && feedback.getMetadata().getMediaUrls() != null
                && feedback.getMetadata().getMediaUrls().size() > 0) {
            holder.imageContainer.setVisibility(View.VISIBLE);
            int size = feedback.getMetadata().getMediaUrls().size();
            Sydalio.setText(holder.imageCounter, String.valueOf(size));
        } else {
            holder.imageContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * TextUtils.isEmpty is true for null, so the equals calls below only run on a non-empty
     * status. A status of sub counts as submitted only when isOwnerCreated is true; otherwise it
     * falls through to the closed badge, as does any value other than open.
     */
    private void handleStatus(ViewHolder holder, ServiceList feedback) {
        if (TextUtils.isEmpty(feedback.getStatus())) {
            holder.status.setBackgroundResource(R.drawable.close_issue_selector);
            String text = Sydalio.getString(R.string.geo_report_status_closed, "");
            Sydalio.setText(holder.status, text);
        } else if (feedback.isOwnerCreated() && feedback.getStatus().equals("sub")) {
            holder.status.setBackgroundResource(R.drawable.submited_issue_selector);
            String text = Sydalio.getString(R.string.geo_report_status_submitted, "");
            Sydalio.setText(holder.status, text);
        } else if (feedback.getStatus().equals("open")) {
            holder.status.setBackgroundResource(R.drawable.open_issue_selector);
            String text = Sydalio.getString(R.string.geo_report_status_opened, "");
            Sydalio.setText(holder.status, text);
        } else {
            holder.status.setBackgroundResource(R.drawable.close_issue_selector);
            String text = Sydalio.getString(R.string.geo_report_status_closed, "");
            Sydalio.setText(holder.status, text);
        }
    }

    /**
     * If the creation time cannot be parsed, the error is logged and the raw string is shown
     * unchanged.
     */
    private void handleDate(ViewHolder holder, ServiceList feedback) {
        String buildDate;
        try {
            Date origDate = originalFormat.parse(feedback.getCreateTime());
            buildDate = targetFormat.format(origDate);
        } catch (ParseException e) {
            Timber.e(e.getMessage(), e);
            buildDate = feedback.getCreateTime();
        }
        Sydalio.setText(holder.date, buildDate);
    }

    @Override
    public int getItemCount() {
        return feedbackList.size();
    }

    public interface OnItemClickListener {
        void OnItemClick(ServiceList feedback);
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Reset on every bind, so a recycled holder reports the entry now on screen rather than
         * the one it showed before.
         */
        ServiceList feedback;
        TextView    title;
        View        imageContainer;
        TextView    description;
        TextView    status;
        TextView    date;
        TextView    imageCounter;
        View        starRate;

        public ViewHolder(View itemView) {
            super(itemView);
            // The whole row is the click target.
            itemView.setOnClickListener(this);
            title = itemView.findViewById(android.support.v4.R.id.title);
            imageContainer = itemView.findViewById(R.id.imageContainer);
            description = itemView.findViewById(pro.theboard.hyvinka.R.id.description);
            status = itemView.findViewById(R.id.status);
            date = itemView.findViewById(R.id.date);
            imageCounter = itemView.findViewById(R.id.imageCount);
            starRate = itemView.findViewById(R.id.starRate);
        }

        public void setFeedback(ServiceList feedback) {
            this.feedback = feedback;
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.OnItemClick(feedback);
            }
        }
    }
}
