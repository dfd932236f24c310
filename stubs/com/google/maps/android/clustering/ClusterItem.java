/*
 * Stand-in for the Maps utility library's ClusterItem (not served here): something placed on the
 * map by a ClusterManager.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
