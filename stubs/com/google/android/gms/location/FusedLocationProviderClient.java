/*
 * Stand-in for Play services' FusedLocationProviderClient (not served here): the last location is
 * the newest last-known fix among Android's LocationManager providers (null when there is none or
 * when location is switched off on the device), as an already-completed Task whose listeners run
 * on the main looper.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /** Fails with a SecurityException when the app holds no location permission. */
    public Task<Location> getLastLocation() {
        LocationManager manager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null || !manager.isLocationEnabled()) {
            return Tasks.forResult(null);
        }
        try {
            Location newest = null;
            for (String provider : manager.getAllProviders()) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (newest == null
                        || fix.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos()
                        || (fix.getElapsedRealtimeNanos() == newest.getElapsedRealtimeNanos()
                        && fix.getTime() > newest.getTime()))) {
                    newest = fix;
                }
            }
            return Tasks.forResult(newest);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }
}
