/*
 * Builds LoginOnboardingViewModel for ViewModelProvider, passing this factory's four repositories
 * into the view model's constructor.
 */
package pro.theboard.common.authorization.general

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider

import pro.theboard.network.data.repositories.ApplicationConfigRepository
import pro.theboard.network.data.repositories.BoardAuthentificationRepository
import pro.theboard.network.data.repositories.BoardProfileRepository
import pro.theboard.network.data.repositories.CardsRepository

class LoginOnboardingViewModelFactory(private val settingsRepository: ApplicationConfigRepository,
                                      private val profileRepository: BoardProfileRepository,
                                      private val cardsRepository: CardsRepository,
                                      private val authRepository:BoardAuthentificationRepository):ViewModelProvider.NewInstanceFactory(){
    @Override
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // The view model takes authRepository third and cardsRepository fourth, the reverse of
        // this factory's order. The cast is unchecked: whatever modelClass is asked for, a
        // LoginOnboardingViewModel comes back.
        return LoginOnboardingViewModel(settingsRepository, profileRepository, authRepository, cardsRepository) as T
    }

}
