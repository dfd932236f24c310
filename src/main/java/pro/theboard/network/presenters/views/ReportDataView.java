package pro.theboard.network.presenters.views;

/**
 * The support form: told when the settings were confirmed and when the report was sent.
 */
public interface ReportDataView extends BaseLoadDataView {

    void onSettingsConfirmed();

    void onReportSend(boolean isSuccessful);
}
