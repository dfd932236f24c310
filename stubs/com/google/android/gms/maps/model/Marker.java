/*
 * Stand-in for Google Maps' Marker (not served here): a pin that the stand-in map holds, with its
 * position and icon, until it is removed.
 */
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {

    private final LatLng position;
    private final Consumer<Marker> onRemove;
    private BitmapDescriptor icon;
    private boolean removed;

    /**
     * Made by the stand-in GoogleMap.addMarker; onRemove takes the marker off that map.
     */
    public Marker(MarkerOptions options, Consumer<Marker> onRemove) {
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.onRemove = onRemove;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** The icon the marker shows now; null for the default pin (stand-in accessor). */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            onRemove.accept(this);
        }
    }
}
