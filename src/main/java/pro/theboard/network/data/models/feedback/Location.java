package pro.theboard.network.data.models.feedback;

import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * Place of a feedback report: coordinates and address text. Coordinates are boxed, so a location
 * that has only an address reports null for lat, lon and latLng. The postal code is filled from a
 * geocoded Address and is never sent to or read from the server.
 */
public class Location implements Parcelable {

    /**
     * The platform uses this to rebuild a Location from a Parcel.
     */
    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    private Double lat;
    private Double lon;
    private String address;
    /**
     * transient keeps the postal code out of JSON, but a Parcel still carries it.
     */
    private transient String zipCode;

    public Location() {
    }

    /**
     * Takes the coordinates, the first address line and the postal code of a geocoded address.
     */
    public Location(Address address) {
        // Each coordinate is taken only when the Address has one, so a missing coordinate stays
        // null rather than 0.
        if (address.hasLatitude()) {
            lat = address.getLatitude();
        }
        if (address.hasLongitude()) {
            lon = address.getLongitude();
        }
        // getMaxAddressLineIndex is -1 when the Address has no lines, and then the address text
        // stays null.
        if (address.getMaxAddressLineIndex() >= 0) {
            this.address = address.getAddressLine(0);
        }
        zipCode = address.getPostalCode();
    }

    protected Location(Parcel in) {
        // readValue and writeValue keep a null coordinate null, which readDouble could not do.
        lat = (Double) in.readValue(Double.class.getClassLoader());
        lon = (Double) in.readValue(Double.class.getClassLoader());
        address = in.readString();
        zipCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must follow the read order of Location(Parcel)
        dest.writeValue(lat);
        dest.writeValue(lon);
        dest.writeString(address);
        dest.writeString(zipCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * The coordinates as a map position, or null while either coordinate is unknown.
     */
    public LatLng getLatLng() {
        if (lat == null || lon == null) {
            return null;
        }
        return new LatLng(lat, lon);
    }

    /**
     * Sets both coordinates from a map position; null clears them.
     */
    public void setLatLng(LatLng latLng) {
        if (latLng == null) {
            lat = null;
            lon = null;
        } else {
            lat = latLng.latitude;
            lon = latLng.longitude;
        }
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }
}
