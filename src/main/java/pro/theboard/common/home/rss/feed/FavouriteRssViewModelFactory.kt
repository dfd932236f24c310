package pro.theboard.common.home.rss.feed

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import pro.theboard.network.data.repositories.BoardRSSRepository

/**
 * Hands the repository to FavouriteRssViewModel, which a no-argument construction could not
 * supply.
 */
class FavouriteRssViewModelFactory(private val rssRepository: BoardRSSRepository) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Every requested class gets a FavouriteRssViewModel, so the unchecked cast only holds
        // when this factory is asked for FavouriteRssViewModel.
        return FavouriteRssViewModel(this.rssRepository) as T
    }
}
