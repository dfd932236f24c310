/*
 * Exposes gamification data through suspending repository calls, each built the same way. Every
 * method switches to Dispatchers.IO, asks the data source to fetch or submit something, then
 * returns one of the data source's LiveData properties. Callers therefore observe the result
 * through that LiveData rather than getting it as the call's value. Results arrive wrapped in
 * LiveDataValueWrapper. The repository keeps no state of its own; all shared state lives in the
 * data source, and each call pairs a trigger with the property that trigger feeds.
 */
package pro.theboard.network.data.repositories

import android.arch.lifecycle.LiveData
import android.os.Bundle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
import pro.theboard.network.data.store.GamificationDataSource

/**
 * Holds only the injected data source, and every method below delegates to it.
 */
class GamificationRepositoryImpl(
    private val gamificationDataSource: GamificationDataSource
) : GamificationRepository {

    /**
     * The data source work runs on the IO dispatcher while the caller suspends. The update is
     * triggered first, and only then is the updatePlayer property read and returned for the caller
     * to observe.
     */
    override suspend fun updateUser(bndl: Bundle): LiveData<LiveDataValueWrapper<Player>> {
        return withContext(Dispatchers.IO) {
            gamificationDataSource.updateUser(bndl)
            return@withContext gamificationDataSource.updatePlayer
        }
    }

    /**
     * Takes no Bundle. Only the fetchAchievements call and the achievaments property differ from
     * the pattern above.
     */
    override suspend fun getAchievements(): LiveData<LiveDataValueWrapper<List<Achievement>>> {
        return withContext(Dispatchers.IO) {
            gamificationDataSource.fetchAchievements()
            return@withContext gamificationDataSource.achievaments
        }
    }

    /**
     * The Bundle is passed through unchanged, so which keys it needs is decided by the data
     * source.
     */
    override suspend fun getMissions(bndl: Bundle): LiveData<LiveDataValueWrapper<List<Mission>>> {
        return withContext(Dispatchers.IO) {
            gamificationDataSource.fetchMissions(bndl)
            return@withContext gamificationDataSource.missions
        }
    }

    /**
     * The leaderboard comes back as a single Scores value, not a list.
     */
    override suspend fun getLeaderboard(bndl: Bundle): LiveData<LiveDataValueWrapper<Scores>> {
        return withContext(Dispatchers.IO) {
            gamificationDataSource.fetchLeaderboard(bndl)
            return@withContext gamificationDataSource.leaderboard
        }
    }

    override suspend fun getRanking(): LiveData<LiveDataValueWrapper<List<Level>>> {
        return withContext(Dispatchers.IO) {
            gamificationDataSource.fetchRanking()
            return@withContext gamificationDataSource.ranking
        }
    }

    /**
     * Uses the same Player wrapper type as updateUser, but reads it from a separate property,
     * gamifficationProfile.
     */
    override suspend fun getGamificationProfile(bndl: Bundle): LiveData<LiveDataValueWrapper<Player>> {
        return withContext(Dispatchers.IO) {
            gamificationDataSource.fetchGamificationProfile(bndl)
            return@withContext gamificationDataSource.gamifficationProfile
        }
    }

    /**
     * The trigger and its result share the name submitMeeting. The method call starts the
     * submission, and the property of that name carries the resulting Meeting.
     */
    override suspend fun submitMeeting(bndl: Bundle): LiveData<LiveDataValueWrapper<Meeting>> {
        return withContext(Dispatchers.IO) {
            gamificationDataSource.submitMeeting(bndl)
            return@withContext gamificationDataSource.submitMeeting
        }
    }

    override suspend fun getMeetingsHistory(bndl: Bundle): LiveData<LiveDataValueWrapper<List<Meeting>>> {
        return withContext(Dispatchers.IO) {
            gamificationDataSource.fetchMeetingsHistory(bndl)
            return@withContext gamificationDataSource.meetingsHistory
        }
    }

    /**
     * Yields a single Loc value rather than a list.
     */
    override suspend fun getMeetingMapsHistory(bndl: Bundle): LiveData<LiveDataValueWrapper<Loc>> {
        return withContext(Dispatchers.IO) {
            gamificationDataSource.fetchMeetingMapsHistory(bndl)
            return@withContext gamificationDataSource.meetingMapsHistory
        }
    }

    override suspend fun getExistingCandidates(): LiveData<LiveDataValueWrapper<List<Team>>> {
        return withContext(Dispatchers.IO) {
            gamificationDataSource.fetchExistingCandidates()
            return@withContext gamificationDataSource.existingCandidates
        }
    }

    /**
     * The result of the assignment is read back as a Player from asignedCandidate.
     */
    override suspend fun assignCandidate(bndl: Bundle): LiveData<LiveDataValueWrapper<Player>> {
        return withContext(Dispatchers.IO) {
            gamificationDataSource.assignCandidate(bndl)
            return@withContext gamificationDataSource.asignedCandidate
        }
    }

    /**
     * Takes no input. The Rewards result is read from the data source property named like the
     * method.
     */
    override suspend fun shareAppComplete(): LiveData<LiveDataValueWrapper<Rewards>> {
        return withContext(Dispatchers.IO) {
            gamificationDataSource.shareAppComplete()
            return@withContext gamificationDataSource.shareAppComplete
        }
    }


}
