/*
 * Shows RSS articles in a swipeable pager of web views, opening at the item whose id came in the
 * arguments. The arguments choose between the favourites thread and the paged news feed. Results
 * reach the pager adapter through doOnSuccess, and failures through doOnError. Page changes update
 * currentItemPosition, which the star and share menu actions read. Reaching the last loaded page
 * asks for the next batch. Favourite toggles are saved through the view model and delivered as
 * results to other screens.
 */
package pro.theboard.common.home.rss.details

import android.app.Dialog
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.os.Handler
import android.support.v4.view.ViewPager
import android.support.v7.widget.AppCompatDrawableManager
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.webkit.WebView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import kotlinx.android.synthetic.main.fragment_rss_webpager.*
import kotlinx.coroutines.launch

import org.kodein.di.Copy
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.subKodein
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.provider

import pro.theboard.analitics.AnaliticsEventHelper
import pro.theboard.common.base.BaseFragment
import pro.theboard.common.custom_views.WebViewPager
import pro.theboard.common.fragments.adapter.RssPagerAdapter
import pro.theboard.common.home.HomeFragment
import pro.theboard.common.home.rss.feed.FavouriteRssNewsFragment
import pro.theboard.di.HubModule
import pro.theboard.network.data.models.rss.RssFeed
import pro.theboard.network.data.models.rss.RssItem
import pro.theboard.utils.AnimationUtil
import pro.theboard.utils.ShareUtil
import pro.theboard.utils.extensions.deliverResult
import pro.theboard.utils.extensions.isHomeAsUpVisible
import pro.theboard.utils.extensions.setDisplayHomeAsUp

/**
 * Kodein-aware fragment whose own child container supplies the view model factory.
 */
class RSSDetailsPageFgagment : BaseFragment(), KodeinAware {

    /**
     * Kept so that onStop can dismiss a share dialog that is still showing.
     */
    private var shareDialog: Dialog? = null

    /**
     * Id of the article to open first; 0 when the argument is missing.
     */
    private var sourceId = 0
    private val pagerAdapter: RssPagerAdapter = RssPagerAdapter()
    /**
     * Pager index read by the menu, favourite and share actions; set by onPageSelected and by the
     * first loaded batch.
     */
    private var currentItemPosition: Int = 0
    /**
     * Size of the first news request; replaced by the argument, which falls back to 10 when the
     * key is absent.
     */
    private var limit: Int = 50
    private var isFavouriteNewsThread = false
    /**
     * The host's up-arrow state before onCreate forced it on; onDestroyView puts it back.
     */
    private var isParentScreenHomeAsUpVisible: Boolean = false
    /**
     * Stops error bars from stacking; cleared 2000 ms after a bar is shown.
     */
    internal var isErrorMessageVisible: Boolean = false

    /**
     * Built on first use from the factory bound in this fragment's container, and scoped to this
     * fragment by ViewModelProviders.
     */
    internal val viewModel: RSSDetailsModelView by lazy {
        val viewModelFactory: ViewModelProvider.Factory by instance()
        ViewModelProviders.of(this, viewModelFactory).get(RSSDetailsModelView::class.java)
    }

    /**
     * Non-cached child of the parent container: HubModule may override parent bindings, and each
     * factory request builds a new RSSDetailsViewModelFactory from two resolved instances.
     */
    override val kodein: Kodein by subKodein(kodein(), copy = Copy.NonCached) {
        import(HubModule(), allowOverride = true)
        bind<ViewModelProvider.Factory>() with provider { RSSDetailsViewModelFactory(instance(), instance()) }
    }

