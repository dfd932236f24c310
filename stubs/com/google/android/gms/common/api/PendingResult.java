/*
 * Stand-in for Play services' PendingResult (not served here): a result that is handed to a
 * callback on the main looper.
 */
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
