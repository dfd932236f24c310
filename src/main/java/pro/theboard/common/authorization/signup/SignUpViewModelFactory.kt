/*
 * Supplies SingUpViewModel instances to ViewModelProvider, holding the four repositories it needs
 * and passing them into each new view model.
 */
package pro.theboard.common.authorization.signup

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider

import pro.theboard.network.data.repositories.ApplicationConfigRepository
import pro.theboard.network.data.repositories.BoardAuthentificationRepository
import pro.theboard.network.data.repositories.BoardProfileRepository
import pro.theboard.network.data.repositories.CardsRepository

class SignUpViewModelFactory(private val settingsRepository: ApplicationConfigRepository,
                             private val profileRepository: BoardProfileRepository,
                             private val cardsRepository: CardsRepository,
                             private val authRepository: BoardAuthentificationRepository) : ViewModelProvider.NewInstanceFactory() {

    /**
     * Builds a SingUpViewModel for any requested modelClass, with an unchecked cast to T. The view
     * model takes authRepository third and cardsRepository fourth, so the arguments are reordered
     * relative to this constructor.
     */
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return SingUpViewModel(settingsRepository, profileRepository, authRepository, cardsRepository) as T
    }
}
