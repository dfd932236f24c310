/*
 * Holds one Open311 service request that Gson fills from the server's field names and that Android
 * passes between components as a Parcel. The Parcel constructor and writeToParcel must stay in
 * step field by field. Metadata travels as a flag byte and then only its media url list. The two
 * transient marks are skipped by Gson but still travel in the parcel. equals and hashCode rest on
 * id alone. getCreateTimeLong and getLocation derive values on each call from the stored strings
 * and coordinates, and keep no cache.
 */
package pro.theboard.network.data.models.feedback.geo_reports;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import pro.theboard.network.data.models.feedback.Location;

/**
 * One Open311 service request (a geo report) with the standard Open311 field names. favourite and
 * ownerCreated are local marks kept in the device store; they are never read from the server.
 * Two reports are equal when their service request ids are equal.
 */
public class ServiceList implements Parcelable {

    /**
     * Android looks this field up by name to rebuild a ServiceList from a parcel, so it has to
     * stay public, static and named CREATOR.
     */
    public static final Creator<ServiceList> CREATOR = new Creator<ServiceList>() {
        @Override
        public ServiceList createFromParcel(Parcel in) {
            return new ServiceList(in);
        }

        @Override
        public ServiceList[] newArray(int size) {
            return new ServiceList[size];
        }
    };

    /**
     * Open311 date times start with this pattern; a trailing zone offset is not read.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * isOpen matches this exactly and case-sensitively, so "Open" or "closed" both count as not
     * open.
     */
    private static final String STATUS_OPEN = "open";

    /**
     * The only key of equals and hashCode; it may be null when the JSON lacks it.
     */
    @SerializedName("service_request_id")
    private String id;
    @SerializedName("status")
    private String status;
    @SerializedName("status_notes")
    private String statusNotes;
    @SerializedName("service_name")
    private String serviceName;
    @SerializedName("service_code")
    private String serviceCode;
    @SerializedName("description")
    private String description;
    /**
     * Kept as the server's text; getCreateTimeLong parses it only when asked.
     */
    @SerializedName("requested_datetime")
    private String createTime;
    @SerializedName("updated_datetime")
    private String updateTime;
    @SerializedName("address")
    private String address;
    /**
     * Stays 0 when the JSON has no "lat"; getLocation reads 0 as unknown.
     */
    @SerializedName("lat")
    private double latitude;
    @SerializedName("long")
    private double longitude;
    @SerializedName("media_url")
    private String media;
    /**
     * May be null; the parcel carries only its media urls, so nothing else in it survives a trip
     * through a Parcel.
     */
    @SerializedName("metadata")
    private ReportMetadata metadata;
    /**
     * transient, so Gson neither reads nor writes it, but writeToParcel keeps it.
     */
    private transient boolean favourite;
    private transient boolean ownerCreated;

    public ServiceList() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; a change to one side alone shifts every
     * later read.
     */
    protected ServiceList(Parcel in) {
        id = in.readString();
        status = in.readString();
        statusNotes = in.readString();
        serviceName = in.readString();
        serviceCode = in.readString();
        description = in.readString();
        createTime = in.readString();
        updateTime = in.readString();
        address = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        media = in.readString();
        // The metadata travels as a presence byte followed by its media url list.
        if (in.readByte() != 0) {
            metadata = new ReportMetadata();
            // createStringArrayList gives null when a null list was written, and then setMediaUrls
            // is skipped, leaving the new ReportMetadata as constructed.
            ArrayList<String> mediaUrls = in.createStringArrayList();
            if (mediaUrls != null) {
                metadata.setMediaUrls(mediaUrls);
            }
        }
        // Each flag is one byte, where any value but 0 reads as true.
        favourite = in.readByte() != 0;
        ownerCreated = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must follow the read order of ServiceList(Parcel)
        dest.writeString(id);
        dest.writeString(status);
        dest.writeString(statusNotes);
        dest.writeString(serviceName);
        dest.writeString(serviceCode);
        dest.writeString(description);
        dest.writeString(createTime);
        dest.writeString(updateTime);
        dest.writeString(address);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(media);
        // A null metadata writes only the 0 byte. Otherwise it writes 1 and then the list, which
        // may itself be null.
        if (metadata != null) {
            dest.writeByte((byte) 1);
            dest.writeStringList(metadata.getMediaUrls());
        } else {
            dest.writeByte((byte) 0);
        }
        dest.writeByte((byte) (favourite ? 1 : 0));
        dest.writeByte((byte) (ownerCreated ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // TextUtils.equals counts two null ids as equal, so two reports without ids are equal to
        // each other.
        return obj instanceof ServiceList && TextUtils.equals(id, ((ServiceList) obj).id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which matches equals treating two null ids as the same.
        return id == null ? 0 : id.hashCode();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * An Open311 request has no title of its own; it is titled by its service.
     */
    public String getTitle() {
        return serviceName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Comparing from the constant means a null status gives false rather than throwing.
     */
    public boolean isOpen() {
        return STATUS_OPEN.equals(status);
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

    /**
     * The creation time in milliseconds, or 0 when it is missing or cannot be read.
     */
    public long getCreateTimeLong() {
        // A null or empty string returns 0 before any parsing.
        if (TextUtils.isEmpty(createTime)) {
            return 0;
        }
        try {
            // A new format on each call means no instance is shared between threads. No time zone
            // is set, so the text is read in the device's default zone. SimpleDateFormat is
            // lenient by default, so an hour of 25 rolls over into the next day instead of
            // failing.
            Date date = new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(createTime);
            return date.getTime();
        } catch (ParseException e) {
            return 0;
        }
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

    /**
     * The report's place built from its address and coordinates. As in the stored locations, a
     * coordinate of 0 counts as unknown, so a report without coordinates has no latLng.
     */
    public Location getLocation() {
        // A new Location on each call, so changing it does not change the report.
        Location location = new Location();
        location.setAddress(address);
        // Only an exact 0 is skipped (-0.0 compares equal to it too); the Location then keeps
        // whatever it holds for an unset coordinate.
        if (latitude != 0) {
            location.setLat(latitude);
        }
        if (longitude != 0) {
            location.setLon(longitude);
        }
        return location;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public ReportMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(ReportMetadata metadata) {
        this.metadata = metadata;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public boolean isOwnerCreated() {
        return ownerCreated;
    }

    public void setOwnerCreated(boolean ownerCreated) {
        this.ownerCreated = ownerCreated;
    }
}
