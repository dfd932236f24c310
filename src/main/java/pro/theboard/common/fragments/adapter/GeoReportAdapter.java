/*
 * Lists geo reports in a RecyclerView, each row showing title, description, a reformatted creation
 * time, a status badge, a favourite star and an optional image pager. updateCollection replaces
 * the backing list and addCollection extends it, and both re-sort it newest first. Each ViewHolder
 * remembers the position it was last bound to. A tap on the row container or on an image reaches
 * the item listener through notifyOnItemClick. A tap on the star asks the favourite listener to
 * toggle the flag, and further star taps are ignored for two seconds. Images are shown by a
 * GeoReportImagePager in a ViewPager, and its TabLayout dots turn opaque or dimmed as the selected
 * tab changes.
 */
package pro.theboard.common.fragments.adapter;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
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
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import pro.theboard.BoardApp;
import pro.theboard.network.data.models.feedback.geo_reports.ServiceList;
import pro.theboard.utils.GraphicUtil;
import pro.theboard.utils.LocaleUtil;

import timber.log.Timber;

public class GeoReportAdapter extends RuntimeDataFeedAdapter<GeoReportAdapter.ViewHolder> {
    /**
     * Alpha values passed to GraphicUtil.setOpacityToDrawable: the first for the dot of the
     * selected tab, the second for every other dot.
     */
    private static final int SELECTED_OPACITY = 255;
    private static final int UNSELECTED_OPACITY = 120;
    /**
     * Parses the incoming creation time. targetFormat then re-renders it as abbreviated month,
     * two-digit day, year, the localized at-label and 24-hour time.
     */
    private final SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", LocaleUtil.getLocaleCurrent());
    private final SimpleDateFormat targetFormat;
    private List<ServiceList> serviceLists;
    private OnItemClickListener clickListener;
    private OnFavouriteClickListener favClickListener;
    /**
     * Cleared by a star tap and set back two seconds later; while it is false, star taps are
     * dropped.
     */
    private boolean isClickPermitted = true;

