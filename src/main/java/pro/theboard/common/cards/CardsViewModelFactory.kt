package pro.theboard.common.cards

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider

import pro.theboard.network.data.repositories.CardsRepository

/**
 * Hands every view model request a CardsViewModel that shares the repository given here.
 */
class CardsViewModelFactory(private val repository: CardsRepository) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Every requested class gets a CardsViewModel, so the unchecked cast only holds when this
        // factory is asked for CardsViewModel.
        @Suppress("UNCHECKED_CAST")
        return CardsViewModel(repository) as T
    }
}
