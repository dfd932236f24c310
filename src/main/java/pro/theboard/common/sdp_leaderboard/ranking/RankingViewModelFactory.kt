/*
 * Supplies a ViewModelProvider with a RankingViewModel built from the two repositories given to
 * this factory.
 */
package pro.theboard.common.sdp_leaderboard.ranking

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import pro.theboard.network.data.repositories.ApplicationConfigRepository
import pro.theboard.network.data.repositories.GamificationRepository

class RankingViewModelFactory(private val settingsRepository: ApplicationConfigRepository, private val repository: GamificationRepository) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This returns a RankingViewModel whatever modelClass asks for, so the factory must only
        // be used to request RankingViewModel.
        return RankingViewModel(this.settingsRepository, this.repository) as T
    }
}
