/*
 * Keeps the gamification session in one private SharedPreferences file opened from
 * BoardApp.context: the token, account id, player id, region name, token refresh time, a
 * Gson-serialized Player profile and two boolean flags. Each save writes a single key with
 * apply(), which updates the in-memory values at once and writes to disk in the background, so a
 * read right after a save sees the new value. Each getter returns its key or a fixed default.
 * getRegionName reads the stored profile back, so region lookups depend on the last saved Player,
 * and a single instance is shared through the companion's instance property.
 */
package pro.theboard.storage

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.google.gson.GsonBuilder
import kotlin.math.abs
import pro.theboard.BoardApp
import pro.theboard.network.data.models.gamification.player.Player

class SdpGamificationStorage {

    private val TOKEN = "pro.theboard.hyvinka_gamification_token"
    private val PLAYER_ID = "pro.theboard.hyvinka_gamification_pl_name"
    private val ACCOUNT_ID = "pro.theboard.hyvinka_gamification_acc_id"
    private val REGION_NAME = "pro.theboard.hyvinka_gamification_regionname"
    private val PROFILE = "pro.theboard.hyvinka_gamification_profile"
    private val USER_FIRST_START_ASK = "pro.theboard.hyvinka_gamification_first_start"
    private val TOKEN_REFRESH_TIME = "pro.theboard.hyvinka_gamification_token_time"
    private val NEW_MEETING_NEUTRAL_BUTTON_ASK =
        "pro.theboard.hyvinka_new_meeting_neutral_btn"

    private val GAMIFICATION_PREFERENCE = "pro.theboard.hyvinka_gamification_storage"
    /**
     * The file is opened when the instance is built, so BoardApp.context must already be set
     * before instance is first read.
     */
    private val mSharedPreferences: SharedPreferences =
        BoardApp.context.getSharedPreferences(
            GAMIFICATION_PREFERENCE,
            Context.MODE_PRIVATE
        )

    fun getGamificationToken(): String {
        return mSharedPreferences.getString(TOKEN, "")
    }

    fun saveGamificationToken(key: String) {
        mSharedPreferences.edit().putString(TOKEN, key).apply()
    }

    fun getGamificationAccountId(): String {
        return mSharedPreferences.getString(ACCOUNT_ID, "")
    }

    fun saveGamificationAccountId(id: String) {
        mSharedPreferences.edit().putString(ACCOUNT_ID, id).apply()
    }

    fun getPlayerId(): String {
        return mSharedPreferences.getString(PLAYER_ID, "")
    }

    fun savePlayerId(id: String) {
        mSharedPreferences.edit().putString(PLAYER_ID, id).apply()
    }

    // The path id from the stored profile takes precedence over the saved region name
    fun getRegionName(): String {
        val regionName: String = mSharedPreferences.getString(REGION_NAME, "")
        val regionNameFromProfile = getGamificationProfile().path?.id.orEmpty()

        // For example, a saved region "north" and a profile whose path id is "south" give "south";
        // with no profile or a null path, the saved "north" is returned.
        return if (regionNameFromProfile.isNotEmpty()) regionNameFromProfile else regionName
    }

    fun saveTokenRefreshTime(saveTime : Long) {
        mSharedPreferences.edit().putLong(TOKEN_REFRESH_TIME, saveTime).apply()
    }

    // Distance in milliseconds between the saved refresh time and now
    fun getTokenRefreshTime(): Long {
        // For example, a time saved at 1000 with now at 61000 gives 60000; with nothing saved, the
        // default 0 makes the result the current time in milliseconds, and abs keeps the result
        // positive when the saved time is in the future.
        return abs(mSharedPreferences.getLong(TOKEN_REFRESH_TIME, 0) - System.currentTimeMillis())
    }

    fun saveRegionName(name: String) {
        mSharedPreferences.edit().putString(REGION_NAME, name).apply()
    }

    fun saveGamificationProfile(player: Player?) {
        val builder = GsonBuilder()
        builder.setLenient()
        val gson = builder.create()
        mSharedPreferences.edit().putString(PROFILE, gson.toJson(player)).apply()
    }

    fun getGamificationProfile(): Player {
        val builder = GsonBuilder()
        builder.setLenient()
        val gson = builder.create()
        val json = mSharedPreferences.getString(PROFILE, "")

        // When no profile is saved this returns a fresh Player instead of null, which
        // getRegionName relies on when it reads path.
        return if (TextUtils.isEmpty(json)) {
            Player()
        } else gson.fromJson(json, Player::class.java)
    }

    fun isCandidateAsked(): Boolean {
        return mSharedPreferences.getBoolean(USER_FIRST_START_ASK, false)
    }

    fun saveIsCandidateAsked(isAsked: Boolean) {
        mSharedPreferences.edit().putBoolean(USER_FIRST_START_ASK, isAsked).apply()
    }

    fun isGamificationNewMeetingNeutralButtonPermitted(): Boolean {
        // Defaults to true, so the button stays permitted until false is saved.
        return mSharedPreferences.getBoolean(NEW_MEETING_NEUTRAL_BUTTON_ASK, true)
    }

    fun setGamificationNewMeetingNeutralButtonPermitted(value: Boolean) {
        mSharedPreferences.edit().putBoolean(NEW_MEETING_NEUTRAL_BUTTON_ASK, value).apply()
    }

    /**
     * Holder builds the instance when it is first touched; the lazy delegate on instance reaches
     * it on first access and returns the same object afterwards.
     */
    private object Holder {
        val INSTANCE = SdpGamificationStorage()
    }

    companion object {
        val instance: SdpGamificationStorage by lazy {
            Holder.INSTANCE
        }
    }
}
