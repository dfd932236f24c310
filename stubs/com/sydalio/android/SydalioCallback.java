// Stand-in for the Sydalio localisation SDK (not served here): the callback told when a localisation update has finished.
package com.sydalio.android;

/**
 * Implemented by the app (its Application) to learn when {@link Sydalio#update} has finished.
 */
public interface SydalioCallback {

    /**
     * @param success true when the texts the app shows are up to date
     */
    void onLocalizeFinished(boolean success);
}
