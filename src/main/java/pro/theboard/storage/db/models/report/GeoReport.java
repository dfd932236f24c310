/*
 * A Realm row that mirrors a ServiceList's server fields and adds two local flags. Media links are
 * kept as a list of GeoReportService rows. Realm persists the fields themselves, so renaming,
 * adding or retyping one changes the schema and needs a migration. For a managed row, setters only
 * work inside a write transaction.
 */
package pro.theboard.storage.db.models.report;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm entity of a geo report, keyed by its service request id. Queries name the fields, so the
 * field names matter: "favourite" marks a favourite and "stored" a report the user created on this
 * device (read and written as ownerCreated).
 */
public class GeoReport extends RealmObject {

    /**
     * Realm keeps id unique among GeoReport rows, so a second row with an id already stored is
     * rejected by a plain insert.
     */
    @PrimaryKey
    private String id;
    private String status;
    private String statusNotes;
    private String serviceName;
    private String serviceCode;
    private String description;
    /**
     * Kept as text, just as the server sends it, so any ordering on these fields is textual.
     */
    private String createTime;
    private String updateTime;
    private String address;
    /**
     * An unset coordinate is 0, the same value ServiceList.getLocation reads as unknown.
     */
    private double latitude;
    private double longitude;
    private boolean favourite;
    /**
     * The accessors call this ownerCreated, while queries have to use the field name "stored".
     */
    private boolean stored;
    /**
     * Each element holds one media link in its name; for a managed row this is a live Realm list.
     */
    private RealmList<GeoReportService> metadata;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusNotes() {
        return statusNotes;
    }

    public void setStatusNotes(String statusNotes) {
        this.statusNotes = statusNotes;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    /**
     * Returns the stored field under the ownerCreated name, to match ServiceList.
     */
    public boolean isOwnerCreated() {
        return stored;
    }

    public void setOwnerCreated(boolean ownerCreated) {
        this.stored = ownerCreated;
    }

    public RealmList<GeoReportService> getMetadata() {
        return metadata;
    }

    public void setMetadata(RealmList<GeoReportService> metadata) {
        this.metadata = metadata;
    }
}
