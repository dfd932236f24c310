/*
 * Stand-in for Google Maps' MapsInitializer (not served here): the stand-in map needs no renderer
 * or Play services, so initializing always succeeds.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** Returns ConnectionResult.SUCCESS; the context must not be null. */
    public static synchronized int initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("context must not be null");
        }
        // Always SUCCESS here, whereas Google's initialize can return an error code.
        return ConnectionResult.SUCCESS;
    }
}
