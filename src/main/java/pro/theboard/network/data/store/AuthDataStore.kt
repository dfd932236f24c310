/*
 * Declares the Rx-based authentication store, in which each call returns an Observable of the
 * server response instead of posting to LiveData.
 */
package pro.theboard.network.data.store

import android.os.Bundle

import pro.theboard.common.fragments.settings.SyncModelView
import pro.theboard.network.data.models.retrofit.StatusResponse

import rx.Observable

interface AuthDataStore {
    fun syncAccount(): Observable<SyncModelView.SyncAccountResponse>
    fun signOut(bundle: Bundle?): Observable<StatusResponse>
    fun sendToken(bundle: Bundle?): Observable<StatusResponse>
}
