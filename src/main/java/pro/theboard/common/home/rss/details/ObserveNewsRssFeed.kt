/*
 * Fetches news for the given bundle, awaits its LiveData and observes it on the fragment's
 * lifecycle, adding an observer only when none is currently active.
 */
package pro.theboard.common.home.rss.details

import android.arch.lifecycle.Observer
import android.os.Bundle

suspend fun RSSDetailsPageFgagment.observeNewsRssFeed(bundle: Bundle) {
    val rssData = viewModel.fetchRssNews(bundle)
    rssData.await().let { liveData ->
        if (!liveData.hasActiveObservers()) {
            // Null values are dropped, and unsuccessful ones pass their code and localizrMessage
            // to doOnError.
            liveData.observe(this, Observer { news ->

                if (news != null && news.isSuccessful) doOnSuccess(news.value) else if (news != null) doOnError(news.code, news.localizrMessage)

            })
        }
    }
}
