package pro.theboard.common.setupflow

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider

import pro.theboard.network.data.repositories.BoardProfileRepository

/**
 * Builds the setup flow's ProfileViewModel with its profile repository, since the default factory
 * can only call a no-argument constructor.
 */
class ProfileViewModelFatory(private val profileRepository: BoardProfileRepository) : ViewModelProvider.NewInstanceFactory() {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // modelClass is ignored. Every request returns a ProfileViewModel built with this
        // repository.
        return ProfileViewModel(profileRepository) as T
    }
}
