/*
 * Fetches and submits gamification data for the signed-in account, such as player profile,
 * achievements, missions, leaderboard, ranking, meeting history and candidate teams. Every suspend
 * method follows the same path: it reads the account and player ids from Account settings, adds
 * any options found in an optional Bundle, and calls GamificationApiService. It then passes that
 * result to handleNetworkRequest together with one target MutableLiveData and
 * handleGamificationErrors as the error mapper. Callers observe the exposed LiveData properties
 * and call the matching suspend method to refresh them. The only shared state is these LiveData
 * holders.
 */
package pro.theboard.network.data.store

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.os.Bundle

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import org.json.JSONObject

import pro.theboard.common.sdp_leaderboard.meeting_history.MainMeetingsHistoryFragment
import pro.theboard.common.sdp_leaderboard.meeting_history.list.ListMeetingsFragment
import pro.theboard.network.data.AbstractDataSource
import pro.theboard.network.data.api.CandidateBODY
import pro.theboard.network.data.api.GamificationApiService
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.gamification.achievement.Achievement
import pro.theboard.network.data.models.gamification.leaderboard.Scores
import pro.theboard.network.data.models.gamification.map.Loc
import pro.theboard.network.data.models.gamification.meeting.LocationData
import pro.theboard.network.data.models.gamification.meeting.LocationGeometry
import pro.theboard.network.data.models.gamification.meeting.Meeting
import pro.theboard.network.data.models.gamification.mission.Mission
import pro.theboard.network.data.models.gamification.player.Level
import pro.theboard.network.data.models.gamification.player.Path
import pro.theboard.network.data.models.gamification.player.Player
import pro.theboard.network.data.models.gamification.player.Team
import pro.theboard.network.data.models.gamification.rewards.Rewards
import pro.theboard.storage.Account
import pro.theboard.utils.extensions.parseGamificationError

import retrofit2.HttpException

