/*
 * Declares the Retrofit contract for the board's authentication endpoints: sign-up, password
 * sign-in, anonymous sign-in, forgot-password and logout. Each call returns a Deferred, so callers
 * await the parsed token or model from a coroutine. The companion invoke builds the only wired-up
 * instance: an OkHttp client with connectivity, user-agent and header interceptors, plus a Gson
 * converter. Default arguments read Account and LocaleUtil each time a call is made, so they
 * reflect the profile and locale at that moment.
 */
package pro.theboard.network.data.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.lapioworks.cards.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Deferred
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import pro.theboard.network.data.models.auth.BoardAuthToken
import pro.theboard.network.data.models.auth.ForgotPasswordModel
import pro.theboard.network.data.models.retrofit.Customer
import pro.theboard.network.internal.interceptors.ConnectivityIntercepror
import pro.theboard.network.internal.interceptors.UserAgentInterceptor
import pro.theboard.storage.Account
import pro.theboard.utils.ApplicationUtil
import pro.theboard.utils.LocaleUtil
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface BoardAuthentificationApiService {
    data class StatusResponse(val success: Boolean)

    /**
     * Both defaults are evaluated when an instance is created, so a bare forgotPassword() sends
     * the stored profile's email and the current locale's language code.
     */
    data class ForgotPasswordRequest(
        val email: String = Account.getUserProfile().email,
        val lang: String = LocaleUtil.getLocaleCurrent().language
    )

    /**
     * Gson reads the JSON key email_sent into this field; the value is false when the key is
     * absent from the response.
     */
    data class ForgotPasswordResponse(
        @SerializedName("email_sent") val isEmailSentSuccessfully: Boolean = false
    )

    /**
     * The sign-up, sign-in and anonymous calls share one shape: the Customer is sent as the JSON
     * body with auth-version 2. The reply is parsed into a BoardAuthToken.
     */
    @POST("/auth/signup")
    fun signUp(
        @Header("Content-Type")
        type: String = "application/json",
        @Header("auth-version")
        authVersion: Int = 2,
        @Body
        customer: Customer = Customer()
    ): Deferred<BoardAuthToken>

    @POST("/auth/password")
    fun signIn(
        @Header("Content-Type")
        type: String = "application/json",
        @Header("auth-version")
        authVersion: Int = 2,
        @Body
        customer: Customer = Customer()
    ): Deferred<BoardAuthToken>

    @POST("/auth/anonymous")
    fun anonymousAuthentication(
        @Header("Content-Type")
        type: String = "application/json",
        @Header("auth-version")
        authVersion: Int = 2,
        @Body
        customer: Customer = Customer()
    ): Deferred<BoardAuthToken>

    @POST("/auth/forgot-password")
    fun forgotPassword(
        @Header("Content-Type")
        type: String = "application/json",
        @Body
        model: ForgotPasswordRequest = ForgotPasswordRequest()
    ): Deferred<ForgotPasswordModel>

    /**
     * The Authorization value is built from the stored profile's userHash at call time, for
     * example "CUSTOMER abc" when the hash is abc.
     */
    @POST("/api/v2/customer/logout")
    fun signOut(
        @Header("Content-Type")
        type: String = "application/x-www-form-urlencoded",
        @Header("auth-version")
        authVersion: Int = 0,
        @Header("Authorization")
        authorization: String = "CUSTOMER ${Account.getUserProfile().userHash}"
    ): Deferred<Any>

    companion object {

        // Lets callers write BoardAuthentificationApiService(interceptor) as if calling a
        // constructor. Interceptors run in the order they are added: connectivity first, then user
        // agent, then the header interceptor.
        operator fun invoke(
            connectivityIntercepror: ConnectivityIntercepror
        ): BoardAuthentificationApiService {

            // Adds the JSON content type and the app version / app id headers to every request
            val requestInterceptor = Interceptor { chain ->

                val request =
                    chain.request()
                        .newBuilder()
                        .header("Content-Type", "application/json")
                        .header("x-board-appversion", "2.8.1")
                        .header("x-board-appid", ApplicationUtil.getApiKEY())
                        .method(chain.request().method(), chain.request().body())
                        .build()

                // The rebuilt request keeps the original method and body, so POST payloads pass
                // through unchanged.
                return@Interceptor chain.proceed(request)
            }

            val userAgentInterceptor = UserAgentInterceptor(ApplicationUtil.getUserAgentString())
                .apply {
                    // The log level comes from the build configuration, so it can differ per build
                    // type.
                    level = BuildConfig.RETROFIT_LOG_LEVEL
                }

            val okHttpClient = OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(connectivityIntercepror)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .addInterceptor(userAgentInterceptor)
                .addInterceptor(requestInterceptor)
                .build()

            // Every endpoint path starts with "/", so Retrofit resolves it against the host root
            // of this base URL and drops any path the base URL carries.
            return Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(ApplicationUtil.getServerUrl("https://api.service-host.example/"))
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .addConverterFactory(GsonConverterFactory.create(configureGson()))
                .build()
                .create(BoardAuthentificationApiService::class.java)
        }

        // Lenient parsing accepts slightly malformed JSON. serializeNulls writes null fields into
        // request bodies instead of omitting them. The quoted Z in the date pattern is matched as
        // a literal character, not read as a timezone offset.
        private fun configureGson(): Gson =
            GsonBuilder()
                .setLenient()
                .serializeNulls()
                .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                .create()
    }
}
