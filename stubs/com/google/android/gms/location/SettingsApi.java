/*
 * Stand-in for Play services' SettingsApi (not served here): checks the device's location
 * settings against location requests (see LocationServices.SettingsApi).
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface SettingsApi {
    PendingResult<LocationSettingsResult> checkLocationSettings(
            GoogleApiClient client, LocationSettingsRequest locationSettingsRequest);
}
