/*
 * Stand-in for Google Maps' MapView (not served here): a plain FrameLayout that owns one stand-in
 * GoogleMap and hands it out through getMapAsync on the main looper. It draws one plain light
 * colour over its area as a placeholder map (no tiles, no markers). Taps are
 * forwarded with performMarkerClick / performMapClick, and getMarkers lists what the map holds
 * (stand-in hooks for tests; a device delivers these through touch).
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean destroyed;

    // The placeholder map's ground: a light land colour, so dark text and markers on it stay readable.
    {
        setBackgroundColor(Color.rgb(0xE8, 0xE6, 0xDF));
    }

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The map is usable again after onCreate, also for a view that was destroyed before. */
    public void onCreate(Bundle savedInstanceState) {
        // The Bundle is ignored here, whereas the real MapView.onCreate restores saved map state,
        // such as the camera position, from savedInstanceState.
        destroyed = false;
    }

    /**
     * Hands the map to the callback on the main looper, after the caller's current work (as the
     * real map does once its renderer is up). Nothing is delivered once the view is destroyed.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(map);
                }
            }
        });
    }

    // The stand-in draws only its ground and runs nothing in the background, so starting, resuming,
    // pausing, stopping and memory trimming have nothing to switch on or off, and it has no state to save.

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    /** Drops the map's markers and any pending callbacks. */
    public void onDestroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        map.destroy();
    }

    /** The markers the map holds now (stand-in hook). */
    public List<Marker> getMarkers() {
        return map.markers();
    }

    /**
     * A tap on a marker of this map (stand-in hook): the map's marker-click listener is told, and
     * if it does not consume the click the camera centres on the marker. Returns false when the
     * marker is not on this map.
     */
    public boolean performMarkerClick(Marker marker) {
        return map.dispatchMarkerClick(marker);
    }

    /** A tap on the map away from markers (stand-in hook): the map-click listener is told. */
    public void performMapClick(LatLng point) {
        map.dispatchMapClick(point);
    }
}
