package pro.theboard.network.data.repositories

import android.os.Bundle

import pro.theboard.network.data.models.retrofit.StatusResponse

import rx.Observable

/**
 * Kept for existing callers; new authentication goes through BoardAuthentificationRepository.
 */
@Deprecated(message = "BoardAuthentificationRepository is active now ")
interface AuthRepository {

    /**
     * Method to send access token request
     */
    fun sendToken(bndl: Bundle?) : Observable<StatusResponse>

    /**
     * Method to sign out
     */
    fun signOut(bndl: Bundle?): Observable<StatusResponse>
}
