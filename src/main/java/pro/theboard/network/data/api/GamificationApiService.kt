/*
 * Declares the Retrofit endpoints for gamification and builds their client. The chain matches the
 * card service's, except that CustomerRequestInterceptor is swapped for a local interceptor that
 * sets api-key. As a result, the Authorization and language headers that
 * CustomerRequestInterceptor sets are not added here. The Gson writes nulls, parses dates with the
 * same pattern as the card service and registers GamificationTypeAdapterFactory. Every call sends
 * the account id, as an account query or body field, and calls scoped to a player also send the
 * player id in the path, query or body.
 */
package pro.theboard.network.data.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.lapioworks.cards.BuildConfig
import kotlinx.coroutines.Deferred
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import pro.theboard.network.data.models.gamification.achievement.Achievement
import pro.theboard.network.data.models.gamification.leaderboard.Scores
import pro.theboard.network.data.models.gamification.map.Loc
import pro.theboard.network.data.models.gamification.meeting.Meeting
import pro.theboard.network.data.models.gamification.mission.Mission
import pro.theboard.network.data.models.gamification.player.Level
import pro.theboard.network.data.models.gamification.player.Player
import pro.theboard.network.data.models.gamification.player.Team
import pro.theboard.network.data.models.gamification.rewards.Rewards
import pro.theboard.network.internal.gson.adapters.GamificationTypeAdapterFactory
import pro.theboard.network.internal.interceptors.ConnectivityIntercepror
import pro.theboard.network.internal.interceptors.UserAgentInterceptor
import pro.theboard.storage.Account
import pro.theboard.utils.ApplicationUtil
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import java.util.concurrent.TimeUnit

/**
 * The gamification layer: player, missions, achievements, leaderboards, meetings and candidates.
 * Every call carries the gamification token of the account as api-key.
 */
interface GamificationApiService {

    /**
     * playerId fills the path segment and is URL-encoded by Retrofit, so an id containing a slash
     * stays one segment.
     */
    @GET("/gamification/players/{playerId}")
    fun getGamificationProfile(@Path("playerId") playerId: String,
                               @Query("account") accountId: String): Deferred<Player>

    /**
     * With serializeNulls, a PlayerData with a null name is sent as "name": null.
     */
    @POST("/gamification/players/{playerId}/name")
    fun updateName(@Body body: PlayerData, @Path("playerId") playerId: String): Deferred<Player>

    @GET("/gamification/achievements")
    fun getAchievements(@Query("account") accountId: String,
                        @Query("player") playerId: String): Deferred<List<Achievement>>

    @GET("/gamification/missions")
    fun getMissions(@Query("account") accountId: String,
                    @Query("player") playerId: String): Deferred<List<Mission>>

    /**
     * A null regionName drops the region parameter. For example, getLeaderboard("t", null, "a1",
     * 0) requests /gamification/leaderboards/t?account=a1&offset=0.
     */
    @GET("/gamification/leaderboards/{tag}")
    fun getLeaderboard(@Path("tag") tag: String,
                       @Query("region") regionName: String?,
                       @Query("account") accountId: String,
                       @Query("offset") offset: Int): Deferred<Scores>

    @GET("/gamification/levels")
    fun getRanking(@Query("account") accountId: String): Deferred<List<Level>>

    @GET("/gamification/teams")
    fun getCandidates(@Query("account") accountId: String,
                      @Query("region") regionName: String?): Deferred<List<Team>>

    /**
     * The team travels in the CandidateBODY body and the player in the path, and the reply is
     * parsed as a Player.
     */
    @POST("/gamification/players/{playerId}/team")
    fun assignCandidate(@Body body: CandidateBODY, @Path("playerId") playerId: String): Deferred<Player>

    @POST("/gamification/events")
    fun submitMeeting(@Body meeting: SubmitMeeting): Deferred<Meeting>

    /**
     * POST on this path creates a meeting from SubmitMeeting, while GET lists meetings. Every null
     * filter is left out of the query, and offset defaults to 0 but is always sent.
     */
    @GET("/gamification/events")
    fun getMeetings(@Query("account") accountId: String,
                    @Query("tag") tag: String,
                    @Query("player") playerId: String?,
                    @Query("region") regionName: String?,
                    @Query("coordinates") coordinates: String?,
                    @Query("visibility") visibility: String?,
                    @Query("offset") offset: Int = 0): Deferred<List<Meeting>>

    /**
     * Takes the same filters as getMeetings but no offset, and parses the reply as a single Loc.
     */
    @GET("/gamification/events/map")
    fun getMeetingMaps(@Query("account") accountId: String,
                       @Query("tag") tag: String,
                       @Query("player") playerId: String?,
                       @Query("region") regionName: String?,
                       @Query("coordinates") coordinates: String?,
                       @Query("visibility") visibility: String?): Deferred<Loc>

    @POST("/gamification/share-app")
    fun shareAppComplete(@Body body: UserData): Deferred<Rewards>

    data class PlayerData(val name: String?,
                          @SerializedName("account") val accountId: String)

    /**
     * address, visibility, count and coordinates keep their property names as JSON keys.
     * visibility is written as a JSON array, or as null when absent.
     */
    data class SubmitMeeting(@SerializedName("account") val accountId: String,
                             @SerializedName("player") val playerId: String,
                             val address: String,
                             val visibility: Array<String>?,
                             val count: Int,
                             val coordinates: String)

    data class UserData(@SerializedName("account") val accountId: String,
                        @SerializedName("player") val playerId: String)

    companion object {

        operator fun invoke(connectivityIntercepror: ConnectivityIntercepror): GamificationApiService {
            // Reads the token from account settings on every request, so a token stored after the
            // service is built is still used.
            val tokenInterceptor = Interceptor { chain ->
                chain.proceed(chain.request().newBuilder()
                        .header("api-key", Account.getAccountSettings().getGamificationToken())
                        .build())
            }
            val userAgentInterceptor = UserAgentInterceptor(ApplicationUtil.getUserAgentString()).apply {
                level = BuildConfig.RETROFIT_LOG_LEVEL
            }
            // The connectivity, user agent and profile interceptors run before the token
            // interceptor, which adds api-key last.
            val okHttpClient = OkHttpClient.Builder()
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .addInterceptor(connectivityIntercepror)
                    .addInterceptor(userAgentInterceptor)
                    .addInterceptor(ProfileRequestInterceptor)
                    .addInterceptor(tokenInterceptor)
                    .build()

            return Retrofit.Builder()
                    .client(okHttpClient)
                    .baseUrl(ApplicationUtil.getServerUrl("https://api.service.example/"))
                    .addCallAdapterFactory(CoroutineCallAdapterFactory())
                    .addConverterFactory(GsonConverterFactory.create(configureGson()))
                    .build()
                    .create(GamificationApiService::class.java)
        }

        // The quoted 'Z' in the date pattern is matched as a literal character, not read as a
        // time-zone offset.
        private fun configureGson(): Gson = GsonBuilder()
                .setLenient()
                .serializeNulls()
                .registerTypeAdapterFactory(GamificationTypeAdapterFactory())
                .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                .create()
    }
}

/** The candidate (team) a player chooses. */
data class CandidateBODY(val team: String,
                         @SerializedName("account") val accountId: String)
