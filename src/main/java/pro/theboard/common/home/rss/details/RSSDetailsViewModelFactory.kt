package pro.theboard.common.home.rss.details

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import pro.theboard.network.data.api.BoardRSSApiService
import pro.theboard.network.data.repositories.BoardRSSRepositoryImpl
import pro.theboard.network.data.store.RSSDataSourceImpl
import pro.theboard.network.data.store.RssDataStore

/**
 * Builds the RSS repository for the details pager from the RSS API service (feed and article
 * requests) and the local RSS store (favourites), so each pager gets its own data source.
 */
class RSSDetailsViewModelFactory(private val rssApiService: BoardRSSApiService,
                                 private val localRssStore: RssDataStore) : ViewModelProvider.NewInstanceFactory() {

    /**
     * Each create call builds a new data source and repository; the factory keeps only the service
     * and the store.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Every requested class gets an RSSDetailsModelView, so the unchecked cast only holds
        // when this factory is asked for RSSDetailsModelView.
        return RSSDetailsModelView(BoardRSSRepositoryImpl(RSSDataSourceImpl(this.rssApiService, this.localRssStore))) as T
    }
}
