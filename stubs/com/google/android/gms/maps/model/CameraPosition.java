/*
 * Stand-in for Google Maps' CameraPosition (not served here): where the camera looks (target),
 * its zoom, tilt and bearing. Parcelable so a screen can keep it in a Bundle.
 */
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class CameraPosition implements Parcelable {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    /**
     * Unlike Google Maps' CameraPosition, which rejects a tilt outside 0 to 90 degrees and brings
     * the bearing into [0, 360), this stub keeps tilt and bearing as given, so a bearing of 370
     * stays 370 rather than becoming 10.
     */
    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        if (target == null) {
            throw new NullPointerException("camera target must not be null");
        }
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom, 0f, 0f);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CameraPosition)) {
            return false;
        }
        CameraPosition that = (CameraPosition) other;
        return target.equals(that.target)
                && Float.floatToIntBits(zoom) == Float.floatToIntBits(that.zoom)
                && Float.floatToIntBits(tilt) == Float.floatToIntBits(that.tilt)
                && Float.floatToIntBits(bearing) == Float.floatToIntBits(that.bearing);
    }

    @Override
    public int hashCode() {
        int result = target.hashCode();
        result = 31 * result + Float.floatToIntBits(zoom);
        result = 31 * result + Float.floatToIntBits(tilt);
        return 31 * result + Float.floatToIntBits(bearing);
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt
                + ", bearing=" + bearing + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        target.writeToParcel(dest, flags);
        dest.writeFloat(zoom);
        dest.writeFloat(tilt);
        dest.writeFloat(bearing);
    }

    public static final Parcelable.Creator<CameraPosition> CREATOR =
            new Parcelable.Creator<CameraPosition>() {
                @Override
                public CameraPosition createFromParcel(Parcel source) {
                    LatLng target = LatLng.CREATOR.createFromParcel(source);
                    float zoom = source.readFloat();
                    float tilt = source.readFloat();
                    float bearing = source.readFloat();
                    return new CameraPosition(target, zoom, tilt, bearing);
                }

                @Override
                public CameraPosition[] newArray(int size) {
                    return new CameraPosition[size];
                }
            };
}
