/*
 * Awaits the view model's favourite-news LiveData and, unless an observer is already active,
 * observes it on the fragment's lifecycle, routing results to the success or error handlers.
 */
package pro.theboard.common.home.rss.details

import android.arch.lifecycle.Observer

suspend fun RSSDetailsPageFgagment.observeFavouriteRss() {
    val rssData = viewModel.fetchFavouriteRssNews()
    rssData.await().let { liveData ->
        if (!liveData.hasActiveObservers()) {
            liveData.observe(this, Observer { news ->

                if (news != null && news.isSuccessful) doOnSuccess(news.value) else if (news != null) doOnError(news.code, news.localizrMessage)

            })
        }
    }
}
