/*
 * Stand-in for Google Maps' GoogleMap (not served here): a map that holds the markers and camera
 * it is given and reports marker clicks, map clicks and camera moves to its listeners. Camera
 * changes apply at once; the "camera idle" report (and an animation's onFinish) comes on the main
 * looper after the animation's duration. Nothing is drawn.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        /** Returns true when the click is consumed; otherwise the map centres on the marker. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();

    private CameraPosition camera =
            new CameraPosition(new LatLng(0.0, 0.0), Mercator.MIN_ZOOM, 0f, 0f);
    private float maxZoomPreference = Mercator.MAX_ZOOM;
    private boolean myLocationEnabled;

    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveListener cameraMoveListener;

    private Runnable pendingMoveEnd;
    private CancelableCallback pendingCallback;

    GoogleMap(MapView view) {
        this.view = view;
    }

    // ---- markers ----

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        Marker marker = new Marker(options, markers::remove);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker from the map. */
    public void clear() {
        markers.clear();
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (durationMs <= 0) {
            throw new IllegalArgumentException("durationMs must be positive");
        }
        changeCamera(update, durationMs, callback);
    }

    /** Caps how far the camera may zoom in (never past the map's own limit of 21). */
    public void setMaxZoomPreference(float maxZoomPreference) {
        this.maxZoomPreference = maxZoomPreference;
        if (camera.zoom > maxZoom()) {
            changeCamera(CameraUpdateFactory.newLatLngZoom(camera.target, maxZoom()), 0, null);
        }
    }

    public Projection getProjection() {
        return new Projection(camera, widthDp(), heightDp());
    }

    // ---- settings ----

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Turning the my-location layer on needs a location permission, as on a device. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && !hasLocationPermission()) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION "
                    + "or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    // ---- listeners ----

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    // ---- used by MapView ----

    List<Marker> markers() {
        return new ArrayList<>(markers);
    }

    /** A tap on a marker: the listener decides; unconsumed clicks centre the camera on it. */
    boolean dispatchMarkerClick(Marker marker) {
        if (!markers.contains(marker)) {
            return false;
        }
        boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        if (!consumed) {
            moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
        }
        return true;
    }

    void dispatchMapClick(LatLng point) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /** The view is gone: pending camera reports are dropped and the markers cleared. */
    void destroy() {
        if (pendingMoveEnd != null) {
            mainHandler.removeCallbacks(pendingMoveEnd);
            pendingMoveEnd = null;
            pendingCallback = null;
        }
        markers.clear();
    }

    // ---- internals ----

    private void changeCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        cancelPendingMove();
        CameraPosition next = update.apply(camera, widthDp(), heightDp(), density());
        float zoom = Math.max(Mercator.MIN_ZOOM, Math.min(maxZoom(), next.zoom));
        camera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
        pendingCallback = callback;
        pendingMoveEnd = new Runnable() {
            @Override
            public void run() {
                pendingMoveEnd = null;
                CancelableCallback finished = pendingCallback;
                pendingCallback = null;
                if (finished != null) {
                    finished.onFinish();
                }
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        };
        mainHandler.postDelayed(pendingMoveEnd, durationMs);
    }

    /** A new move interrupts an unfinished one: its callback hears onCancel. */
    private void cancelPendingMove() {
        if (pendingMoveEnd == null) {
            return;
        }
        mainHandler.removeCallbacks(pendingMoveEnd);
        pendingMoveEnd = null;
        CancelableCallback cancelled = pendingCallback;
        pendingCallback = null;
        if (cancelled != null) {
            cancelled.onCancel();
        }
    }

    private float maxZoom() {
        return Math.min(Mercator.MAX_ZOOM, maxZoomPreference);
    }

    private boolean hasLocationPermission() {
        Context context = view.getContext();
        int pid = Process.myPid();
        int uid = Process.myUid();
        return context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, pid, uid)
                == PackageManager.PERMISSION_GRANTED
                || context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, pid, uid)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** The view's size, or the screen's while the view has not been laid out yet. */
    private double widthDp() {
        int width = view.getWidth();
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return (width > 0 ? width : metrics.widthPixels) / (double) density();
    }

    private double heightDp() {
        int height = view.getHeight();
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return (height > 0 ? height : metrics.heightPixels) / (double) density();
    }

    private float density() {
        float density = view.getResources().getDisplayMetrics().density;
        return density > 0 ? density : 1f;
    }
}
