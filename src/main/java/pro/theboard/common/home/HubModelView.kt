/*
 * Exposes four home-screen loads: application configuration, community result cards, the RSS feed
 * and RSS categories. Each is returned as a lazily started Deferred wrapping one repository call.
 * Callers must await or start it before the repository runs, then observe the LiveData it yields.
 */
package pro.theboard.common.home

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel
import android.os.Bundle
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.cards.Card
import pro.theboard.network.data.models.rss.RSSCategory
import pro.theboard.network.data.models.rss.RssFeed
import pro.theboard.network.data.models.settings.ApplicationConfiguration
import pro.theboard.network.data.repositories.ApplicationConfigRepository
import pro.theboard.network.data.repositories.BoardRSSRepository
import pro.theboard.network.data.repositories.CardsRepository

/**
 * The three repositories are injected and only delegated to; this ViewModel holds no state of its
 * own.
 */
class HubModelView(
        private val settingsRepository: ApplicationConfigRepository,
        private val cardsRepository: CardsRepository,
        private val rssRepository: BoardRSSRepository
) : ViewModel() {
    /**
     * The bundle passes through to the repository unchanged, and Bundle.EMPTY is used when the
     * caller supplies none.
     */
    fun getApplicationConfig(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<ApplicationConfiguration>>> {
        // With LAZY start, nothing runs until await() or start() is called. Each call builds a new
        // Deferred, so calling this twice invokes the repository twice. The coroutine lives in
        // GlobalScope rather than a scope tied to this ViewModel.
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            settingsRepository.fetchApplicationConfig(bndl)
        }
    }

    fun fetchResultCard(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<List<Card>>>> {
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            cardsRepository.fetchCommunityResults(bndl)
        }
    }

    fun fetchRssNews(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<RssFeed>>> {
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            rssRepository.fetchRssFeed(bndl)
        }
    }

    fun fetchRssCategories(bndl: Bundle = Bundle.EMPTY): Deferred<LiveData<LiveDataValueWrapper<List<RSSCategory>>>> {
        return GlobalScope.async(start = CoroutineStart.LAZY) {
            // Uses the same lazy pattern, and both RSS methods go through the one rssRepository.
            rssRepository.fetchRssCategories(bndl)
        }
    }
}
