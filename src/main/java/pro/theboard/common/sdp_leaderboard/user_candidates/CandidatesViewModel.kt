/*
 * Wraps three repository calls as lazily started Deferred jobs, each resolving to LiveData
 * wrapping the gamification settings, a team list or the assigned player. Nothing runs until the
 * caller starts or awaits the Deferred, and each call creates a new job. The jobs live in
 * GlobalScope, so clearing this ViewModel does not cancel them.
 */
package pro.theboard.common.sdp_leaderboard.user_candidates

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel
import android.os.Bundle

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.gamification.GamificationSettings
import pro.theboard.network.data.models.gamification.player.Player
import pro.theboard.network.data.models.gamification.player.Team
import pro.theboard.network.data.repositories.ApplicationConfigRepository
import pro.theboard.network.data.repositories.GamificationRepository

class CandidatesViewModel(
    private val settingsRepository: ApplicationConfigRepository,
    private val repository: GamificationRepository
) : ViewModel() {

    /**
     * With no argument, Bundle.EMPTY is passed straight through to fetchGamificationConfig.
     */
    fun getGamificationSettings(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<GamificationSettings>>> = GlobalScope
        .async(start = CoroutineStart.LAZY) {
            settingsRepository.fetchGamificationConfig(bndl)
        }

    fun getExistingCandidates(): Deferred<LiveData<LiveDataValueWrapper<List<Team>>>> = GlobalScope
        .async(start = CoroutineStart.LAZY) {
            repository.getExistingCandidates()
        }

    /**
     * The bundle goes to the repository unchanged; this class reads nothing from it.
     */
    fun assignCandidate(bndl: Bundle): Deferred<LiveData<LiveDataValueWrapper<Player>>> = GlobalScope
        .async(start = CoroutineStart.LAZY) {
            repository.assignCandidate(bndl)
        }
}
