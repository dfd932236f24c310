/*
 * Implements BoardRSSRepository by forwarding each request to an RSSDataSource on the IO
 * dispatcher. Every method keeps the same two-step order: it first passes the caller's Bundle to a
 * data-source call that starts the work and discards that call's result, then returns the LiveData
 * that the data source exposes through a matching getter. Callers observe the returned LiveData
 * rather than receiving a direct value.
 */
package pro.theboard.network.data.repositories

import android.arch.lifecycle.LiveData
import android.os.Bundle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.rss.RSSCategory
import pro.theboard.network.data.models.rss.RssFeed
import pro.theboard.network.data.models.rss.RssItem
import pro.theboard.network.data.store.RSSDataSource

class BoardRSSRepositoryImpl(private val rssDataStore: RSSDataSource) : BoardRSSRepository {

    override suspend fun fetchRssCategories(bndl: Bundle): LiveData<LiveDataValueWrapper<List<RSSCategory>>> {
        // withContext suspends the caller until both calls finish on an IO thread, then returns
        // the block's last expression, which is the getter's LiveData.
        return withContext(Dispatchers.IO) {
            rssDataStore.fetchRssCategories(bndl)
            rssDataStore.getCategoriesRssCategories()
        }
    }

    override suspend fun addToFavouritesRssItem(bndl: Bundle): LiveData<LiveDataValueWrapper<Any>> {
        return withContext(Dispatchers.IO) {
            rssDataStore.addToFavouritesRssItem(bndl)
            rssDataStore.getFavouriteRss()
        }
    }

    override suspend fun fetchRssFeed(bndl: Bundle): LiveData<LiveDataValueWrapper<RssFeed>> {
        return withContext(Dispatchers.IO) {
            rssDataStore.fetchRssFeed(bndl)
            rssDataStore.getRssFeed()
        }
    }

    override suspend fun fetchFavouriteRssFeed(bndl: Bundle): LiveData<LiveDataValueWrapper<RssFeed>> {
        return withContext(Dispatchers.IO) {
            rssDataStore.fetchFavouriteFeed(bndl)
            rssDataStore.getFavouriteRssFeed()
        }
    }

    override suspend fun fetchRssItem(bndl: Bundle): LiveData<LiveDataValueWrapper<RssItem>> {
        return withContext(Dispatchers.IO) {
            rssDataStore.fetchRssItem(bndl)
            rssDataStore.getRssItem()
        }
    }


}
