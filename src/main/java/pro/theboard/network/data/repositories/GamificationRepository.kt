/*
 * Declares the gamification data contract: player profile and its update, level ranking, missions,
 * meeting map and meeting history, leaderboard, achievements, a share-app reward, team candidates
 * and assignment, and meeting submission. Every method is suspend and returns a LiveData of
 * LiveDataValueWrapper, so callers start it from a coroutine and then observe the wrapped result.
 * Calls that take a Bundle get their request parameters from it; getRanking, getAchievements,
 * shareAppComplete and getExistingCandidates take no input.
 */
package pro.theboard.network.data.repositories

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

interface GamificationRepository {
  suspend fun getGamificationProfile(bndl: Bundle): LiveData<LiveDataValueWrapper<Player>>
  suspend fun getRanking(): LiveData<LiveDataValueWrapper<List<Level>>>
  suspend fun getMissions(bndl: Bundle): LiveData<LiveDataValueWrapper<List<Mission>>>
  suspend fun getMeetingMapsHistory(bndl: Bundle): LiveData<LiveDataValueWrapper<Loc>>
  suspend fun getLeaderboard(bndl: Bundle): LiveData<LiveDataValueWrapper<Scores>>
  suspend fun getMeetingsHistory(bndl: Bundle): LiveData<LiveDataValueWrapper<List<Meeting>>>
  /**
   * updateUser and assignCandidate both answer with a Player, the same type getGamificationProfile
   * yields.
   */
  suspend fun updateUser(bndl: Bundle): LiveData<LiveDataValueWrapper<Player>>
  suspend fun getAchievements(): LiveData<LiveDataValueWrapper<List<Achievement>>>
  suspend fun shareAppComplete(): LiveData<LiveDataValueWrapper<Rewards>>
  suspend fun getExistingCandidates(): LiveData<LiveDataValueWrapper<List<Team>>>
  suspend fun assignCandidate(bndl: Bundle): LiveData<LiveDataValueWrapper<Player>>
  suspend fun submitMeeting(bndl: Bundle): LiveData<LiveDataValueWrapper<Meeting>>
}