class GamificationDataSourceImpl(
    private val apiService: GamificationApiService) : AbstractDataSource(), GamificationDataSource {

    /**
     * These private MutableLiveData fields are the write side; each request method posts into
     * exactly one of them through handleNetworkRequest, and the properties below hand out the same
     * objects for observation.
     */
    private val existingCandidatesLiveData = MutableLiveData<LiveDataValueWrapper<List<Team>>>()
    private val asignedCandidateLiveData = MutableLiveData<LiveDataValueWrapper<Player>>()
    private val gamificationProfileLiveData = MutableLiveData<LiveDataValueWrapper<Player>>()
    private val meetingsHistoryMapLiveData = MutableLiveData<LiveDataValueWrapper<Loc>>()
    private val meetingsHistoryLiveData = MutableLiveData<LiveDataValueWrapper<List<Meeting>>>()
    private val submitMeetingLiveData = MutableLiveData<LiveDataValueWrapper<Meeting>>()
    private val missionsLiveData = MutableLiveData<LiveDataValueWrapper<List<Mission>>>()
    private val achievamentsLiveData = MutableLiveData<LiveDataValueWrapper<List<Achievement>>>()
    private val leaderboardLiveData = MutableLiveData<LiveDataValueWrapper<Scores>>()
    private val rankingLiveData = MutableLiveData<LiveDataValueWrapper<List<Level>>>()
    private val updatePlayerLiveData = MutableLiveData<LiveDataValueWrapper<Player>>()
    private val shareAppCompleteLiveData = MutableLiveData<LiveDataValueWrapper<Rewards>>()

    /**
     * Where a type is declared, callers see read-only LiveData; properties without a declared
     * type, such as existingCandidates and meetingsHistory, are inferred as the MutableLiveData of
     * their backing field.
     */
    override val shareAppComplete: LiveData<LiveDataValueWrapper<Rewards>> get() = shareAppCompleteLiveData
    override val updatePlayer: LiveData<LiveDataValueWrapper<Player>> get() = updatePlayerLiveData
    override val existingCandidates = existingCandidatesLiveData
    override val asignedCandidate: LiveData<LiveDataValueWrapper<Player>> = asignedCandidateLiveData
    override val gamifficationProfile: LiveData<LiveDataValueWrapper<Player>> = gamificationProfileLiveData
    override val meetingMapsHistory: LiveData<LiveDataValueWrapper<Loc>> = meetingsHistoryMapLiveData
    override val meetingsHistory = meetingsHistoryLiveData
    override val submitMeeting: LiveData<LiveDataValueWrapper<Meeting>> = submitMeetingLiveData
    override val ranking = rankingLiveData
    override val leaderboard: LiveData<LiveDataValueWrapper<Scores>> = leaderboardLiveData
    override val missions = missionsLiveData
    override val achievaments = achievamentsLiveData

    // Turns an HTTP failure into a user-facing message; any other error yields an empty string.
    private fun handleGamificationErrors(ex: Throwable?): String {
        // Starting from an empty string means a null throwable, or any failure that is not an
        // HttpException, is returned as "".
        var errorMessage = ""

        if (ex is HttpException) {
            // A non-200 status, for example 404 or 500, is turned into text by
            // parseGamificationError on the exception; a 200 status falls back to the generic
            // network-troubles string, formatted with an empty argument.
            errorMessage = if (ex.code() != 200) {
                ex.parseGamificationError()
            } else {
                Sydalio.getString(R.string.dialog_network_troubles, "")
            }
        }
        return errorMessage
    }

    override suspend fun updateUser(args: Bundle?) {
        // The body carries the cached profile's name, which is null when getGamificationProfile
        // returns null, plus the account id; the player id is passed to updateName separately.
        val body = GamificationApiService.PlayerData(
            Account.getAccountSettings().getGamificationProfile()?.name,
            Account.getAccountSettings().getGamificationAccountId())

        val playerId = Account.getAccountSettings().getPlayerId()
        handleNetworkRequest(
            updatePlayerLiveData,
            apiService.updateName(body, playerId),
            errorHandler = ::handleGamificationErrors)
    }

    /**
     * The account id and player id are read from account settings on every call, not cached in
     * this class.
     */
    override suspend fun fetchAchievements() {
        val gamificationAccountId = Account.getAccountSettings().getGamificationAccountId()
        val playerId = Account.getAccountSettings().getPlayerId()
        return handleNetworkRequest(
            achievamentsLiveData,
            apiService.getAchievements(gamificationAccountId, playerId),
            errorHandler = ::handleGamificationErrors)
    }

    override suspend fun fetchMissions(args: Bundle?) {
        val gamificationAccountId = Account.getAccountSettings().getGamificationAccountId()
        val playerId = Account.getAccountSettings().getPlayerId()
        return handleNetworkRequest(
            missionsLiveData,
            apiService.getMissions(gamificationAccountId, playerId),
            errorHandler = ::handleGamificationErrors)
    }

    /**
     * A null bundle becomes Bundle.EMPTY, so the tag falls back to Scores.INDIVIDUAL and the page
     * offset to 0.
     */
    override suspend fun fetchLeaderboard(bundle: Bundle?) {
        val args = bundle ?: Bundle.EMPTY
        val tag = args.getString(Path.TAG, Scores.INDIVIDUAL)
        val offset = args.getInt(ListMeetingsFragment.OFFSET, 0)
        var regionName: String? = null

        // A region name is sent only for the INDIVIDUAL and CANDIDATE tags; any other tag leaves
        // it null, so the leaderboard is requested without a region.
        if (tag == Scores.INDIVIDUAL) {
            regionName = Account.getAccountSettings().getRegionName()
        } else if (tag == Scores.CANDIDATE) {
            regionName = Account.getAccountSettings().getRegionName()
        }

        val gamificationAccountId = Account.getAccountSettings().getGamificationAccountId()

        return handleNetworkRequest(
            leaderboardLiveData,
            apiService.getLeaderboard(
                tag,
                regionName,
                gamificationAccountId,
                offset),
            errorHandler = ::handleGamificationErrors)
    }

    override suspend fun fetchRanking() {
        val gamificationAccountId = Account.getAccountSettings().getGamificationAccountId()
        return handleNetworkRequest(
            rankingLiveData,
            apiService.getRanking(gamificationAccountId),
            errorHandler = ::handleGamificationErrors)
    }

    /**
     * The player id is passed before the account id here, the reverse of the order used for
     * getAchievements and getMissions.
     */
    override suspend fun fetchGamificationProfile(args: Bundle?) {
        val accountSettings = Account.getAccountSettings()
        val gamificationAccountId = accountSettings.getGamificationAccountId()
        val playerId = accountSettings.getPlayerId()

        return handleNetworkRequest(
            gamificationProfileLiveData,
            apiService.getGamificationProfile(playerId, gamificationAccountId),
            errorHandler = ::handleGamificationErrors)
    }

    override suspend fun submitMeeting(bundle: Bundle?) {
        val args = bundle ?: Bundle.EMPTY
        val accountSettings = Account.getAccountSettings()

        // Without a Meeting.COUNT entry the submission counts as 1 meeting.
        val count = args.getInt(Meeting.COUNT, 1)

        val gamificationAccountId = accountSettings.getGamificationAccountId()
        val playerId = accountSettings.getPlayerId()

        // The address is wrapped as a one-field JSON object; JSONObject.quote adds the quotes and
        // escapes, so 5th "Ave" becomes {"address":"5th \"Ave\""}. A missing address goes through
        // the string template as the text null, giving {"address":"null"}.
        val address = "{\"address\":" + JSONObject.quote("${args.getString(LocationData.ADDRESS)}") + "}"

        // getStringArray returns null when the key is absent, and that null goes into the body
        // unchanged.
        val visibility = args.getStringArray(LocationData.TAG)

        // Without a LocationGeometry in the bundle, the coordinates are sent as an empty string
        // rather than null.
        val coordinates = args.getParcelable<LocationGeometry?>(LocationGeometry.TAG)?.convertCoorditnatesToString() ?: ""

        val meeting = GamificationApiService.SubmitMeeting(
            gamificationAccountId,
            playerId,
            address,
            visibility,
            count,
            coordinates)

        return handleNetworkRequest(
            submitMeetingLiveData,
            apiService.submitMeeting(meeting),
            errorHandler = ::handleGamificationErrors)
    }

    override suspend fun fetchMeetingMapsHistory(bundle: Bundle?) {
        val args = bundle ?: Bundle.EMPTY

        val accountSettings = Account.getAccountSettings()

        val gamificationAccountId = accountSettings.getGamificationAccountId()

        var playerId: String? = null
        var regionName: String? = null

        // Coordinates and visibility are forwarded as raw strings and stay null when the bundle
        // lacks them.
        val coordiantes = args.getString(LocationGeometry.COORDINATES, null)
        val visibility = args.getString(LocationGeometry.VISIBILITY, null)

        val sortBy = args.getInt(MainMeetingsHistoryFragment.MEETING_FILTER, 0)
        // The tag is fixed, so this query asks only for had-meeting entries.
        val tag = "had-meeting"

        // Personal filter narrows by player, region filter by region; otherwise neither is sent.
        if (sortBy == MainMeetingsHistoryFragment.PERSONAL_SORT) {

            playerId = accountSettings.getPlayerId()

        } else if (sortBy == MainMeetingsHistoryFragment.REGION_SORT) {

            regionName = accountSettings.getRegionName()

        }


        return handleNetworkRequest(
            meetingsHistoryMapLiveData,
            apiService.getMeetingMaps(gamificationAccountId, tag, playerId, regionName, coordiantes, visibility),
            errorHandler = ::handleGamificationErrors)
    }


    /**
     * Builds the same query as fetchMeetingMapsHistory, with the same filter rules, but posts a
     * list of meetings. It also reads a page offset, which defaults to 0 for the first page.
     */
    override suspend fun fetchMeetingsHistory(bundle: Bundle?) {
        val args = bundle ?: Bundle.EMPTY

        val accountSettings = Account.getAccountSettings()

        val gamificationAccountId = accountSettings.getGamificationAccountId()

        var playerId: String? = null
        var regionName: String? = null

        val coordiantes = args.getString(LocationGeometry.COORDINATES, null)
        val visibility = args.getString(LocationGeometry.VISIBILITY, null)

        val sortBy = args.getInt(MainMeetingsHistoryFragment.MEETING_FILTER, 0)
        val tag = "had-meeting"
        val offset = args.getInt(ListMeetingsFragment.OFFSET, 0)

        if (sortBy == MainMeetingsHistoryFragment.PERSONAL_SORT) {

            playerId = accountSettings.getPlayerId()

        } else if (sortBy == MainMeetingsHistoryFragment.REGION_SORT) {

            regionName = accountSettings.getRegionName()

        }


        return handleNetworkRequest(
            meetingsHistoryLiveData,
            apiService.getMeetings(
                gamificationAccountId,
                tag,
                playerId,
                regionName,
                coordiantes,
                visibility,
                offset = offset),
            errorHandler = ::handleGamificationErrors)
    }

    override suspend fun assignCandidate(bundle: Bundle?) {
        val args = bundle ?: Bundle.EMPTY
        // A bundle without Team.TAG sends an empty team name. The body pairs the team with the
        // account id, while the player id is passed separately.
        val team = args.getString(Team.TAG, "")
        val playerId = Account.getAccountSettings().getPlayerId()
        val gamificationAccountId = Account.getAccountSettings().getGamificationAccountId()
        val body = CandidateBODY(team, gamificationAccountId)

        handleNetworkRequest(
            asignedCandidateLiveData,
            apiService.assignCandidate(body, playerId),
            errorHandler = ::handleGamificationErrors)
    }

    override suspend fun fetchExistingCandidates() {
        val accountSettings = Account.getAccountSettings()

        // Candidate teams are requested for the account and the region name from account settings.
        handleNetworkRequest(
            existingCandidatesLiveData,
            apiService.getCandidates(accountSettings.getGamificationAccountId(), accountSettings.getRegionName()),
            errorHandler = ::handleGamificationErrors)
    }

    /**
     * Reports a completed app share for the current account and player; the Rewards result is
     * posted to shareAppCompleteLiveData.
     */
    override suspend fun shareAppComplete() {
        val accountSettings = Account.getAccountSettings()
        handleNetworkRequest(
            shareAppCompleteLiveData,
            apiService.shareAppComplete(GamificationApiService.UserData(accountSettings.getGamificationAccountId(), accountSettings.getPlayerId())),
            errorHandler = ::handleGamificationErrors)
    }
}
