/*
 * Implements the deprecated AuthRepository by forwarding token sending and sign-out to the V2 auth
 * data store. Each call builds a new DataStoreFactory and store, and nothing is kept between
 * calls.
 */
package pro.theboard.network.data.repositories

import android.os.Bundle

import pro.theboard.network.data.models.retrofit.StatusResponse
import pro.theboard.network.data.store.DataStoreFactory

import rx.Observable

class AuthDataRepository : AuthRepository {
    override fun sendToken(bndl: Bundle?): Observable<StatusResponse> {
        return DataStoreFactory().createAuthDataStoreV2().sendToken(bndl)
    }

    override fun signOut(bndl: Bundle?): Observable<StatusResponse> {
        return DataStoreFactory().createAuthDataStoreV2().signOut(bndl)
    }

}
