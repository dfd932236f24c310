/*
 * Shows feed items as pages of a ViewPager, each page being a web view inside a pull-to-refresh
 * layout. The feed is a list of wrappers that pair each item with a flag telling whether its
 * content is already held. When a page is built, stored content is rendered at once; otherwise the
 * registered upload listener is asked to fetch it. The caller reports the fetched item back
 * through setIsDataAlreadyUploaded, which merges the data and sets the flag. Each page's web view
 * client drives the progress bar and refresh spinner and sends taps on links leading away from the
 * loaded page to a browser tab.
 */
package pro.theboard.common.fragments.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.lapioworks.cards.R

import java.util.LinkedList

import pro.theboard.common.custom_views.ExtendedWebView
import pro.theboard.network.data.models.rss.RssItem
import pro.theboard.utils.UrlUtils

class RssPagerAdapter : PagerAdapter() {
    /**
     * Kept for callers; nothing in this class reads or changes it.
     */
    var totalCount = 0
    /**
     * Pager positions map directly to indexes in this list, so every change to it has to be
     * followed by notifyDataSetChanged.
     */
    private val rssFeed = LinkedList<RssPageWrapper>()
    private var uploadListener: OnUploadDataListener? = null

    /**
     * The inflated page view itself is returned as the key object, which is what lets
     * isViewFromObject compare the view with the object directly.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = rssFeed[position]
        return inflateWebView(container, item)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun inflateWebView(container: ViewGroup,
                               item: RssPageWrapper): View {
        val view: View = LayoutInflater.from(container.context)
                .inflate(R.layout.fragment_rss_details, container, false)
        val webView = view.findViewById<ExtendedWebView>(R.id.webview)
        // The web view takes the feed item's id, so each page's web view carries the id of the
        // item it shows.
        webView.setId(item.rss.id)
        val settings = webView.settings
        settings.javaScriptEnabled = true
        webView.canScrollHorizontally(0)
        webView.isVerticalScrollBarEnabled = false
        webView.webChromeClient = WebChromeClient()
        val isDataEmpty = item.rss.data.isNullOrEmpty()
        webView.webViewClient = getWebViewClient(view, isDataEmpty)

        val pullToRefreshLayout = view.findViewById<SwipeRefreshLayout>(
            R.id.pullToRefreshLayout)
        // A pull-to-refresh makes the same listener call as the first load, so refreshing asks
        // again for this item's content for this web view.
        pullToRefreshLayout?.setOnRefreshListener {
            uploadListener?.setOnUploadDataListener(webView, item)
        }
        (container as ViewPager).addView(view, 0)

        //data has been already uploaded from server
        if (item.isDataAlreadyUploaded) {
            // Held content is rendered without asking the listener; otherwise the listener is
            // asked, and with no listener set the page stays empty.
            uploadStoredData(webView, item)
        } else {
            uploadListener?.setOnUploadDataListener(webView, item)
        }
        return view
    }

    override fun destroyItem(container: ViewGroup,
                             position: Int,
                             view: Any) {
        container.removeView(view as View)
    }

    override fun isViewFromObject(view: View,
                                  obj: Any): Boolean {
        return view == obj
    }

    override fun getCount(): Int {
        return rssFeed.size
    }

    fun clear() {
        rssFeed.clear()
        notifyDataSetChanged()
    }

    fun updateCollection(rss: List<RssItem>) {
        // An item counts as uploaded when its data text is non-empty; for example, an item whose
        // data is empty starts unflagged and is fetched through the listener when its page is
        // built.
        rssFeed.clear()
        rss.forEach {
            val hasData = !TextUtils.isEmpty(it.data)
            rssFeed.add(RssPageWrapper(rss = it, isDataAlreadyUploaded = hasData))
        }
        notifyDataSetChanged()
    }

    /**
     * Appends items that are not already present. Presence is checked on the item alone, so
     * the uploaded flag does not matter.
     */
    fun addCollection(rssList: List<RssItem>) {
        // Items added here always start unflagged, even when they carry data, so their pages ask
        // the listener. Repeats inside rssList are filtered too, because each accepted item is
        // already in the feed when the next one is checked.
        rssList.forEach {
            val rssWrapper = RssPageWrapper(rss = it)
            if (rssFeed.none { existing -> existing.rss == rssWrapper.rss }) {
                rssFeed.add(rssWrapper)
            }
        }
        notifyDataSetChanged()
    }

    fun markAsFavourite(position: Int,
                        isFavourite: Boolean) {
        // Changes the held item in place without notifying, so pages already built are not
        // redrawn; a position out of range throws.
        rssFeed[position].rss.setIsFavourite(isFavourite)
    }

    fun getItem(position: Int): RssItem? {
        // Only the upper bound is checked, so a negative position still throws.
        if (position >= rssFeed.size) {
            return null
        }
        return rssFeed[position].rss
    }

    fun setOnUploadDataListener(uploadListener: OnUploadDataListener?) {
        this.uploadListener = uploadListener
    }

    private fun getWebViewClient(parent: View,
                                 hasUnavailableContent: Boolean) =
        object : WebViewClient() {
            // The flag lives as long as this page's client, so after the first page finishes it
            // stays true for every later navigation.
            private var isUploadFinished = false

