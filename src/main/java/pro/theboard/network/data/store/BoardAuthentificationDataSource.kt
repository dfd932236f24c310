package pro.theboard.network.data.store

import android.arch.lifecycle.LiveData
import android.os.Bundle

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.auth.BoardAuthToken
import pro.theboard.network.data.models.auth.ForgotPasswordModel

/**
 * Results are posted to these LiveData streams, not returned. The signOut call does not fill
 * logout; its result arrives on anonimusAuth.
 */
interface BoardAuthentificationDataSource {
    val logout: LiveData<LiveDataValueWrapper<*>>
    val forgotPassword: LiveData<LiveDataValueWrapper<ForgotPasswordModel>>
    val signIn: LiveData<LiveDataValueWrapper<BoardAuthToken>>
    val signUp: LiveData<LiveDataValueWrapper<BoardAuthToken>>
    /**
     * This stream receives the result of both fetchAnonimusAuth and signOut.
     */
    val anonimusAuth: LiveData<LiveDataValueWrapper<BoardAuthToken>>
    suspend fun signOut()
    suspend fun forgotPassword(bundle: Bundle?)
    suspend fun initiateSignIn(bundle: Bundle?)
    suspend fun initiateSignUp(bundle: Bundle?)
    suspend fun fetchAnonimusAuth(bundle: Bundle?)
}
