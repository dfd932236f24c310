/*
 * Exposes two repository calls as lazily started GlobalScope coroutines, so nothing runs until the
 * caller starts or awaits the Deferred, and the work is not cancelled with this ViewModel.
 */
package pro.theboard.common.home.rss.feed

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel
import android.os.Bundle

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.rss.RssFeed
import pro.theboard.network.data.repositories.BoardRSSRepository

class FavouriteRssViewModel(private val rssRepository: BoardRSSRepository) :  ViewModel() {

    fun addRSSToFavourites(bndl: Bundle = Bundle.EMPTY): Deferred<*> {
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            rssRepository.addToFavouritesRssItem(bndl)
        }
    }

    /**
     * Awaiting yields the repository's LiveData, which the caller then observes for the wrapped
     * favourite feed.
     */
    fun fetchFavouriteRssNews(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<RssFeed>>> {
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            rssRepository.fetchFavouriteRssFeed(bndl)
        }
    }

}
