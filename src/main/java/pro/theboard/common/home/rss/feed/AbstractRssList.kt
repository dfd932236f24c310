/*
 * Shows RSS items in a paged list with pull-to-refresh, loading on scroll, progress and empty
 * views, a detail page opened on tap and a confirmation dialog on the favourite action. Subclasses
 * supply getRssFeed and the favourite handling, and toggle the progress and empty views through
 * showLoading, hideLoading and setupEmptyView. The adapter's rssItemCount and isInLoadActiveState
 * are the shared state that sets paging offsets and blocks overlapping loads. initializeViews
 * wires every listener and the adapter before the first fetch, so results land in an attached
 * list.
 */
package pro.theboard.common.home.rss.feed

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import kotlinx.android.synthetic.main.fragment_rss.*

import pro.theboard.common.base.BaseFragment
import pro.theboard.common.fragments.adapter.RssAdapter
import pro.theboard.common.fragments.feedback.incidents.feed.DividerIncidentsDecoration
import pro.theboard.common.home.rss.details.RSSDetailsPageFgagment
import pro.theboard.network.data.models.rss.RssItem
import pro.theboard.utils.extensions.addFragment
import pro.theboard.utils.extensions.showActionBar

abstract class AbstractRssList : BaseFragment() , RssAdapter.OnFavouriteClickListener {

    protected var rssAdapter: RssAdapter = RssAdapter()
    protected var hasAvailableNatwork: Boolean = true

    private lateinit var linearLayoutManager: LinearLayoutManager

    private val layoutId: Int = R.layout.fragment_rss

    /**
     * Packs the tapped item's position, id, title and link, plus how many items are loaded now,
     * for the detail page; subclasses may override it to add keys.
     */
    protected open fun getRssItemBundle(position: Int, item: RssItem): Bundle
    {
        var bundle = Bundle()
        bundle.putInt("position_id", position)
        bundle.putInt(RssItem.RSS_ID, item.id)
        bundle.putInt("pro.theboard.hyvinka_limit", rssAdapter.rssItemCount)
        bundle.putString(RssItem.RSS_TAG, item.title)
        bundle.putString(RssItem.RSS_SOURCE, item.link)
        return bundle;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        activity?.let { it.showActionBar(true) }
    }

    override fun getLayoutId(): Int {
        return layoutId
    }

    /**
     * Listeners and the adapter are attached before the first fetch, so the first page has a list
     * to appear in.
     */
    override fun initializeViews() {
        tryAgainButton?.setOnClickListener { tryAgain() }
        initRssList()
        getRssFeed()
    }

    open fun tryAgain(){
        getRssFeed(0)
    }

    private fun initRssList() {
        swipeRefreshLayout?.setOnRefreshListener(onRefreshListener)
        swipeRefreshLayout?.setColorSchemeResources(R.color.swipe_refresh_layout_color)

        rssAdapter.setFavouriteClickListener(this)
        rssAdapter.setItemClickListener(object : RssAdapter.OnItemClickListener{
            override fun onItemClick(position: Int, item: RssItem) {
                openRssItemDetails(getRssItemBundle(position, item))
            }
        })

        rssList?.adapter = rssAdapter
        linearLayoutManager = LinearLayoutManager(activity)
        rssList?.layoutManager = linearLayoutManager
        rssList?.addItemDecoration(DividerIncidentsDecoration())
        rssList?.addOnScrollListener(scrollListener)
    }