    public GeoReportAdapter() {
        String dateSuffix = Sydalio.getString(R.string.at_date_label, "");
        // The at-label is wrapped in single quotes so SimpleDateFormat prints it as literal text
        // and does not read its letters as pattern fields.
        targetFormat = new SimpleDateFormat("MMM dd, yyyy '" + dateSuffix + "' HH:mm", LocaleUtil.getLocaleCurrent());
        serviceLists = new LinkedList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_geo_report, null);
        return new ViewHolder(root);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int itemReportPosition) {
        ServiceList serviceList = serviceLists.get(itemReportPosition);
        // Stored so the holder's click handlers know which report they stand for after binding.
        holder.itemReportPosition = itemReportPosition;

        Sydalio.setText(holder.title, serviceList.getTitle());
        Sydalio.setText(holder.description, serviceList.getDescription());

        handleDate(holder, serviceList);
        handleStatus(holder, serviceList);
        handleFavouriteIcon(holder, serviceList);
        handleImageSources(holder, serviceList);
    }

    private void handleDate(ViewHolder holder, ServiceList serviceList) {
        String parsedDate = parseDate(serviceList);
        Sydalio.setText(holder.date, parsedDate);
    }

    private void handleStatus(ViewHolder holder, ServiceList serviceList) {
        // An empty status reads as closed. "sub" shows as submitted only on reports the owner
        // created; other "sub" reports and any unknown value also fall to closed. Every branch
        // resets both background and text, so a recycled holder never keeps a previous badge.
        if (TextUtils.isEmpty(serviceList.getStatus())) {
            holder.status.setBackgroundResource(R.drawable.close_issue_selector);
            Sydalio.setText(holder.status, Sydalio.getString(R.string.geo_report_status_closed, ""));
        } else {
            if (serviceList.isOwnerCreated() && serviceList.getStatus().equals("sub")) {
                holder.status.setBackgroundResource(R.drawable.submited_issue_selector);
                Sydalio.setText(holder.status, Sydalio.getString(R.string.geo_report_status_submitted, ""));
            } else if (serviceList.getStatus().equals("open")) {
                holder.status.setBackgroundResource(R.drawable.open_issue_selector);
                Sydalio.setText(holder.status, Sydalio.getString(R.string.geo_report_status_opened, ""));
            } else {
                holder.status.setBackgroundResource(R.drawable.close_issue_selector);
                Sydalio.setText(holder.status, Sydalio.getString(R.string.geo_report_status_closed, ""));
            }
        }
    }

    private void handleFavouriteIcon(ViewHolder holder, ServiceList serviceList) {
        if (serviceList.isFavourite()) {
            holder.starRate.setVisibility(View.VISIBLE);
        } else {
            holder.starRate.setVisibility(View.GONE);
        }
    }

    private void handleImageSources(ViewHolder holder, ServiceList serviceList) {
        // When there is at least one media URL, the container gets the fixed image height and a
        // new pager. Otherwise it collapses to height 0 and the pager's adapter is removed, so a
        // recycled row drops the images of its previous report.
        if (serviceList.getMetadata() != null && serviceList.getMetadata().getMediaUrls() != null &&
                serviceList.getMetadata().getMediaUrls().size() != 0) {

            holder.imagesContainer.getLayoutParams().height = (int) BoardApp.Companion.getContext().getResources().getDimension(R.dimen.feedback_image_height);
            holder.initializeRecycleView(serviceList.getMetadata().getMediaUrls());
        } else {
            holder.imagesContainer.getLayoutParams().height = 0;
            ViewPager photoList = holder.imagesContainer.findViewById(pro.theboard.hyvinka.R.id.photoList);
            photoList.setAdapter(null);
        }
    }

    private String parseDate(ServiceList serviceList) {
        // An empty creation time yields an empty string. A value that doesn't match the input
        // pattern is logged and shown unchanged.
        if (TextUtils.isEmpty(serviceList.getCreateTime())) {
            return "";
        }

        Date date;
        String formattedDate;
        try {
            date = originalFormat.parse(serviceList.getCreateTime());
            formattedDate = targetFormat.format(date);
        } catch (ParseException exception) {
            Timber.e(exception.getMessage(), exception);
            formattedDate = serviceList.getCreateTime();
        }

        return formattedDate;
    }

    @Override
    public int getItemCount() {
        return serviceLists.size();
    }

    public void updateCollection(List<ServiceList> grids) {
        this.serviceLists.clear();
        this.serviceLists.addAll(grids);
        sortByDate();
        this.notifyDataSetChanged();
    }

    public void clearCollection() {
        this.serviceLists.clear();
        this.notifyDataSetChanged();
    }

    public void addCollection(List<ServiceList> grids) {
        // Skips null batches, empty batches, and batches whose items all already appear (compared
        // with equals). If even one incoming item is absent, the whole batch is appended, so the
        // rest of it may repeat existing entries.
        if (serviceLists != null && grids != null && !serviceLists.containsAll(grids)) {
            this.serviceLists.addAll(grids);
            sortByDate();
            this.notifyDataSetChanged();
        }
    }

    public void setItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setItemFavouriteClickListener(OnFavouriteClickListener favClickListener) {
        this.favClickListener = favClickListener;
    }

    @Override
    protected boolean isClickListenerPresent() {
        return this.clickListener != null;
    }

    private boolean isFavouriteClickListenerPresent() {
        return this.favClickListener != null;
    }

    private void performstarRateClick(int itemReportPosition) {
        // Needs a favourite listener and no star tap in the last two seconds. The Handler is bound
        // to the thread that handled the tap, so the flag is restored on that thread after 2000
        // ms.
        if (!isFavouriteClickListenerPresent() || !isClickPermitted) return;

        isClickPermitted = false;
        updateServiceReport(itemReportPosition);

        final Handler handler = new Handler();
        handler.postDelayed(() -> isClickPermitted = true, 2000);
    }

    private void updateServiceReport(int itemReportPosition) {
        // Passes the report id and the opposite of its current favourite flag. The local item
        // isn't changed here, so the row keeps its flag until the collection is replaced.
        ServiceList serviceList = serviceLists.get(itemReportPosition);
        favClickListener.onFavouriteClick(serviceList.getId(), !serviceList.isFavourite());
        notifyDataSetChanged();
    }

    @Override
    protected void notifyOnItemClick(int itemReportPosition) {
        ServiceList serviceList = serviceLists.get(itemReportPosition);
        clickListener.onItemClick(serviceList);
    }

    private void sortByDate() {
        // Newest first by createTimeLong. Equal times compare as 0.
        Collections.sort(serviceLists, (o1, o2) -> Long.compare(o2.getCreateTimeLong(), o1.getCreateTimeLong()));
    }

    public interface OnItemClickListener {
        void onItemClick(ServiceList serviceList);
    }

    public interface OnFavouriteClickListener {
        void onFavouriteClick(String issueId, boolean active);
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        TextView date;
        TextView description;
        TextView status;
        View starRate;
        View imagesContainer;
        int itemReportPosition;

        ViewHolder(View itemView) {
            super(itemView);
            // The row container and the star share this holder as their click listener, and
            // onClick tells them apart by view id.
            itemView.findViewById(R.id.container).setOnClickListener(this);
            title = itemView.findViewById(android.support.v4.R.id.title);
            date = itemView.findViewById(R.id.date);
            description = itemView.findViewById(pro.theboard.hyvinka.R.id.description);
            status = itemView.findViewById(R.id.status);
            starRate = itemView.findViewById(R.id.starRate);
            starRate.setOnClickListener(this);
            imagesContainer = itemView.findViewById(R.id.imagesContainer);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.container:
                    performItemClick(itemReportPosition);
                    break;

                case R.id.starRate:
                    performstarRateClick(itemReportPosition);
                    break;
            }
        }

        private void initializeRecycleView(List<String> imageUrls) {
            // A new pager adapter is built on each bind that has images. Linking the tabs with
            // auto-refresh gives one dot per image.
            ViewPager photoList = configureViewPager();
            TabLayout tabLayout = configureTabLayout(imageUrls.size());

            GeoReportImagePager geoReportImagePager = new GeoReportImagePager();
            geoReportImagePager.setItemClickListener(getOnImageClickListener());
            geoReportImagePager.addCollection(imageUrls);

            photoList.setAdapter(geoReportImagePager);
            tabLayout.setupWithViewPager(photoList, true);
            configureTabs(tabLayout, imageUrls.size());
        }

        private ViewPager configureViewPager() {
            ViewPager photoList = imagesContainer.findViewById(pro.theboard.hyvinka.R.id.photoList);
            photoList.setVisibility(View.VISIBLE);
            return photoList;
        }

        private TabLayout configureTabLayout(int sizeImages) {
            TabLayout tabLayout = imagesContainer.findViewById(R.id.tabPhotoLayout);
            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.addOnTabSelectedListener(getTabSelectedListener());

            // The dot strip is hidden when there is at most one image, since there is nothing to
            // page between.
            if (sizeImages <= 1) {
                tabLayout.setVisibility(View.GONE);
            }

            return tabLayout;
        }

        private void configureTabs(TabLayout tabLayout, int sizeImages) {

            Drawable tabSelector = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, UNSELECTED_OPACITY);
            for (int i = 1; i < sizeImages; i++) {
                tabLayout.getTabAt(i).setIcon(tabSelector);
            }
        }

        private GeoReportImagePager.OnItemClickListener getOnImageClickListener() {
            // A tap on any image opens the whole report, using the position the holder was last
            // bound to, and only when an item listener is set.
            return (view, position) -> {
                if (clickListener != null) {
                    notifyOnItemClick(itemReportPosition);
                }
            };
        }

        private TabLayout.OnTabSelectedListener getTabSelectedListener() {
            // Only the selected tab's dot is fully opaque; unselecting or reselecting a tab sets
            // the dimmed dot.
            return new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    Drawable selectedTab = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, SELECTED_OPACITY);
                    tab.setIcon(selectedTab);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    Drawable unselectedTab = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, UNSELECTED_OPACITY);
                    tab.setIcon(unselectedTab);
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    Drawable reselectedTab = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, UNSELECTED_OPACITY);
                    tab.setIcon(reselectedTab);
                }
            };
        }
    }
}
