/*
 * Declares the Retrofit endpoints for the news feed and builds their client with the same
 * interceptor chain as the card service, including the customer token and language headers. Its
 * Gson is lenient and adds only the RSS item adapter factory. Unlike the card service, it leaves
 * serializeNulls and the date format at their defaults.
 */
package pro.theboard.network.data.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.lapioworks.cards.BuildConfig
import kotlinx.coroutines.Deferred
import okhttp3.OkHttpClient
import pro.theboard.network.data.models.rss.RssFeed
import pro.theboard.network.data.models.rss.RssItem
import pro.theboard.network.internal.gson.adapters.RSSItemTypeAdapterFactory
import pro.theboard.network.internal.interceptors.ConnectivityIntercepror
import pro.theboard.network.internal.interceptors.UserAgentInterceptor
import pro.theboard.utils.ApplicationUtil
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query
import java.util.concurrent.TimeUnit

/**
 * News: the RSS categories, the feed (paged, optionally by comma-separated categories) and one item.
 */
interface BoardRSSApiService {

    /**
     * The paths come from the RSSService constants, so changing those constants moves these
     * endpoints.
     */
    @GET(RSSService.CATEGORIES)
    fun fetchRssCategories(): Deferred<List<String>>

    /**
     * A null category leaves the categories parameter out entirely, so fetchRssFeed(10, 0) sends
     * only limit=10 and offset=0.
     */
    @GET(RSSService.FEED)
    fun fetchRssFeed(@Query("limit") limit: Int,
                     @Query("offset") offset: Int,
                     @Query("categories") category: String? = null): Deferred<RssFeed>

    @GET(RSSService.FEED_ITEM)
    fun fetchRssItem(@Query("rss_item_id") rssId: Int): Deferred<RssItem>

    companion object {

        // Each invocation builds a separate OkHttpClient and Retrofit.
        operator fun invoke(connectivityIntercepror: ConnectivityIntercepror): BoardRSSApiService {
            val userAgentInterceptor = UserAgentInterceptor(ApplicationUtil.getUserAgentString()).apply {
                level = BuildConfig.RETROFIT_LOG_LEVEL
            }
            // For each request, the connectivity interceptor runs first, then the user agent
            // interceptor, then the profile headers and the customer headers.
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
                    .create(BoardRSSApiService::class.java)
        }

        private fun configureGson(): Gson = GsonBuilder()
                .setLenient()
                .registerTypeAdapterFactory(RSSItemTypeAdapterFactory())
                .create()
    }
}
