/*
 * Builds MainGamificationViewModel with the app-config and gamification repositories, because the
 * default factory only calls no-argument constructors.
 */
package pro.theboard.common.sdp_leaderboard

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider

import pro.theboard.network.data.repositories.ApplicationConfigRepository
import pro.theboard.network.data.repositories.GamificationRepository

class GamificationViewModelFactory(private val settingsRepository: ApplicationConfigRepository,
                                   private val repository: GamificationRepository) : ViewModelProvider.NewInstanceFactory() {

    /**
     * A MainGamificationViewModel comes back for any requested class, so the cast only holds when
     * that class is requested.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = MainGamificationViewModel(settingsRepository, repository) as T
}
