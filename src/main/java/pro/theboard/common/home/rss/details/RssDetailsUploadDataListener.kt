package pro.theboard.common.home.rss.details

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.webkit.WebView

import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import pro.theboard.common.fragments.adapter.RssPagerAdapter

internal class RssDetailsUploadDataListener(private val fragment: RSSDetailsPageFgagment) : RssPagerAdapter.OnUploadDataListener {
    /**
     * The pages' requests share one LiveData, which keeps only the latest of answers that come
     * together; one request at a time, so each page's answer is delivered.
     */
    private val requests = Mutex()

    /**
     * The request for this page's item is passed as a Bundle keyed by this id string.
     */
    override fun setOnUploadDataListener(webView: WebView, item: RssPagerAdapter.RssPageWrapper) {
        val bundle = Bundle()
        bundle.putInt("pro.theboard.hyvinka_rss_id", item.rss.id)
        fragment.launch { requests.withLock {
            val rssData = fragment.viewModel.fetchRssDetails(bundle)
            // Skipped when the LiveData already has an active observer, so a repeated call does
            // not add a second observer.
            rssData.await().let { liveData ->
                if (!liveData.hasActiveObservers()) {
                    // Tied to the fragment's lifecycle. A null value is ignored, and a non-null
                    // unsuccessful value goes to doOnError.
                    liveData.observe(fragment, Observer { news ->

                        if (news != null && news.isSuccessful) fragment.doOnDataUploadedSuccessful(news.value) else if (news != null) fragment.doOnError(news.code, news.localizrMessage)

                    })
                }
            }
        } }

    }
}
