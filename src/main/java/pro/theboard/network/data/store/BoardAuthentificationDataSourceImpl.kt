/*
 * Runs the sign-in, sign-up, anonymous login, password reset and sign-out requests and posts each
 * outcome to its own LiveData stream. Each suspend method builds its request and passes its
 * private MutableLiveData, the API call and an error mapper to handleNetworkRequest from
 * AbstractDataSource. Observers read only the public LiveData views. The credential-based calls
 * read the email and password from the bundle, and handleAuthErrors or handleError turns a status
 * code into the message the user sees.
 */
package pro.theboard.network.data.store

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.os.Bundle

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.network.data.AbstractDataSource
import pro.theboard.network.data.api.BoardAuthentificationApiService
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.auth.BoardAuthToken
import pro.theboard.network.data.models.auth.ForgotPasswordModel
import pro.theboard.network.data.models.retrofit.Customer

import retrofit2.HttpException

class BoardAuthentificationDataSourceImpl(
    private val apiBoardService: BoardAuthentificationApiService
) : AbstractDataSource(), BoardAuthentificationDataSource {
    /**
     * This stream is star-projected so that it can carry any response type, and signOut casts it
     * to a concrete type when writing to it.
     */
    private val logoutLiveData = MutableLiveData<LiveDataValueWrapper<*>>()
    private val forgotPasswordLiveData = MutableLiveData<LiveDataValueWrapper<ForgotPasswordModel>>()
    private val signInLiveData = MutableLiveData<LiveDataValueWrapper<BoardAuthToken>>()
    private val signUpLiveData = MutableLiveData<LiveDataValueWrapper<BoardAuthToken>>()
    private val anonimusAuthLiveData = MutableLiveData<LiveDataValueWrapper<BoardAuthToken>>()

    override val logout: LiveData<LiveDataValueWrapper<*>>
        get() = logoutLiveData

    override val forgotPassword: LiveData<LiveDataValueWrapper<ForgotPasswordModel>>
        get() = forgotPasswordLiveData

    override val signIn: LiveData<LiveDataValueWrapper<BoardAuthToken>>
        get() = signInLiveData

    override val signUp: LiveData<LiveDataValueWrapper<BoardAuthToken>>
        get() = signUpLiveData

    override val anonimusAuth: LiveData<LiveDataValueWrapper<BoardAuthToken>>
        get() = anonimusAuthLiveData

    override suspend fun forgotPassword(bundle: Bundle?) {
        // The bundle must be non-null or this line throws a NullPointerException, and a missing
        // email key yields an empty string that is still sent.
        val email = bundle!!.getString("pro.theboard.hyvinka_email", "")
        val request = BoardAuthentificationApiService.ForgotPasswordRequest(email)
        handleNetworkRequest(
            forgotPasswordLiveData,
            apiBoardService.forgotPassword(model = request),
            ::handleError
        )
    }

    override suspend fun initiateSignIn(bundle: Bundle?) {
        val user = Customer().also {
            // The !! here smart-casts bundle to non-null, so the password line below needs no
            // second assertion.
            it.email = bundle!!.getString("pro.theboard.hyvinka_email", "")
            it.password = bundle.getString("pro.theboard.hyvinka_pass", "")
        }
        handleNetworkRequest(
            signInLiveData,
            apiBoardService.signIn(customer = user),
            ::handleAuthErrors
        )
    }

    override suspend fun initiateSignUp(bundle: Bundle?) {
        val user = Customer().also {
            it.email = bundle!!.getString("pro.theboard.hyvinka_email", "")
            it.password = bundle.getString("pro.theboard.hyvinka_pass", "")
        }
        handleNetworkRequest(
            signUpLiveData,
            apiBoardService.signUp(customer = user),
            ::handleAuthErrors
        )
    }

    override suspend fun fetchAnonimusAuth(bundle: Bundle?) {
        handleNetworkRequest(
            anonimusAuthLiveData,
            apiBoardService.anonymousAuthentication(),
            ::handleAuthErrors
        )
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun signOut() {
        // The cast only changes the static type to fit handleNetworkRequest's generic parameter,
        // and because of erasure nothing is checked at runtime.
        handleNetworkRequest(
            logoutLiveData as MutableLiveData<LiveDataValueWrapper<Any>>,
            apiBoardService.signOut(),
            ::handleAuthErrors
        )
    }

    /**
     * Codes 400, 401, 403, 404, 406 and 409 each get their own localized string, and 200 keeps the
     * exception's message. Any other code, such as 500, falls back to the network-troubles text.
     */
    private fun handleAuthErrors(e: HttpException): String = when (e.code()) {
        200 -> e.localizedMessage
        400 -> Sydalio.getString(R.string.login_error_400, "")
        401 -> Sydalio.getString(R.string.login_error_401, "")
        403 -> Sydalio.getString(R.string.sign_up_error_code_403, "")
        404 -> Sydalio.getString(R.string.settings_profile_promo_group_not_found, "")
        409 -> Sydalio.getString(R.string.login_error_409, "")
        406 -> Sydalio.getString(R.string.settings_profile_promo_group_already_join_error, "")
        else -> Sydalio.getString(R.string.dialog_network_troubles, "")
    }

    /**
     * forgotPassword uses this mapper, which has no per-code messages: 200 keeps the exception's
     * message and every other code shows the network-troubles text.
     */
    private fun handleError(e: HttpException): String = when (e.code()) {
        200 -> e.localizedMessage
        else -> Sydalio.getString(R.string.dialog_network_troubles, "")
    }
}
