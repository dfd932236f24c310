/*
 * A settings contract for gamification state: account and player ids, the token and its refresh
 * time, a cached player profile, the region name and two prompt flags.
 */
package pro.theboard.storage

import pro.theboard.network.data.models.gamification.player.Player

interface GamificationSettings {
    fun saveGamificationAccountId(id: String?)

    fun getGamificationAccountId(): String

    fun saveGamificationToken(key: String?)

    fun getGamificationToken(): String

    fun saveGamificationProfile(player: Player)

    /**
     * Nullable, so an implementation can report that no profile has been saved.
     */
    fun getGamificationProfile(): Player?

    fun saveGamificationTokenRefreshTime()

    fun getGamificationTokenRefreshTime(): Long

    fun saveRegionName(name: String)

    fun getRegionName(): String?


    fun isGamificationNewMeetingNeutralButtonPermitted(): Boolean

    fun setGamificationNewMeetingNeutralButtonPermitted(permitted: Boolean)

    fun saveAskUserCandidate(isAsk: Boolean)

    fun savePlayerId(id: String?)

    /**
     * Non-null even though savePlayerId accepts null, so an implementation must return something
     * for a missing id.
     */
    fun getPlayerId(): String

    fun isUserCandidateAsk(): Boolean
}
