/*
 * Declares the Retrofit endpoints for cards and builds their client. Invoking
 * BoardCardsApiService(connectivityIntercepror) builds an OkHttp client whose interceptors run in
 * the order they are added. It then builds a Retrofit instance whose Gson applies the card
 * deserializers to replies and writes nulls in request bodies. Each endpoint returns a Deferred,
 * which the coroutine adapter completes with the parsed body or with an HttpException on a non-2xx
 * status. CustomerRequestInterceptor, declared here, is also used by the news and events services.
 */
package pro.theboard.network.data.api

import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.lapioworks.cards.BuildConfig
import kotlinx.coroutines.Deferred
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Response
import pro.theboard.network.data.models.cards.Card
import pro.theboard.network.data.models.cards.content.ContentBlock
import pro.theboard.network.data.models.cards.controls.Control
import pro.theboard.network.data.models.cards.responce.CardResponse
import pro.theboard.network.data.models.cards.responce.EventCardReason
import pro.theboard.network.data.models.feedback.ImageIncident
import pro.theboard.network.data.models.statistic.StatisticData
import pro.theboard.network.internal.gson.adapters.CardsTypeAdapterFactory
import pro.theboard.network.internal.gson.deserializers.CardResponseDeserializer
import pro.theboard.network.internal.gson.deserializers.ContentDeserializer
import pro.theboard.network.internal.gson.deserializers.ControlDeserializer
import pro.theboard.network.internal.interceptors.ConnectivityIntercepror
import pro.theboard.network.internal.interceptors.UserAgentInterceptor
import pro.theboard.storage.Account
import pro.theboard.utils.ApplicationUtil
import pro.theboard.utils.LocaleUtil
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import java.util.concurrent.TimeUnit

/**
 * Cards and polls: lists, a single card, results, statistics, answers and card events.
 */
interface BoardCardsApiService {

    /**
     * The leading slash resolves each path against the host root of the base URL and drops any
     * path segment in that URL. A null query value is left out, so getCards(20, 40) requests
     * /cards/list?limit=20&offset=40 with no category.
     */
    @GET("/cards/list")
    fun getCards(@Query("limit") limit: Int,
                 @Query("offset") offset: Int,
                 @Query("category") category: Int? = null): Deferred<List<Card>>

    @GET("/cards/view")
    fun getCard(@Query("card_value_id") cardValueId: Int): Deferred<Card>

    @GET("/cards/community-results")
    fun getCommunityResults(@Query("limit") limit: Int,
                            @Query("offset") offset: Int,
                            @Query("category") category: Int? = null): Deferred<List<Card>>

    @GET("/cards/user-results")
    fun getUserResults(@Query("limit") limit: Int,
                       @Query("offset") offset: Int,
                       @Query("category") category: Int? = null): Deferred<List<Card>>

    @GET("/cards/statistic")
    fun getStatistic(): Deferred<List<StatisticData>>

    @POST("/cards/answers")
    fun submitAnswers(@Body answers: ArrayList<Parcelable>): Deferred<CardResponse>

    /**
     * With serializeNulls, a SeenModel without a reason is sent with "reason": null instead of
     * leaving the key out. The reply is typed Any, so Gson reads it into generic maps, lists and
     * primitives.
     */
    @POST("/cards/event")
    fun sendCardEvent(@Body model: SeenModel): Deferred<Any>

    @Multipart
    @POST("/image/upload")
    fun uploadImage(@Part attachment: MultipartBody.Part): Deferred<ImageIncident>

    /** A card event: seen, skipped (with its reason), answered, shared, favorited, promo_opened. */
    data class SeenModel(@SerializedName("card_id") val cardId: String,
                         @SerializedName("event") val event: String?,
                         @SerializedName("reason") val reason: EventCardReason?)

    companion object {

        // Each invocation builds a new OkHttpClient and Retrofit, so two services built this way
        // share no connection pool.
        operator fun invoke(connectivityIntercepror: ConnectivityIntercepror): BoardCardsApiService {
            val userAgentInterceptor = UserAgentInterceptor(ApplicationUtil.getUserAgentString()).apply {
                level = BuildConfig.RETROFIT_LOG_LEVEL
            }
            // Only the read timeout is raised to 30 seconds, and the connect and write timeouts
            // keep OkHttp's defaults. CustomerRequestInterceptor runs last, so its headers replace
            // any same-named headers set earlier in the chain.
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
                    .create(BoardCardsApiService::class.java)
        }

        /** The card parsers: blocks by their type, controls, and the answers with their statistics. */
        private fun configureGson(): Gson = GsonBuilder()
                .setLenient()
                .serializeNulls()
                .registerTypeAdapterFactory(CardsTypeAdapterFactory())
                .registerTypeAdapter(ContentBlock::class.java, ContentDeserializer())
                .registerTypeAdapter(Control::class.java, ControlDeserializer())
                .registerTypeAdapter(CardResponse::class.java, CardResponseDeserializer())
                .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                .create()
    }
}

/**
 * The signed-in customer's token and language, read at each request.
 */
internal object CustomerRequestInterceptor : Interceptor {
    /**
     * Account and locale are read on every request, so a new sign-in or language applies to the
     * next call without rebuilding the client. For example, userHash abc gives the header
     * Authorization: CUSTOMER abc.
     */
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request().newBuilder()
            .header("Authorization", "CUSTOMER " + Account.getUserProfile().userHash)
            .header("language", LocaleUtil.getLocaleCurrent().language)
            .build())
}
