/*
 * Stand-in for Google Maps (not served here): Web Mercator arithmetic shared by the stand-in map,
 * its camera updates and its projection. World coordinates run from 0 to 1 west to east and north
 * to south; at zoom z the world is 256 * 2^z dp wide.
 */
package com.google.android.gms.maps;

final class Mercator {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private static final double TILE_DP = 256.0;

    private Mercator() {
    }

    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        double clamped = Math.max(0.0, Math.min(1.0, y));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * clamped))));
    }

    static double worldSizeDp(double zoom) {
        return TILE_DP * Math.pow(2, zoom);
    }

    /** The zoom at which a span of the world (0..1) fills the given dp length. */
    static double zoomForSpan(double span, double lengthDp) {
        if (span <= 0) {
            return MAX_ZOOM;
        }
        return Math.log(lengthDp / (span * TILE_DP)) / Math.log(2);
    }
}
