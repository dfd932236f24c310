/*
 * Supplies a ViewModelProvider with a HubModelView built from the three repositories passed to
 * this factory.
 */
package pro.theboard.common.home

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import pro.theboard.network.data.repositories.ApplicationConfigRepository
import pro.theboard.network.data.repositories.BoardRSSRepository
import pro.theboard.network.data.repositories.CardsRepository

class HubViewModelFactory(private val settingsRepository: ApplicationConfigRepository,
                          private val cardsRepository: CardsRepository,
                          private val rssRepository: BoardRSSRepository) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is not consulted, so every request yields a new HubModelView that shares the
        // same three repository instances.
        return HubModelView(this.settingsRepository, this.cardsRepository, this.rssRepository) as T
    }
}
