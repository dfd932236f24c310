/*
 * Declares RSS operations as suspend calls that take their parameters in a Bundle and return
 * LiveData holding a LiveDataValueWrapper, so results come by observing, as
 * BoardProfileRepositoryImpl does for profiles.
 */
package pro.theboard.network.data.repositories

import android.arch.lifecycle.LiveData
import android.os.Bundle
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.rss.RSSCategory
import pro.theboard.network.data.models.rss.RssFeed
import pro.theboard.network.data.models.rss.RssItem

interface BoardRSSRepository {
    suspend fun fetchRssFeed(bndl: Bundle): LiveData<LiveDataValueWrapper<RssFeed>>
    suspend fun fetchRssCategories(bndl: Bundle): LiveData<LiveDataValueWrapper<List<RSSCategory>>>
    suspend fun fetchRssItem(bndl: Bundle): LiveData<LiveDataValueWrapper<RssItem>>
    suspend fun fetchFavouriteRssFeed(bndl: Bundle): LiveData<LiveDataValueWrapper<RssFeed>>
    suspend fun addToFavouritesRssItem(bndl: Bundle):LiveData<LiveDataValueWrapper<Any>>
}
