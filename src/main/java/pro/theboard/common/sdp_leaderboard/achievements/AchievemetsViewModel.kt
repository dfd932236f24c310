/*
 * Gives the achievements screen two lazy requests, one for the gamification settings and one for
 * the achievement list, each resolving to the repository's LiveData.
 */
package pro.theboard.common.sdp_leaderboard.achievements

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel
import android.os.Bundle

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.gamification.GamificationSettings
import pro.theboard.network.data.models.gamification.achievement.Achievement
import pro.theboard.network.data.repositories.ApplicationConfigRepository
import pro.theboard.network.data.repositories.GamificationRepository

class AchievemetsViewModel(private val settingsRepository: ApplicationConfigRepository,
                           private val repository: GamificationRepository) : ViewModel() {

    /**
     * The LAZY start means nothing is fetched until the caller awaits or starts the Deferred. Each
     * call makes a fresh Deferred in GlobalScope, which is not tied to this view model.
     */
    fun getGamificationSettings(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<GamificationSettings>>> = GlobalScope.async(start = CoroutineStart.LAZY) {
        settingsRepository.fetchGamificationConfig(bndl)
    }

    /**
     * The same lazy, fresh-per-call pattern, used for the achievement list.
     */
    fun getAchievements(): Deferred<LiveData<LiveDataValueWrapper<List<Achievement>>>> = GlobalScope.async(start = CoroutineStart.LAZY) {
        repository.getAchievements()
    }
}
