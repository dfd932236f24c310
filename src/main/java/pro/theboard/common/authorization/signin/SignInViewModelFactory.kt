/*
 * Builds the sign-in screen's view model for the Android lifecycle ViewModelProvider, handing it
 * the four repositories supplied at construction.
 */
package pro.theboard.common.authorization.signin

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider

import pro.theboard.network.data.repositories.ApplicationConfigRepository
import pro.theboard.network.data.repositories.BoardAuthentificationRepository
import pro.theboard.network.data.repositories.BoardProfileRepository
import pro.theboard.network.data.repositories.CardsRepository

class SignInViewModelFactory(
        private val settingsRepository: ApplicationConfigRepository,
        private val profileRepository: BoardProfileRepository,
        private val cardsRepository: CardsRepository,
        private val authRepository: BoardAuthentificationRepository
) : ViewModelProvider.NewInstanceFactory() {

    /**
     * Always returns a new SignViewModelView whatever modelClass asks for; the cardsRepository and
     * authRepository arguments are swapped here to match that constructor's order.
     */
    override fun <T : ViewModel?> create(modelClass: Class<T>): T =
            SignViewModelView(settingsRepository, profileRepository, authRepository, cardsRepository) as T

}
