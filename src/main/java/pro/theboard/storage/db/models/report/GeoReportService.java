package pro.theboard.storage.db.models.report;

import io.realm.RealmObject;

/**
 * One media link of a stored geo report; name holds the link.
 */
public class GeoReportService extends RealmObject {

    private String name;

    public GeoReportService() {
    }

    public GeoReportService(String mediaLink) {
        this.name = mediaLink;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
