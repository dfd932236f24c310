package pro.theboard.network.presenters.views;

import java.util.List;

import pro.theboard.network.data.models.feedback.geo_reports.ServiceList;

/**
 * Shows the Open311 reports that were loaded.
 */
public interface GeoReportView extends BaseLoadDataView {

    void onReportsReceive(List<ServiceList> list);
}
