/*
 * Offers two lazy, deferred lookups: one for gamification settings and one for the level ranking.
 * Each wraps one repository call in a GlobalScope coroutine, and that call only runs once the
 * caller starts or awaits the returned Deferred.
 */
package pro.theboard.common.sdp_leaderboard.ranking

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel
import android.os.Bundle
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.gamification.GamificationSettings
import pro.theboard.network.data.models.gamification.player.Level
import pro.theboard.network.data.repositories.ApplicationConfigRepository
import pro.theboard.network.data.repositories.GamificationRepository

class RankingViewModel(private val settingsRepository: ApplicationConfigRepository, private val repository: GamificationRepository) : ViewModel() {

    /**
     * Callers with no arguments to pass get Bundle.EMPTY, which is forwarded unchanged to
     * fetchGamificationConfig.
     */
    fun getGamificationSettings(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<GamificationSettings>>> {
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            this@RankingViewModel.settingsRepository.fetchGamificationConfig(bndl)
        }
    }

    /**
     * Each read of this property builds a new Deferred, so nothing is cached and every started
     * read calls getRanking again.
     */
    val ranking: Deferred<LiveData<LiveDataValueWrapper<List<Level>>>>
        get() = GlobalScope.async(start = CoroutineStart.LAZY) {
            this@RankingViewModel.repository.getRanking()
        }
}
