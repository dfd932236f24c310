/*
 * Stand-in for Google Maps' CameraUpdateFactory (not served here): camera moves to a point at a
 * zoom, or to the zoom and centre that fit a LatLngBounds inside the map less a padding.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        if (latLng == null) {
            throw new NullPointerException("latLng must not be null");
        }
        return new CameraUpdate((current, widthDp, heightDp, density) ->
                new CameraPosition(latLng, zoom, current.tilt, current.bearing));
    }

    /** padding is in pixels, kept free on every side of the bounds. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        if (bounds == null) {
            throw new NullPointerException("bounds must not be null");
        }
        return new CameraUpdate((current, widthDp, heightDp, density) -> {
            double paddingDp = padding / density;
            double availableWidth = Math.max(1.0, widthDp - 2 * paddingDp);
            double availableHeight = Math.max(1.0, heightDp - 2 * paddingDp);

            double west = Mercator.x(bounds.southwest.longitude);
            double east = Mercator.x(bounds.northeast.longitude);
            if (east < west) {
                east += 1.0;
            }
            double north = Mercator.y(bounds.northeast.latitude);
            double south = Mercator.y(bounds.southwest.latitude);

            double zoom = Math.min(
                    Mercator.zoomForSpan(east - west, availableWidth),
                    Mercator.zoomForSpan(south - north, availableHeight));
            LatLng centre = new LatLng(
                    Mercator.latitude((north + south) / 2.0),
                    Mercator.longitude((west + east) / 2.0));
            return new CameraPosition(centre, (float) zoom, current.tilt, current.bearing);
        });
    }
}
