/*
 * Returns a CandidatesViewModel built from the two stored repositories whatever class is
 * requested; the cast to T is unchecked, so asking for another ViewModel type fails only where the
 * result is used.
 */
package pro.theboard.common.sdp_leaderboard.user_candidates

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider

import pro.theboard.network.data.repositories.ApplicationConfigRepository
import pro.theboard.network.data.repositories.GamificationRepository

class CandidatesViewModelFactory(private val settingsRepository: ApplicationConfigRepository,
                                 private val repository: GamificationRepository) : ViewModelProvider.NewInstanceFactory() {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = CandidatesViewModel(settingsRepository, repository) as T
}
