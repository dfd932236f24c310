/*
 * Declares the suspending authentication operations: sign-in, sign-up, anonymous authentication,
 * password reset and sign-out. Each returns LiveData of a wrapped result that callers observe for
 * the outcome. Sign-out alone takes no Bundle, and its wrapped type is left unspecified.
 */
package pro.theboard.network.data.repositories

import android.arch.lifecycle.LiveData
import android.os.Bundle

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.auth.BoardAuthToken
import pro.theboard.network.data.models.auth.ForgotPasswordModel

interface BoardAuthentificationRepository {

    suspend fun initiateSignIn(bndl: Bundle?): LiveData<LiveDataValueWrapper<BoardAuthToken>>

    suspend fun initiateSignUp(bndl: Bundle?): LiveData<LiveDataValueWrapper<BoardAuthToken>>

    suspend fun signOut(): LiveData<LiveDataValueWrapper<*>>

    suspend fun authentificateAnonimusly(bndl: Bundle?): LiveData<LiveDataValueWrapper<BoardAuthToken>>

    suspend fun forgotPassword(bndl: Bundle?): LiveData<LiveDataValueWrapper<ForgotPasswordModel>>
}
