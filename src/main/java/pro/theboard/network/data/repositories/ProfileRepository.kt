/*
 * Declares the deprecated profile contract: get, update and interest calls, each taking an
 * optional Bundle and returning an untyped Observable.
 */
package pro.theboard.network.data.repositories

import android.os.Bundle

import rx.Observable

@Deprecated(message = "BoardProfileRepository now is actual")
interface ProfileRepository {

    fun getProfile(bndl: Bundle?) : Observable<*>
    fun updateProfile(bndl: Bundle?) : Observable<*>
    fun getInterests(bndl: Bundle?): Observable<*>
}
