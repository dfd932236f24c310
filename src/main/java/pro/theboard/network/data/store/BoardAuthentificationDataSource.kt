package pro.theboard.network.data.store

import android.arch.lifecycle.LiveData
import android.os.Bundle

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.auth.BoardAuthToken
import pro.theboard.network.data.models.auth.ForgotPasswordModel

/**
 * Results are posted to these LiveData streams, not returned; signOut's result arrives on logout.
 */
interface BoardAuthentificationDataSource {
    val logout: LiveData<LiveDataValueWrapper<*>>
    val forgotPassword: LiveData<LiveDataValueWrapper<ForgotPasswordModel>>
    val signIn: LiveData<LiveDataValueWrapper<BoardAuthToken>>
    val signUp: LiveData<LiveDataValueWrapper<BoardAuthToken>>
    /**
     * This stream receives the result of fetchAnonimusAuth.
     */
    val anonimusAuth: LiveData<LiveDataValueWrapper<BoardAuthToken>>
    suspend fun signOut()
    suspend fun forgotPassword(bundle: Bundle?)
    suspend fun initiateSignIn(bundle: Bundle?)
    suspend fun initiateSignUp(bundle: Bundle?)
    suspend fun fetchAnonimusAuth(bundle: Bundle?)
}
