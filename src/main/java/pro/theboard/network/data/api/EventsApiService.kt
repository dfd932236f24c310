/*
 * Declares the Retrofit endpoints for events and builds their client with the same interceptor
 * chain as the card service. Its Gson is lenient, and no adapters are registered on it.
 */
package pro.theboard.network.data.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.lapioworks.cards.BuildConfig
import kotlinx.coroutines.Deferred
import okhttp3.OkHttpClient
import pro.theboard.network.data.models.event.EventCategory
import pro.theboard.network.data.models.event.HomeEventDetails
import pro.theboard.network.data.models.event.HomePageEvent
import pro.theboard.network.internal.interceptors.ConnectivityIntercepror
import pro.theboard.network.internal.interceptors.UserAgentInterceptor
import pro.theboard.utils.ApplicationUtil
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.QueryMap
import java.util.concurrent.TimeUnit

/**
 * Events: their categories, the list (search, categories, dates, offset and limit) and one event.
 */
interface EventsApiService {

    @GET("/events/categories")
    fun fetchCategories(): Deferred<List<EventCategory>>

    @GET("/events/list")
    fun fetchEvents(@QueryMap fields: Map<String, @JvmSuppressWildcards Any?>): Deferred<List<HomePageEvent>>

    /**
     * Here the id is passed as a string, unlike the integer ids used to look up cards and news
     * items.
     */
    @GET("/events/view")
    fun fetchEventDetails(@Query("id") id: String): Deferred<HomeEventDetails>

    companion object {

        // Each invocation builds a new OkHttpClient and Retrofit, so repeated calls give separate
        // clients.
        operator fun invoke(connectivityIntercepror: ConnectivityIntercepror): EventsApiService {
            val userAgentInterceptor = UserAgentInterceptor(ApplicationUtil.getUserAgentString()).apply {
                level = BuildConfig.RETROFIT_LOG_LEVEL
            }
            val okHttpClient = OkHttpClient.Builder()
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .addInterceptor(connectivityIntercepror)
                    .addInterceptor(userAgentInterceptor)
                    .addInterceptor(ProfileRequestInterceptor)
                    .addInterceptor(CustomerRequestInterceptor)
                    .build()

            return Retrofit.Builder()
                    .client(okHttpClient)
                    .baseUrl(ApplicationUtil.getServerUrl("https://api.service.example/"))
                    .addCallAdapterFactory(CoroutineCallAdapterFactory())
                    .addConverterFactory(GsonConverterFactory.create(configureGson()))
                    .build()
                    .create(EventsApiService::class.java)
        }

        // Only leniency is set, so nulls are not written and dates use Gson's default handling.
        private fun configureGson(): Gson = GsonBuilder().setLenient().create()
    }
}