    companion object {

        /**
         * Passes the bundle through unchanged; the keys read later are rss_favourite_tag,
         * RssItem.RSS_ID and the limit key.
         */
        fun newInstance(bndl: Bundle): RSSDetailsPageFgagment {
            val fragment = RSSDetailsPageFgagment()
            fragment.arguments = bndl
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // A single space blanks the toolbar title; onDestroyView calls restorePreviousTitle.
        setTitle(" ")
        // Read before the up arrow is forced on, so the original state can be restored.
        isParentScreenHomeAsUpVisible = activity?.isHomeAsUpVisible() ?: false
        activity?.setDisplayHomeAsUp(true)
    }

    override fun onStop() {
        super.onStop()
        shareDialog?.dismiss()
    }

    /**
     * Adapter and listeners are attached before any request, so results and upload callbacks have
     * a target. Arguments must be read before retrieveRssFeed, because they choose the feed and
     * the limit.
     */
    override fun initializeViews() {

        webPager.adapter = pagerAdapter
        webPager.addOnPageChangeListener(getOnPageChangeListener())
        webPager.offscreenPageLimit = 0
        pagerAdapter.setOnUploadDataListener(getOnUploadDataListener())
        retrieveRssDataArguments()
        retrieveRssFeed()
    }

    override fun onDestroyView() {
        activity?.setDisplayHomeAsUp(isParentScreenHomeAsUpVisible)
        restorePreviousTitle()
        super.onDestroyView()
    }

    /**
     * Favourites load in one call. News loads from offset 0 with the argument limit; later pages
     * come from onPageSelected.
     */
    private fun retrieveRssFeed() {

        if (isFavouriteNewsThread) {
            getFavouriteRss()
        } else {
            getNewsRssFeed(limit = limit)
        }

    }

    override fun getLayoutId() = R.layout.fragment_rss_webpager

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Hides every item already in the menu except share and star before this screen's menu is
        // inflated.
        setMenuVisibility(false, menu)
        inflater.inflate(R.menu.share_rss_menu, menu)

        Sydalio.localizeMenu(inflater, R.menu.share_rss_menu, menu)

        // getItem can return null, for example before the first batch arrives; the star then keeps
        // its default icon.
        val currentRssFile = pagerAdapter.getItem(currentItemPosition)

        currentRssFile?.let {
            if (currentRssFile.isFavourite){
                val drawable = AppCompatDrawableManager.get().getDrawable(context!!, R.drawable.ic_star_rate_secondary_color_selected)
                val item = menu.findItem(R.id.star_rate)
                item.setIcon(drawable)
            }
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Other items show only while this fragment is not visible; share and star are never changed
     * by setMenuVisibility.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        setMenuVisibility(!isVisible, menu)
    }

    /**
     * Applies the visibility to each item except share_item and star_rate; an empty menu is left
     * untouched.
     */
    fun setMenuVisibility(visibility: Boolean, menu: Menu) {
        if (menu.size() > 0) {
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                if (item.itemId != R.id.share_item && item.itemId != R.id.star_rate) {
                    item.isVisible = visibility
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        // Handled clicks are still passed to super, and its result is returned.
        when (item!!.itemId) {

            R.id.star_rate -> {
                addToFavourites(item)
            }
            R.id.share_item -> {
                shareSource()
            }

        }

        return super.onOptionsItemSelected(item)
    }

    private fun retrieveRssDataArguments() {
        arguments?.let {
            // With no arguments bundle the field defaults stay (limit 50); with a bundle that
            // lacks the limit key, limit becomes 10.
            isFavouriteNewsThread = it.getBoolean("rss_favourite_tag", false)
            sourceId = it.getInt(RssItem.RSS_ID, 0)
            limit = it.getInt("pro.theboard.hyvinka_limit", 10)
        }
    }

    /**
     * Flips the current item's flag in the adapter and updates the icon. Saves through the view
     * model, informs FavouriteRssNewsFragment through deliverResult, and logs analytics.
     */
    private fun addToFavourites(item: MenuItem) {
        val currentTag = pagerAdapter.getItem(currentItemPosition)
        currentTag?.let {
            val isFavourite = !currentTag.isFavourite
            pagerAdapter.markAsFavourite(currentItemPosition, isFavourite)
            // This call and the analytics check below read currentTag.isFavourite after
            // markAsFavourite, so they see the new state only if the adapter updates this same
            // object.
            configureMenuItemType(currentTag, item)
            val bndl = Bundle()
            bndl.putInt(RssItem.RSS_ID, currentTag.id)
            bndl.putBoolean("pro.theboard.hyvinka_favourite", isFavourite)
            // The save runs in a coroutine; the result delivery and menu refresh below do not wait
            // for it.
            launch {
                viewModel.addRSSToFavourites(bndl).await()
            }
            activity?.deliverResult(FavouriteRssNewsFragment::class.java.canonicalName, bndl)
            // Rebuilds the menu, so onCreateOptionsMenu picks the star icon from the current
            // item's state.
            activity?.invalidateOptionsMenu()
            if (currentTag.isFavourite) {
                AnaliticsEventHelper().rssDetailsSave(currentTag.title)
            } else {
                AnaliticsEventHelper().rssDetailsRemoveArticle(currentTag.title)
            }
        }

    }

    /**
     * Picks the selected star drawable when rssItem.isFavourite is true and the outlined star
     * otherwise; setIsFavourite writes back the value that was just read.
     */
    private fun configureMenuItemType(rssItem: RssItem, item: MenuItem) {
        if (rssItem.isFavourite) {
            rssItem.setIsFavourite(true)
            item.icon = AppCompatDrawableManager.get().getDrawable(context!!, R.drawable.ic_star_rate_secondary_color_selected)
        } else {
            rssItem.setIsFavourite(false)
            item.setIcon(R.drawable.ic_baseline_star_border)
        }
    }

    private fun shareSource() {
        val currentRssFile = pagerAdapter.getItem(currentItemPosition)
        currentRssFile?.let {
            // Stored so that onStop can dismiss it; the share callback ignores both its arguments.
            shareDialog = ShareUtil.shareWithCustomDialog(activity!!, currentRssFile.link, currentRssFile.title, ShareUtil.OnShareListener { _, _ -> })
            shareDialog?.show()
        }
    }

    /**
     * While a bar is showing, new messages are dropped. The flag resets 2000 ms later through a
     * Handler on the calling thread's looper.
     */
    private fun showErrorStatusBar(message: String?) {
        if (!isErrorMessageVisible) {
            isErrorMessageVisible = true
            Sydalio.setText(offlineMessage, message)
            AnimationUtil.showNetworkStatusBar(offlineMessage)
            Handler().postDelayed({ isErrorMessageVisible = false }, 2000L)
        }
    }

    private fun getFavouriteRss() {
        launch {
            observeFavouriteRss()
        }
    }

    private fun getOnUploadDataListener(): RssPagerAdapter.OnUploadDataListener = RssDetailsUploadDataListener(this)

    /**
     * Finds the page's WebView by using the item id as its view id; if no view matches yet,
     * nothing loads. Empty data loads the link of the item returned by setIsDataAlreadyUploaded;
     * otherwise the HTML is loaded with a null base URL.
     */
    internal fun doOnDataUploadedSuccessful(rss: RssItem?) {
        rss?.let {

            val currentItem = pagerAdapter.setIsDataAlreadyUploaded(rss)

            val view = webPager?.findViewById<WebView>(rss.id)
            if (rss.data.isNullOrEmpty())
                view?.loadUrl(currentItem?.link)
            else
                view?.loadDataWithBaseURL(null, rss.data, "text/html; charset=utf-8", "UTF-8", null)

        }
    }

    private fun getOnPageChangeListener() = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {

        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        override fun onPageSelected(position: Int) {
            currentItemPosition = position
            // Rebuilds the menu so the star matches the newly shown item.
            activity!!.invalidateOptionsMenu()
            // Load the next page once the last loaded item is shown
            if (!isFavouriteNewsThread
                    && position + 1 == pagerAdapter.count
                    && pagerAdapter.count < pagerAdapter.totalCount) {
                // Example: with 10 items loaded and totalCount 30, selecting position 9 asks for
                // offset 10 with the default limit of 3.
                getNewsRssFeed(pagerAdapter.count)
            }
        }

    }

    /**
     * Packs offset and limit into a bundle for observeNewsRssFeed. The default limit of 3 serves
     * paging calls, while the first call passes the argument limit.
     */
    private fun getNewsRssFeed(offset: Int = 0, limit: Int = 3) {

        val bndl = Bundle()
        bndl.putInt("pro.theboard.hyvinka_limit", limit)
        bndl.putInt("pro.theboard.hyvinka_offset", offset)
        launch {
            observeNewsRssFeed(bndl)
        }
    }

    /**
     * Only code 200 shows the bar; any other code is ignored here.
     */
    internal fun doOnError(code: Int, localizrMessage: String?) {
        if (code == 200) {
            showErrorStatusBar(localizrMessage)
        }
    }

    /**
     * First batch (empty adapter): finds sourceId's index, stores totalCount, adds the items and
     * jumps there. Later batches are appended only in the news thread and only when totalCount is
     * non-negative.
     */
    internal fun doOnSuccess(rssfeed: RssFeed?) {

        rssfeed?.let {
            // Checked before anything is added, so the first batch is never sent to HomeFragment,
            // but each later batch is, even in the favourites thread.
            if (pagerAdapter.count > 0) {
                val bndl = Bundle()
                bndl.putParcelableArrayList(RssItem.RSS_TAG, ArrayList<RssItem>(rssfeed.content))
                activity?.deliverResult(HomeFragment::class.java.canonicalName, bndl)
            }
            if (pagerAdapter.count == 0) {
                for (i in 0 until rssfeed.content.size) {
                    val item = rssfeed.content[i]
                    // If no id matches, currentItemPosition keeps its previous value, usually 0.
                    if (item.id == sourceId) {
                        currentItemPosition = i
                        break
                    }
                }

                pagerAdapter.totalCount = rssfeed.totalCount
                pagerAdapter.addCollection(rssfeed.content)
                // false jumps straight to the page without a smooth scroll.
                webPager.setCurrentItem(currentItemPosition, false)
                activity!!.invalidateOptionsMenu()

            } else if (rssfeed.totalCount >= 0 && !isFavouriteNewsThread) {
                pagerAdapter.totalCount = rssfeed.totalCount
                pagerAdapter.addCollection(rssfeed.content)
            }
        }
    }
}
