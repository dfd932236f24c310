package pro.theboard.network

import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.theboard.network.data.api.BoardRSSApiService
import pro.theboard.network.data.models.rss.RssFeed
import pro.theboard.network.data.models.rss.RssItem
import pro.theboard.network.data.repositories.BoardRSSRepositoryImpl
import pro.theboard.network.data.store.RSSDataSourceImpl
import pro.theboard.network.data.store.RssDataStore
import pro.theboard.storage.db.dao.RssRealmDAO

@RunWith(RobolectricTestRunner::class)
class RssFavouritesServerTest {

    @get:Rule
    val server = StandInServer()

    @Test
    fun favouritesOutliveAFeedRefreshUntilCleared() {
        val store = RssRealmDAO().apply { dropRSS(true) }
        val rss = BoardRSSRepositoryImpl(RSSDataSourceImpl(BoardRSSApiService(connectivity()), store))
        val page = Bundle().apply { putInt("pro.theboard.hyvinka_limit", 10) }
        fun favourites() = awaitCall { rss.fetchFavouriteRssFeed(Bundle()) }.settled()!!.value!!.content.map { it.id }

        awaitCall { rss.fetchRssFeed(page) }.settled()
        awaitCall {
            rss.addToFavouritesRssItem(Bundle().apply { putInt(RssItem.RSS_ID, 503); putBoolean(RssDataStore.FAVOURITE, true) })
        }
        assertEquals(listOf(503), favourites())

        // A fresh feed is marked from the store and saved back with the mark.
        val feed = awaitCall { rss.fetchRssFeed(page) }.settled()!!.value!!
        assertEquals(listOf(503), feed.content.filter { it.isFavourite }.map { it.id })
        assertEquals(listOf(503), favourites())

        awaitCall { rss.addToFavouritesRssItem(Bundle().apply { putBoolean(RssFeed.FAVOURITE_RESET, true) }) }
        assertEquals(emptyList<Int>(), favourites())
    }
}
