/*
 * Gives the leaderboard screen lazy requests for the gamification settings and for the
 * leaderboard. The leaderboard query reads its parameters from the shared bndl.
 */
package pro.theboard.common.sdp_leaderboard.leaderboard

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel
import android.os.Bundle

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.gamification.GamificationSettings
import pro.theboard.network.data.models.gamification.leaderboard.Scores
import pro.theboard.network.data.repositories.ApplicationConfigRepository
import pro.theboard.network.data.repositories.GamificationRepository

class LeaderboardViewModel(private val settingsRepository: ApplicationConfigRepository,
                           private val repository: GamificationRepository) : ViewModel() {

    /**
     * Request parameters of the leaderboard query (path tag and offset). They are read when a
     * request actually runs.
     */
    val bndl: Bundle = Bundle()

    /**
     * The LAZY start means no fetch happens until the Deferred is awaited or started. Each call
     * builds a new Deferred in GlobalScope.
     */
    fun getGamificationSettings(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<GamificationSettings>>> = GlobalScope.async(start = CoroutineStart.LAZY) {
        settingsRepository.fetchGamificationConfig(bndl)
    }

    /**
     * This is a getter, so every read creates a new lazy request. Set bndl before awaiting,
     * because the request reads it only when it runs.
     */
    val leaderboard: Deferred<LiveData<LiveDataValueWrapper<Scores>>>
        get() = GlobalScope.async(start = CoroutineStart.LAZY) {
            repository.getLeaderboard(bndl)
        }
}
