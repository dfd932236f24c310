/*
 * Gives the meeting history screens lazy requests for the gamification settings, the meeting list
 * and the map's meeting data. The last two read their parameters from the shared bndl.
 */
package pro.theboard.common.sdp_leaderboard.meeting_history

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel
import android.os.Bundle

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.gamification.GamificationSettings
import pro.theboard.network.data.models.gamification.map.Loc
import pro.theboard.network.data.models.gamification.meeting.Meeting
import pro.theboard.network.data.repositories.ApplicationConfigRepository
import pro.theboard.network.data.repositories.GamificationRepository

class MeetingsViewModel(private val settingsRepository: ApplicationConfigRepository,
                        private val repository: GamificationRepository) : ViewModel() {

    /**
     * Request parameters of the history queries (filter, offset, camera centre, radius). They are
     * read when a request actually runs.
     */
    val bndl: Bundle = Bundle()

    /**
     * The LAZY start means nothing is fetched until the Deferred is awaited or started. Each call
     * builds a new Deferred in GlobalScope, which is not cancelled with this view model.
     */
    fun getGamificationSettings(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<GamificationSettings>>> = GlobalScope.async(start = CoroutineStart.LAZY) {
        settingsRepository.fetchGamificationConfig(bndl)
    }

    /**
     * The list query reads bndl only when the request runs, so changes made before awaiting are
     * included.
     */
    fun getMeetingsHistory(): Deferred<LiveData<LiveDataValueWrapper<List<Meeting>>>> = GlobalScope.async(start = CoroutineStart.LAZY) {
        repository.getMeetingsHistory(bndl)
    }

    /**
     * This is a getter, so every read creates a new lazy request for the map data.
     */
    val meetingsMapHistory: Deferred<LiveData<LiveDataValueWrapper<Loc>>>
        get() = GlobalScope.async(start = CoroutineStart.LAZY) {
            repository.getMeetingMapsHistory(bndl)
        }
}
