/*
 * Declares gamification operations as suspend functions that return nothing. Each result is
 * published through a LiveData property holding a LiveDataValueWrapper, paired by name and type,
 * such as fetchGamificationProfile with gamifficationProfile or updateUser with updatePlayer. A
 * caller observes the property and calls the fetch. Because LiveData keeps its latest value, an
 * observer that attaches later still receives the last result.
 */
package pro.theboard.network.data.store

import android.arch.lifecycle.LiveData
import android.os.Bundle

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.gamification.achievement.Achievement
import pro.theboard.network.data.models.gamification.leaderboard.Scores
import pro.theboard.network.data.models.gamification.map.Loc
import pro.theboard.network.data.models.gamification.meeting.Meeting
import pro.theboard.network.data.models.gamification.mission.Mission
import pro.theboard.network.data.models.gamification.player.Level
import pro.theboard.network.data.models.gamification.player.Player
import pro.theboard.network.data.models.gamification.player.Team
import pro.theboard.network.data.models.gamification.rewards.Rewards

interface GamificationDataSource {
    suspend fun fetchGamificationProfile(bundle: Bundle?)
    /**
     * Ranking, existing candidates, achievements and the app-share completion take no Bundle.
     */
    suspend fun fetchRanking()
    suspend fun fetchLeaderboard(bundle: Bundle?)
    suspend fun fetchMissions(bundle: Bundle?)
    suspend fun fetchMeetingsHistory(bundle: Bundle?)
    suspend fun fetchMeetingMapsHistory(bundle: Bundle?)
    suspend fun fetchExistingCandidates()
    suspend fun fetchAchievements()
    suspend fun assignCandidate(bundle: Bundle?)
    suspend fun updateUser(bundle: Bundle?)
    /**
     * The function and the property submitMeeting can share a name because Kotlin keeps functions
     * and properties apart.
     */
    suspend fun submitMeeting(bundle: Bundle?)
    suspend fun shareAppComplete()

    val gamifficationProfile: LiveData<LiveDataValueWrapper<Player>>
    val ranking: LiveData<LiveDataValueWrapper<List<Level>>>
    val leaderboard: LiveData<LiveDataValueWrapper<Scores>>
    val missions: LiveData<LiveDataValueWrapper<List<Mission>>>
    val meetingsHistory: LiveData<LiveDataValueWrapper<List<Meeting>>>
    val meetingMapsHistory: LiveData<LiveDataValueWrapper<Loc>>
    val existingCandidates: LiveData<LiveDataValueWrapper<List<Team>>>
    /**
     * The names achievaments and asignedCandidate are spelled this way in the contract, and
     * implementations must match them.
     */
    val achievaments: LiveData<LiveDataValueWrapper<List<Achievement>>>
    val asignedCandidate: LiveData<LiveDataValueWrapper<Player>>
    val updatePlayer: LiveData<LiveDataValueWrapper<Player>>
    val submitMeeting: LiveData<LiveDataValueWrapper<Meeting>>
    val shareAppComplete: LiveData<LiveDataValueWrapper<Rewards>>
}
