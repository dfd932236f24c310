/*
 * A load-data view that is also told the id of a submitted report.
 */
package pro.theboard.network.presenters.views

interface GeoReportSubmitView : BaseLoadDataView {
    fun onReportSubmit(reportId: String)
}
