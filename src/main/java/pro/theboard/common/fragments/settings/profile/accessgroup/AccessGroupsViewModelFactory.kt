package pro.theboard.common.fragments.settings.profile.accessgroup

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider

import pro.theboard.network.data.repositories.BoardProfileRepository

/**
 * Builds AccessGroupsViewModel with the profile repository, since the default factory can only
 * call a no-argument constructor.
 */
class AccessGroupsViewModelFactory(private val repository: BoardProfileRepository) : ViewModelProvider.NewInstanceFactory() {

    /**
     * The cast holds only when AccessGroupsViewModel is requested; any other class gets one too.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return AccessGroupsViewModel(repository) as T
    }
}
