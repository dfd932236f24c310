/*
 * Stand-in for the Maps utility library's DefaultClusterRenderer (not served here): on each
 * change it takes its old markers off the map and adds one marker per group that
 * shouldRenderAsCluster accepts (a round badge with the count, coloured by getColor) and one per
 * item of the other groups, into the manager's cluster / item marker collections. Subclasses
 * adjust the options before and the markers after each is added. Clicks on those markers go to
 * the cluster / item click listeners.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {

    private static final int MIN_CLUSTER_SIZE = 4;
    private static final int BADGE_SIZE_DP = 40;
    private static final int BADGE_TEXT_DP = 14;

    private final Context context;
    private final ClusterManager<T> manager;
    private final Map<Marker, T> itemOfMarker = new HashMap<>();
    private final Map<Marker, Cluster<T>> clusterOfMarker = new HashMap<>();
    private ClusterManager.OnClusterClickListener<T> clusterClickListener;
    private ClusterManager.OnClusterItemClickListener<T> itemClickListener;

    /**
     * The map argument is ignored here; the library's renderer uses it.
     */
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.context = context;
        this.manager = clusterManager;
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        // All markers are rebuilt at once on the calling thread here; the library reuses markers
        // and animates.
        removeMarkers();
        MarkerManager.Collection clusterMarkers = manager.getClusterMarkerCollection();
        MarkerManager.Collection itemMarkers = manager.getMarkerCollection();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                Marker marker = clusterMarkers.addMarker(options);
                clusterOfMarker.put(marker, cluster);
                onClusterRendered(cluster, marker);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    Marker marker = itemMarkers.addMarker(options);
                    itemOfMarker.put(marker, item);
                    onClusterItemRendered(item, marker);
                }
            }
        }
    }

    @Override
    public void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    @Override
    public void setOnClusterItemClickListener(ClusterManager.OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    @Override
    public void onAdd() {
        manager.getMarkerCollection().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                T item = itemOfMarker.get(marker);
                return item != null && itemClickListener != null
                        && itemClickListener.onClusterItemClick(item);
            }
        });
        manager.getClusterMarkerCollection().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Cluster<T> cluster = clusterOfMarker.get(marker);
                return cluster != null && clusterClickListener != null
                        && clusterClickListener.onClusterClick(cluster);
            }
        });
    }

    @Override
    public void onRemove() {
        manager.getMarkerCollection().setOnMarkerClickListener(null);
        manager.getClusterMarkerCollection().setOnMarkerClickListener(null);
        removeMarkers();
    }

    /** Groups of at least four items are drawn as one badge; smaller ones item by item. */
    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    /** Called before an item's marker is added; the default keeps the default pin. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /** Called before a group's marker is added; the default draws the count badge. */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        // The exact count is drawn here; the library labels larger groups by bucket, such as 10+.
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(drawBadge(cluster.getSize())));
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    protected void onClusterRendered(Cluster<T> cluster, Marker marker) {
    }

    /** Badge colour by group size: blue for small groups, turning to red for large ones. */
    protected int getColor(int clusterSize) {
        float share = Math.min(clusterSize, 300) / 300f;
        float hue = (1f - share) * (1f - share) * 220f;
        // Saturation 0.75 and value 0.9 here; the library uses 1 and 0.6.
        return Color.HSVToColor(new float[]{hue, 0.75f, 0.9f});
    }

    private void removeMarkers() {
        for (Marker marker : itemOfMarker.keySet()) {
            manager.getMarkerCollection().remove(marker);
        }
        for (Marker marker : clusterOfMarker.keySet()) {
            manager.getClusterMarkerCollection().remove(marker);
        }
        itemOfMarker.clear();
        clusterOfMarker.clear();
    }

    private Bitmap drawBadge(int count) {
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        float density = resources.getDisplayMetrics().density;
        int size = Math.max(1, Math.round(BADGE_SIZE_DP * density));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getColor(count));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(BADGE_TEXT_DP * density);
        paint.setTextAlign(Paint.Align.CENTER);
        float baseline = size / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(String.valueOf(count), size / 2f, baseline, paint);
        return bitmap;
    }
}
