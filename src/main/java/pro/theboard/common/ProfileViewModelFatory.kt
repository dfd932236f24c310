/*
 * Builds ProfileViewModel instances for ViewModelProvider, handing them the three repositories
 * this factory was constructed with.
 */
package pro.theboard.common

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider

import pro.theboard.network.data.repositories.BoardAuthentificationRepository
import pro.theboard.network.data.repositories.BoardProfileRepository
import pro.theboard.network.data.repositories.CardsRepository

class ProfileViewModelFatory(
        private val profileRepository: BoardProfileRepository,
        private val cardsRepository: CardsRepository,
        private val authRepository: BoardAuthentificationRepository
) : ViewModelProvider.NewInstanceFactory() {


    /**
     * create ignores modelClass and always returns a ProfileViewModel cast to T, so the unchecked
     * cast only holds when a ProfileViewModel was requested.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return ProfileViewModel(
                profileRepository,
                cardsRepository,
                authRepository
        ) as T
    }

}