    /**
     * The full-screen progress appears only on a first load (adapter empty) that is not a
     * pull-to-refresh, so the refresh spinner and the progress view never show together; the
     * isVisible guard skips view work when the fragment is not on screen.
     */
    protected open fun showLoading(){
        if (isVisible) {
            emptyContainer?.visibility = View.GONE
            if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing && rssAdapter.itemCount == 0)
                progressContainer?.visibility = View.VISIBLE
        }
    }

    /**
     * Subclasses load `limit` items starting at `offset`; the defaults request the first page of
     * DEFAULT_LIMIT_UPLOAD items.
     */
    abstract fun getRssFeed(offset: Int = 0, limit: Int = DEFAULT_LIMIT_UPLOAD)

    open fun hideLoading(){
        if (isVisible) {
            progressContainer?.visibility = View.GONE
            swipeRefreshLayout?.isRefreshing = false
        }
    }

    private fun openRssItemDetails(bndl: Bundle){
        activity?.let {
            it.addFragment(RSSDetailsPageFgagment.newInstance(bndl), RSSDetailsPageFgagment::class.java.canonicalName, true)
        }
    }

    protected open val onRefreshListener: SwipeRefreshLayout.OnRefreshListener
        get() = SwipeRefreshLayout.OnRefreshListener {
            if (rssAdapter.rssItemCount > 0) {
                getRssFeed(0, rssAdapter.rssItemCount)
            } else
                getRssFeed(0)
           rssFeedUpdateAction()
        }

    protected open val scrollListener: RecyclerView.OnScrollListener
        get() = object : RecyclerView.OnScrollListener() {
            // Pages only when the network flag is set and no load is active, which stops the same
            // page being requested on every scroll event.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                val itemPosition = linearLayoutManager.findLastVisibleItemPosition()
                // With a preload offset of 0 and 10 items, a last visible position of 9 does not
                // load, but position 10 or later asks for items from offset 10.
                if (itemPosition + getDefaultPreloadOffset() >= rssAdapter.rssItemCount && hasAvailableNatwork && !rssAdapter.isInLoadActiveState) {
                    getRssFeed(rssAdapter.rssItemCount, DEFAULT_LIMIT_UPLOAD)
                }
            }

            fun getDefaultPreloadOffset(): Int {
                return 0
            }
        }

    override fun onFavouriteClick(rss: RssItem, state: Boolean) {
        showFavoriteDialog(rss, state)
    }

    protected fun showFavoriteDialog(rss: RssItem, state: Boolean) {
        // The `!!` throws if the fragment is detached. The positive button passes `state` on to
        // removeFromFavourites.
        val dialog = AlertDialog.Builder(activity!!)
                .setMessage(Sydalio.getString(R.string.rss_favourites_delete_warning, ""))
                .setTitle(Sydalio.getString(R.string.rss_favourites_delete_confirm_alert, ""))
                .setPositiveButton(Sydalio.getString(R.string.button_delete, "")) { dialog, which ->
                    removeFromFavourites(rss, state)
                }
                .setNegativeButton(Sydalio.getString(R.string.cancel, "")) { dialog, which -> dialog.dismiss() }
                .create()

        // Dialog buttons can be fetched only once the dialog is shown, so the accent tint is
        // applied in the show listener.
        dialog.setOnShowListener { shownDialog ->
            val color = ContextCompat.getColor(activity!!, R.color.colorAccent)
            (shownDialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(color)
            shownDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(color)
        }
        dialog.show()
    }

    // Remove rss article from your Favourites
    protected open fun removeFromFavourites(rss: RssItem, isFavourite: Boolean) {

    }

    protected open fun rssFeedUpdateAction(){

    }


    // Remove rss article from your Saved
    protected open fun rssSavedRemoveArticleAction(id: String) {

    }

    /**
     * Shows the empty view only when there are no items, no load is active, no refresh is running
     * and the progress view is hidden; call it after hideLoading, or a visible progress view keeps
     * it hidden.
     */
    protected open fun setupEmptyView(){
        if (!isVisible) return
        if (rssAdapter.rssItemCount <= 0 && !rssAdapter.isInLoadActiveState && !swipeRefreshLayout.isRefreshing && progressContainer.visibility != View.VISIBLE) {
            emptyContainer.visibility = View.VISIBLE
        } else {
            emptyContainer.visibility = View.GONE
        }
    }

    companion object {
        /**
         * Page size for the first load, the retry and each scroll page.
         */
        const val DEFAULT_LIMIT_UPLOAD = 10
        const val TAG = "rss_news_fragment"
    }

}
