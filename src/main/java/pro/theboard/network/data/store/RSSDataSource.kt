/*
 * Declares RSS operations as suspend fetches that return nothing. Their results arrive through
 * getter LiveData, paired by type and name, such as fetchRssCategories with
 * getCategoriesRssCategories. Each value is wrapped in LiveDataValueWrapper.
 */
package pro.theboard.network.data.store

import android.arch.lifecycle.LiveData
import android.os.Bundle

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.rss.RSSCategory
import pro.theboard.network.data.models.rss.RssFeed
import pro.theboard.network.data.models.rss.RssItem

interface RSSDataSource {
    suspend fun fetchRssFeed(bundle: Bundle?)
    suspend fun fetchRssItem(bundle: Bundle?)
    suspend fun fetchRssCategories(bundle: Bundle?)
    suspend fun fetchFavouriteFeed(bundle: Bundle?)
    suspend fun addToFavouritesRssItem(bundle: Bundle?)

    fun getRssFeed(): LiveData<LiveDataValueWrapper<RssFeed>>
    fun getRssItem(): LiveData<LiveDataValueWrapper<RssItem>>
    fun getCategoriesRssCategories(): LiveData<LiveDataValueWrapper<List<RSSCategory>>>
    fun getFavouriteRssFeed(): LiveData<LiveDataValueWrapper<RssFeed>>
    /**
     * The favourite-add result is typed Any, so observers receive no specific result type.
     */
    fun getFavouriteRss(): LiveData<LiveDataValueWrapper<Any>>
}
