/*
 * Stand-in for the Maps utility library's GridBasedAlgorithm (not served here): items are kept as
 * a set (an equal item is held once, in the order added) and grouped by cells of a 100 dp grid at
 * the whole zoom level; each group sits at the mean of its items' positions. Items without a
 * position are kept but not placed.
 */
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GridBasedAlgorithm<T extends ClusterItem> implements Algorithm<T> {

    private static final double GRID_SIZE_DP = 100.0;
    private static final double TILE_DP = 256.0;

    private final Set<T> items = new LinkedHashSet<>();

    @Override
    public void addItem(T item) {
        items.add(item);
    }

    @Override
    public void addItems(Collection<T> newItems) {
        items.addAll(newItems);
    }

    @Override
    public void removeItem(T item) {
        items.remove(item);
    }

    @Override
    public void clearItems() {
        items.clear();
    }

    /** A copy, so callers may change the items while walking it. */
    @Override
    public Collection<T> getItems() {
        return new ArrayList<>(items);
    }

    @Override
    public Set<? extends Cluster<T>> getClusters(float zoom) {
        double cellsAcross = TILE_DP * Math.pow(2, Math.floor(zoom)) / GRID_SIZE_DP;
        Map<Long, List<T>> cells = new LinkedHashMap<>();
        for (T item : items) {
            LatLng position = item.getPosition();
            if (position == null) {
                continue;
            }
            long column = (long) Math.floor(worldX(position.longitude) * cellsAcross);
            long row = (long) Math.floor(worldY(position.latitude) * cellsAcross);
            Long key = (column << 32) | (row & 0xffffffffL);
            List<T> cell = cells.get(key);
            if (cell == null) {
                cell = new ArrayList<>();
                cells.put(key, cell);
            }
            cell.add(item);
        }

        Set<StaticCluster<T>> clusters = new LinkedHashSet<>();
        for (List<T> cell : cells.values()) {
            double latitude = 0;
            double longitude = 0;
            for (T item : cell) {
                latitude += item.getPosition().latitude;
                longitude += item.getPosition().longitude;
            }
            // Placed at the mean of its items here; the library's GridBasedAlgorithm puts each
            // cluster at the centre of its grid cell.
            StaticCluster<T> cluster =
                    new StaticCluster<>(new LatLng(latitude / cell.size(), longitude / cell.size()));
            for (T item : cell) {
                cluster.add(item);
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    private static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
