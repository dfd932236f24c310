/*
 * Stand-in for Play services' LocationServices (not served here): the location API handle for a
 * GoogleApiClient, the device settings check and the fused location client, all answered from
 * Android's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final SettingsApi SettingsApi = new DeviceSettingsApi();

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        if (context == null) {
            throw new NullPointerException("Context must not be null");
        }
        return new FusedLocationProviderClient(context);
    }
}
