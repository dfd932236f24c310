/*
 * Declares the Retrofit endpoints for reading and saving the user profile, loading interest
 * categories, and joining or leaving access groups, and builds the client that serves them.
 * Callers get an instance through the companion invoke, which puts the connectivity interceptor,
 * the user-agent interceptor and ProfileRequestInterceptor into OkHttp and a Gson converter into
 * Retrofit. Each endpoint returns a Deferred, and its header arguments default to values taken
 * from the stored account and the current locale.
 */
package pro.theboard.network.data.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.lapioworks.cards.BuildConfig
import kotlinx.coroutines.Deferred
import okhttp3.OkHttpClient
import pro.theboard.network.data.models.profile.AccessGroup
import pro.theboard.network.data.models.profile.Interest
import pro.theboard.network.data.models.profile.Profile
import pro.theboard.network.internal.gson.adapters.GamificationTypeAdapterFactory
import pro.theboard.network.internal.interceptors.ConnectivityIntercepror
import pro.theboard.network.internal.interceptors.UserAgentInterceptor
import pro.theboard.storage.Account
import pro.theboard.utils.ApplicationUtil
import pro.theboard.utils.LocaleUtil
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import java.util.concurrent.TimeUnit

interface ProfileApiService {

    /**
     * The Authorization default is built from Account on each call that omits it, so the current
     * user hash is used without rebuilding the service; the same holds for the other endpoints.
     */
    @POST("/profile")
    fun saveProfile(
        @Header("Content-Type") type: String = "application/json",
        @Body profile: Profile? = null,
        @Header("Authorization") hash: String = "CUSTOMER " + Account.getUserProfile().userHash
    ): Deferred<Profile>

    @GET("/profile")
    fun getProfile(
        @Header("Content-Type") type: String = "application/json",
        @Header("Authorization") hash: String = "CUSTOMER " + Account.getUserProfile().userHash
    ): Deferred<Profile>

    @GET("/cards/categories")
    fun fetchInterests(
        @Header("Content-Type") type: String = "application/json",
        @Header("Authorization") hash: String = "CUSTOMER " + Account.getUserProfile().userHash,
        @Header("language") language: String = LocaleUtil.getLocaleCurrent().language
    ): Deferred<List<Interest>>

    @POST("/access-group/authorize-group")
    fun joinAccessGroup(
        @Header("Content-Type") type: String = "application/json",
        @retrofit2.http.Body pin: JoinAccessGroupRequest,
        @Header("Authorization") hash: String = "CUSTOMER " + Account.getUserProfile().userHash
    ): Deferred<AccessGroup>

    /**
     * The result type is Any, so whatever JSON body the server returns is accepted without a
     * specific model.
     */
    @POST("/access-group/detach-group")
    fun unjoinAccessGroup(
        @Header("Content-Type") type: String = "application/json",
        @retrofit2.http.Body id: UnjoinAccessGroupRequest,
        @Header("Authorization") hash: String = "CUSTOMER " + Account.getUserProfile().userHash
    ): Deferred<Any>

    companion object {

        operator fun invoke(connectivityIntercepror: ConnectivityIntercepror): ProfileApiService {

            val requestInterceptor = ProfileRequestInterceptor;

            val  loggingInterceptor = UserAgentInterceptor(ApplicationUtil.getUserAgentString()) .apply {
                level = BuildConfig.RETROFIT_LOG_LEVEL
            }

            // OkHttp runs these application interceptors in the order added: connectivity first,
            // then user agent, then the profile headers.
            val okHttpClient = OkHttpClient.Builder()
                .readTimeout(30L, TimeUnit.SECONDS)
                .addInterceptor(connectivityIntercepror)
                .readTimeout(30000, java.util.concurrent.TimeUnit.MILLISECONDS)
                .addInterceptor(loggingInterceptor)
                .addInterceptor(requestInterceptor)
                .build()


            return Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(ApplicationUtil.getServerUrl("https://api.service.example/"))
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .addConverterFactory(GsonConverterFactory.create(configureGson()))
                .build()
                .create(ProfileApiService::class.java)
        }

        // Nulls are serialized, so a JoinAccessGroupRequest with no pin is sent as {"pin":null};
        // the quoted 'Z' in the date pattern is matched as literal text, not as a zone offset.
        private fun configureGson(): Gson = GsonBuilder()
            .setLenient()
            .serializeNulls()
            .registerTypeAdapterFactory(GamificationTypeAdapterFactory())
            .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
            .create()
    }

    data class JoinAccessGroupRequest(
            val pin: String? = null
    )

    data class UnjoinAccessGroupRequest(
            val id: Int = 0
    )

}
