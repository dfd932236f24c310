/*
 * Builds the account sync, sign-out and token-sending requests on the Rx AuthenticationService,
 * passing the AUTHORIZATION_TAG inherited from BaseDataStore to each call.
 */
package pro.theboard.network.data.store

import android.os.Bundle

import pro.theboard.common.fragments.settings.SyncModelView
import pro.theboard.network.data.api.AuthenticationService
import pro.theboard.network.data.models.retrofit.StatusResponse

import rx.Observable

class AuthCloudDataStore(val restApi: AuthenticationService) : BaseDataStore(), AuthDataStore {
    override fun syncAccount(): Observable<SyncModelView.SyncAccountResponse> {
        return restApi.syncAccount(AUTHORIZATION_TAG)
    }

    override fun signOut(bundle: Bundle?): Observable<StatusResponse> {
        return restApi.signOut("application/x-www-form-urlencoded", 0, AUTHORIZATION_TAG)
    }

    override fun sendToken(bundle: Bundle?): Observable<StatusResponse> {
        // A null bundle makes hash null, while a bundle without this key gives an empty string.
        val hash = bundle?.getString("pro.theboard.hyvinka_hash", "")
        return restApi.sendToken("application/x-www-form-urlencoded", 0, AUTHORIZATION_TAG, hash, 1)
    }
}
