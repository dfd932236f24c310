/*
 * Creates InitialAuthModelView for ViewModelProvider and hands it the three repositories this
 * factory was built with, so every model it creates shares those same repository instances.
 */
package pro.theboard.common.authorization

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider

import pro.theboard.network.data.repositories.ApplicationConfigRepository
import pro.theboard.network.data.repositories.BoardProfileRepository
import pro.theboard.network.data.repositories.CardsRepository

/**
 * The [ViewModelProvider.Factory] implementation to create new instance
 * of the [InitialAuthModelView].
 */
class InitialAuthViewModelFactory(
    private val settingsRepository: ApplicationConfigRepository,
    private val profileRepository: BoardProfileRepository,
    private val cardsRepository: CardsRepository
) : ViewModelProvider.NewInstanceFactory() {

    /**
     * modelClass is never inspected; each call builds a new InitialAuthModelView and casts it to T
     * without a check.
     */
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return InitialAuthModelView(settingsRepository, profileRepository, cardsRepository) as T
    }
}
