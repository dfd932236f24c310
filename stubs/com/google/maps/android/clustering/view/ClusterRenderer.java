/*
 * Stand-in for the Maps utility library's ClusterRenderer (not served here): draws the groups a
 * ClusterManager made and reports clicks on what it drew.
 */
package com.google.maps.android.clustering.view;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Set;

public interface ClusterRenderer<T extends ClusterItem> {

    /** Replaces what is drawn with these groups. */
    void onClustersChanged(Set<? extends Cluster<T>> clusters);

    void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener);

    void setOnClusterItemClickListener(ClusterManager.OnClusterItemClickListener<T> listener);

    /** The renderer became the manager's renderer. */
    void onAdd();

    /** The renderer was replaced: it takes its markers off the map. */
    void onRemove();
}