            override fun onPageStarted(webView: WebView?,
                                       url: String?,
                                       favicon: Bitmap?) {
                super.onPageStarted(webView, url, favicon)
                // The progress bar is looked up through the page's root view and shown at every
                // page start.
                parent.findViewById<View>(R.id.progressBar).visibility = View.VISIBLE
            }

            override fun onLoadResource(view: WebView?,
                                        url: String?) {
                super.onLoadResource(view, url)
            }

            override fun onPageFinished(view: WebView?,
                                        url: String?) {
                super.onPageFinished(view, url)
                isUploadFinished = true
                // The spinner is stopped only while the progress bar is showing, so a finish with
                // no matching start leaves the refresh state alone.
                if (parent.findViewById<View>(R.id.progressBar)?.visibility == View.VISIBLE) {
                    parent.findViewById<View>(R.id.progressBar)?.visibility = View.GONE
                    parent.findViewById<SwipeRefreshLayout>(R.id.pullToRefreshLayout)?.isRefreshing = false
                }
            }

            override fun onReceivedError(view: WebView?,
                                         request: WebResourceRequest?,
                                         error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Any reported error, including one for a subresource, hides both indicators.
                parent.findViewById<View>(R.id.progressBar)?.visibility = View.GONE
                parent.findViewById<SwipeRefreshLayout>(R.id.pullToRefreshLayout)?.isRefreshing = false
            }

            override fun shouldOverrideUrlLoading(view: WebView,
                                                  request: WebResourceRequest): Boolean {

                // if not finished loading, then it means redirecting to first
                // link/url which will launch with webview
                if (!isUploadFinished) {
                    return false
                }

                if (!TextUtils.isEmpty(request.url.toString())
                    && !TextUtils.isEmpty(view.originalUrl)) {
                    var requestingUri = request.url.toString()
                    var originalUrl = view.originalUrl
                    //Making the strings to the standardized format to get a right comparison
                    if (requestingUri.isNotEmpty() && requestingUri.toCharArray()[requestingUri.length - 1] == '/') {
                        requestingUri =
                            requestingUri.substring(0, requestingUri.length - 1)
                    }
                    if (originalUrl.isNotEmpty() && originalUrl.toCharArray()[originalUrl.length - 1] == '/') {
                        originalUrl = originalUrl.substring(0, originalUrl.length - 1)
                    }

                    if (!originalUrl.equals(requestingUri, ignoreCase = true)) {
                        openUrlWithBrowser(view.context, request.url.toString(), "")
                        return true
                    }
                }

                // If either URL is empty, the request is not intercepted and loads in the web
                // view.
                return false
            }

            override fun shouldOverrideUrlLoading(view: WebView,
                                                  url: String): Boolean {
                // This string overload never intercepts, so on Android versions that call only
                // this overload every link loads inside the web view.
                return false
            }
        }

    private fun openUrlWithBrowser(context: Context?,
                                   url: String,
                                   sourceTitle: String) {
        // A null context or an empty URL ends the call without opening anything.
        if (context == null || TextUtils.isEmpty(url)) {
            return
        }
        UrlUtils.openLinkCustomTabs(context, url)
    }

    private fun uploadStoredData(webView: ExtendedWebView,
                                 item: RssPageWrapper) {
        // A wrapper can be flagged with empty data, because setIsDataAlreadyUploaded keeps the old
        // data when the fetched data is empty; in that case the item's link is loaded as a normal
        // page.
        if (TextUtils.isEmpty(item.rss.data)) {
            webView.loadUrl(item.rss.link)
        } else {
            // The base and history URLs are null, and the data is rendered as UTF-8 HTML.
            webView.loadDataWithBaseURL(null,
                item.rss.data,
                "text/html",
                "UTF-8",
                null)
        }
    }

    /**
     * Finds the first held wrapper with the fetched item's id, flags it and returns the held item
     * rather than the argument. It returns null for null input or an unknown id.
     */
    fun setIsDataAlreadyUploaded(rss: RssItem?): RssItem? {
        rss?.let {
            if (rssFeed.isNotEmpty()) {
                for (i in 0 until rssFeed.size) {
                    val rssPageWrapper = rssFeed[i]
                    if (rssPageWrapper.rss.id == it.id) {
                        //take over the fetched data only when it is not empty
                        if (!it.data.isNullOrEmpty()) {
                            rssPageWrapper.rss.data = it.data
                        }
                        rssPageWrapper.isDataAlreadyUploaded = true
                        return rssPageWrapper.rss
                    }
                }
            }
        }
        return null
    }

    /**
     * The hash uses only the item id, while equality needs both the same item and the same flag,
     * so changing isDataAlreadyUploaded changes equality but not the hash.
     */
    data class RssPageWrapper(val rss: RssItem,
                              var isDataAlreadyUploaded: Boolean = false) {
        override fun hashCode(): Int {
            return rss.id
        }

        override fun equals(other: Any?): Boolean {
            return this === other || other is RssPageWrapper
                    && rss == other.rss
                    && isDataAlreadyUploaded == other.isDataAlreadyUploaded
        }
    }

    /**
     * Called with a page's web view and wrapper when that page is built without held content, and
     * on every pull-to-refresh.
     */
    interface OnUploadDataListener {
        fun setOnUploadDataListener(view: WebView,
                                    item: RssPageWrapper)
    }
}
