/*
 * Lets ViewModelProvider build NewMeetingsViewModel with the two repositories it needs, since the
 * default factory only calls no-argument constructors.
 */
package pro.theboard.common.sdp_leaderboard.new_meeting

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider

import pro.theboard.network.data.repositories.ApplicationConfigRepository
import pro.theboard.network.data.repositories.GamificationRepository

class NewMeetingViewModelFactory(private val settingsRepository: ApplicationConfigRepository, private val repository: GamificationRepository) : ViewModelProvider.NewInstanceFactory() {
    /**
     * modelClass is ignored. Every call builds a new NewMeetingsViewModel and casts it unchecked
     * to T.
     */
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return NewMeetingsViewModel(settingsRepository, repository) as T
    }
}
