/*
 * Stand-in for the Maps utility library's MarkerManager (not served here): splits one map's
 * markers into named groups (collections), each with its own marker-click listener; the manager
 * is the map's marker-click listener and hands each click to the group that owns the marker.
 */
package com.google.maps.android;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MarkerManager implements GoogleMap.OnMarkerClickListener {

    private final GoogleMap map;
    private final Map<Marker, Collection> owners = new HashMap<>();

    public MarkerManager(GoogleMap map) {
        this.map = map;
    }

    public Collection newCollection() {
        return new Collection();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Collection owner = owners.get(marker);
        return owner != null && owner.clickListener != null
                && owner.clickListener.onMarkerClick(marker);
    }

    /** A group of markers on the manager's map. */
    public class Collection {
        private final Set<Marker> markers = new LinkedHashSet<>();
        private GoogleMap.OnMarkerClickListener clickListener;

        public Marker addMarker(MarkerOptions options) {
            Marker marker = map.addMarker(options);
            markers.add(marker);
            owners.put(marker, this);
            return marker;
        }

        /** Takes the marker off the map; false when it is not in this collection. */
        public boolean remove(Marker marker) {
            if (!markers.remove(marker)) {
                return false;
            }
            owners.remove(marker);
            marker.remove();
            return true;
        }

        public void clear() {
            for (Marker marker : new ArrayList<>(markers)) {
                remove(marker);
            }
        }

        public java.util.Collection<Marker> getMarkers() {
            return Collections.unmodifiableCollection(markers);
        }

        public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
            clickListener = listener;
        }
    }
}
