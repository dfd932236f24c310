/*
 * Stand-in for Play services' LocationSettingsStatusCodes (not served here): the answers of the
 * location settings check.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes {

    /** The device settings satisfy the request. */
    public static final int SUCCESS = CommonStatusCodes.SUCCESS;
    /** A setting is off but the user can switch it on; the status carries the settings screen. */
    public static final int RESOLUTION_REQUIRED = CommonStatusCodes.RESOLUTION_REQUIRED;
    /** The device cannot satisfy the request (it lacks the location provider needed). */
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
