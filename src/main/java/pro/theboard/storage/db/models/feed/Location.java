/*
 * Stores a feedback location as a Realm object: latitude, longitude and an optional address.
 */
package pro.theboard.storage.db.models.feed;

import io.realm.RealmObject;

public class Location extends RealmObject {

    private double lat;
    private double lon;
    private String address;


    // A stored zero is reported as an unset coordinate.
    public Double getLat() {
        if(lat==0){
            return null;
        }
        return lat;
    }

    /**
     * The Double argument is unboxed into a primitive field, so it must not be null.
     */
    public void setLat(Double lat) {
        this.lat = lat;
    }

    /**
     * Same rule as getLat: after setLon(0.0), getLon returns null because lon holds 0.
     */
    public Double getLon() {
        if(lon==0){
            return null;
        }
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
}
