/*
 * Stand-in for Google Maps' Projection (not served here): a snapshot of what the map shows,
 * computed from the camera target and zoom and the map's size.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final VisibleRegion visibleRegion;

    /**
     * Tilt and bearing are ignored here, unlike Google Maps, whose visible region follows them.
     */
    Projection(CameraPosition camera, double widthDp, double heightDp) {
        double world = Mercator.worldSizeDp(camera.zoom);
        double centreX = Mercator.x(camera.target.longitude);
        double centreY = Mercator.y(camera.target.latitude);
        double halfWidth = widthDp / 2.0 / world;
        double halfHeight = heightDp / 2.0 / world;

        double west = Math.max(-180.0, Mercator.longitude(centreX - halfWidth));
        double east = Math.min(180.0 - 1e-9, Mercator.longitude(centreX + halfWidth));
        double north = Mercator.latitude(centreY - halfHeight);
        double south = Mercator.latitude(centreY + halfHeight);

        LatLng nearLeft = new LatLng(south, west);
        LatLng nearRight = new LatLng(south, east);
        LatLng farLeft = new LatLng(north, west);
        LatLng farRight = new LatLng(north, east);
        visibleRegion = new VisibleRegion(nearLeft, nearRight, farLeft, farRight,
                new LatLngBounds(nearLeft, farRight));
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
