/*
 * Declares the Retrofit endpoints that fetch the application configuration and the gamification
 * settings as coroutine Deferreds. The companion's invoke builds the client behind them: OkHttp
 * runs the given connectivity interceptor, then a user-agent interceptor, then one that stamps
 * JSON, version, app id and CUSTOMER authorization headers on each request. Responses are parsed
 * by a lenient Gson that also serializes nulls, registers a gamification type adapter factory and
 * uses a fixed date pattern.
 */
package pro.theboard.network.data.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.lapioworks.cards.BuildConfig

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Deferred

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import pro.theboard.network.data.models.gamification.GamificationSettings
import pro.theboard.network.data.models.settings.ApplicationConfiguration
import pro.theboard.network.internal.gson.adapters.GamificationTypeAdapterFactory
import pro.theboard.network.internal.interceptors.ConnectivityIntercepror
import pro.theboard.network.internal.interceptors.UserAgentInterceptor
import pro.theboard.storage.Account
import pro.theboard.utils.ApplicationUtil
import pro.theboard.utils.LocaleUtil

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

interface ApplicationConfigApiService {

    /**
     * Default query values are device_type "1", version 11 and the current locale's language, read
     * at each call.
     */
    @GET("/settings/config")
    fun fetchApplicationConfig(@Header("Content-Type") contentType: String = "application/json",
                               @Query("device_type") deviceType: String = "1",
                               @Query("lang") language: String = LocaleUtil.getLocaleCurrent().language,
                               @Query("version") version: Int = 11): Deferred<ApplicationConfiguration>

    /**
     * Takes no parameters, so the request carries only the headers added by the interceptors.
     */
    @GET("/settings/gamification-config")
    fun fetchGamificationConfig(

    ): Deferred<GamificationSettings>


    companion object {

        // Being an operator, invoke lets callers write ApplicationConfigApiService(interceptor) to
        // get a ready client.
        operator fun invoke(connectivityInterceptor: ConnectivityIntercepror): ApplicationConfigApiService {

            val requestInteceptor = Interceptor { chain ->
                var request = chain.request()
                // header() replaces any earlier value with the same name, so these override a
                // Content-Type passed through the @Header parameter.
                val headersBuilder = request
                    .newBuilder()
                    .header("Content-Type", "application/json")
                    .header("x-board-appversion", "2.8.1")
                    .header("x-board-appid", ApplicationUtil.getApiKEY())
                // The profile is read on every request, so the Authorization header follows the
                // user hash stored at that moment rather than at client creation.
                val profile = Account.getUserProfile()
                headersBuilder.header("Authorization", "CUSTOMER ${profile.userHash}")
                    .method(request.method(), request.body())
                request = headersBuilder.build()
                chain.proceed(request)
            }

            val userAgentInterceptor =
                UserAgentInterceptor(ApplicationUtil.getUserAgentString()).apply {
                    // Logging verbosity comes from the build configuration, so it can differ
                    // between build types.
                    level = BuildConfig.RETROFIT_LOG_LEVEL
                }

            //http client config
            val okHttpClient = OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(connectivityInterceptor)
                .readTimeout(30 * 1000.toLong(), TimeUnit.MILLISECONDS)
                .addInterceptor(userAgentInterceptor)
                .addInterceptor(requestInteceptor)
                .build()
            //build retrofit api client
            return Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(ApplicationUtil.getServerUrl("https://api.service.example/"))
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .addConverterFactory(GsonConverterFactory.create(configureGson()))
                .build()
                .create(ApplicationConfigApiService::class.java)
        }

        // The quoted 'Z' is a literal character, so a zone suffix in a date is matched as text and
        // not read as an offset.
        private fun configureGson(): Gson =
            GsonBuilder().setLenient().serializeNulls()
                .registerTypeAdapterFactory(GamificationTypeAdapterFactory())
                .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                .create()
    }
}
