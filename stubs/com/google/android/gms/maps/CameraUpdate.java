/*
 * Stand-in for Google Maps' CameraUpdate (not served here): a camera move, made by
 * CameraUpdateFactory, that the stand-in map turns into a new CameraPosition for its size.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition current, double widthDp, double heightDp, float density);
    }

    private final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }

    CameraPosition apply(CameraPosition current, double widthDp, double heightDp, float density) {
        return move.apply(current, widthDp, heightDp, density);
    }
}
