/*
 * Exposes BoardRSSRepository calls for RSS feeds, single items and favourites, each wrapped in a
 * lazily started GlobalScope coroutine. Every call builds a new Deferred, and nothing reaches the
 * repository until the caller awaits or starts it; the Bundle is passed to the repository
 * unchanged.
 */
package pro.theboard.common.home.rss.details

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel
import android.os.Bundle

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.rss.RssFeed
import pro.theboard.network.data.models.rss.RssItem
import pro.theboard.network.data.repositories.BoardRSSRepository

class RSSDetailsModelView (private val rssRepository: BoardRSSRepository) :ViewModel(){

    fun fetchRssNews(bndl:Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<RssFeed>>> = GlobalScope.async (start = CoroutineStart.LAZY) {
        rssRepository.fetchRssFeed(bndl)
    }

    fun fetchRssDetails(bndl:Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<RssItem>>> = GlobalScope.async (start = CoroutineStart.LAZY) {
        rssRepository.fetchRssItem(bndl)
    }

    /**
     * The result type is whatever addToFavouritesRssItem returns, since none is declared here.
     */
    fun addRSSToFavourites(bndl:Bundle = Bundle.EMPTY) = GlobalScope.async(start = CoroutineStart.LAZY) {
        rssRepository.addToFavouritesRssItem(bndl)
    }

    fun fetchFavouriteRssNews(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<RssFeed>>> = GlobalScope.async(start = CoroutineStart.LAZY) {
        rssRepository.fetchFavouriteRssFeed(bndl)
    }
}
