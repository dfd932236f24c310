/*
 * Shows the user's saved RSS items in the shared list UI of AbstractRssList, using its own Kodein
 * container so a FavouriteRssViewModel can be built through a factory. getRssFeed asks the view
 * model for favourites, reads the returned LiveData once and fills the adapter, then invalidates
 * the options menu so the remove-all item is re-evaluated. Removing one item or clearing all
 * updates the adapter at once and then sends a Bundle to the view model inside a coroutine.
 * receiveResult reacts to a returned id and favourite flag by dropping that row or reloading the
 * whole list.
 */
package pro.theboard.common.home.rss.feed

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import kotlinx.coroutines.launch

import org.kodein.di.Copy
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.provider
import org.kodein.di.generic.singleton

import pro.theboard.analitics.AnaliticsEventHelper
import pro.theboard.network.data.api.BoardRSSApiService
import pro.theboard.network.data.models.rss.RssFeed
import pro.theboard.network.data.models.rss.RssItem
import pro.theboard.network.data.repositories.BoardRSSRepository
import pro.theboard.network.data.repositories.BoardRSSRepositoryImpl
import pro.theboard.network.data.store.RSSDataSource
import pro.theboard.network.data.store.RSSDataSourceImpl
import pro.theboard.network.data.store.RssDataStore
import pro.theboard.storage.db.dao.RssRealmDAO
import pro.theboard.utils.extensions.setDisplayHomeAsUp

class FavouriteRssNewsFragment : AbstractRssList(), KodeinAware {

    //Parent kodein
    private val parentKodein: Kodein by kodein()

    /**
     * Built lazily on first access; it extends the parent container with Copy.NonCached and adds
     * the bindings below, so singletons declared here are shared only within this fragment's
     * container.
     */
    override val kodein: Kodein by Kodein.lazy {
        extend(parentKodein, copy = Copy.NonCached)

        bind() from singleton { BoardRSSApiService(instance()) }
        // A provider binding, so each resolution creates a new RssRealmDAO.
        bind<RssDataStore>() with provider { RssRealmDAO() }
        // Both constructor arguments are resolved by type from this container or its parent.
        bind<RSSDataSource>() with singleton { RSSDataSourceImpl(instance(), instance()) }
        bind<BoardRSSRepository>() with singleton { BoardRSSRepositoryImpl(instance()) }
        bind() from provider { FavouriteRssViewModelFactory(instance()) }
    }

    /**
     * Lazy so the factory is resolved only after the fragment's Kodein is reachable;
     * ViewModelProviders returns the same view model for this fragment while its store lives.
     */
    internal val viewModel: FavouriteRssViewModel by lazy {
        val viewModelFactory: FavouriteRssViewModelFactory by instance()
        ViewModelProviders.of(this, viewModelFactory).get(FavouriteRssViewModel::class.java)
    }

    /**
     * Enables the Up arrow and sets the title; onDestroyView reverses both.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        var act : FragmentActivity?  = activity
        if (act!=null){
            act.setDisplayHomeAsUp(true)
        }
        setTitle(Sydalio.getString(R.string.favorites,""))

    }

    override fun onDestroyView() {
        // The previous title is restored before the view is torn down by super.
        restorePreviousTitle()

        var act : FragmentActivity?  = activity
        if (act!=null){
            act.setDisplayHomeAsUp(false)
        }

        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view,savedInstanceState)

        // The shared layout's retry button and empty text are relabelled here, and tapping the
        // empty container navigates back instead of reloading.
        Sydalio.setText(this.view!!.findViewById<MaterialButton>(R.id.tryAgainButton), Sydalio.getString(R.string.rss_favourites_action_open,""))
        Sydalio.setText(this.view!!.findViewById<TextView>(R.id.emptyView), Sydalio.getString(R.string.rss_no_favourites_title,""))

        this.view!!.findViewById<RelativeLayout>(R.id.emptyContainer).setOnClickListener {
            this@FavouriteRssNewsFragment.activity?.onBackPressed()
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater!!.inflate(R.menu.remove_menu, menu)
        Sydalio.localizeMenu(inflater, R.menu.remove_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Only remove_item is handled here; every item is still passed to super.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == R.id.remove_item) {
            onRemoveMenuClick()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        // Passes false, so the items selected in setMenuVisibility are hidden on each menu
        // preparation.
        setMenuVisibility(false,menu!!)
    }

    /**
     * Adds rss_favourite_tag = true to the bundle the parent builds for an opened item.
     */
    override fun getRssItemBundle(position: Int, item: RssItem): Bundle {
        var bundle = super.getRssItemBundle(position,item)
        bundle.putBoolean("rss_favourite_tag",true)
        return bundle
    }

    private fun onRemoveMenuClick(){

        // Confirmation dialog; only the positive button runs the clear-all path in
        // removeFromFavourites().
        val myDialog = AlertDialog.Builder(activity!!)
            .setMessage(Sydalio.getString(R.string.rss_favourites_clear_warning,""))
            .setTitle(
                Sydalio.getString(
                    R.string.rss_favourites_clear_all_confirm_alert,
                    ""
                )
            )
            .setPositiveButton(Sydalio.getString(R.string.rss_favourites_clear_all_btn_title,"")) { _, _ ->
                removeFromFavourites()
            }
            .setNegativeButton(Sydalio.getString(R.string.cancel,"")) { dialog, which ->
                dialog.dismiss()
            }
            .create()
        // Colours are set in the show listener because the dialog's buttons are fetched only once
        // it is shown.
        myDialog.setOnShowListener {
            val btnTextColor = ContextCompat.getColor(activity!!, R.color.colorAccent)
            (it as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(btnTextColor)
            it.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(btnTextColor)
        }
        myDialog.show()
    }

    override fun receiveResult(bndl: Bundle?) {
        // Both keys must be present; the favourite flag decides between a local removal and a full
        // reload.
        if(bndl != null && bndl.containsKey(RssItem.RSS_ID) && bndl.containsKey("pro.theboard.hyvinka_favourite") ) {
            val i = bndl!!.getInt(RssItem.RSS_ID)
            val isFavourite = bndl!!.getBoolean("pro.theboard.hyvinka_favourite",true)
            if(!isFavourite) {
                rssAdapter.removeItemWithId(i)
                setupEmptyView()
            } else {
                getRssFeed()
            }

        }
    }

    /**
     * The row is removed from the adapter before the view model call, so the list changes without
     * waiting; setupEmptyView runs right after launch, not after the await.
     */
    override fun removeFromFavourites(rss: RssItem, isFavourite: Boolean) {

        rssAdapter.removeItemWithId(rss.id)

        var bundleResult = Bundle()
        bundleResult.putInt(RssItem.RSS_ID,rss.id)
        bundleResult.putBoolean("pro.theboard.hyvinka_favourite",isFavourite)

        launch {
            val addRSSToFavouritesDeferred = viewModel.addRSSToFavourites(bundleResult)
            val addRssToFav = addRSSToFavouritesDeferred.await()
        }
        setupEmptyView()
    }

    /**
     * Clears every favourite: empties the adapter, invalidates the menu so the remove item is
     * re-evaluated against an empty list, sends clear_favourites_rss to the view model, and logs
     * the analytics event.
     */
    private fun removeFromFavourites() {

        rssAdapter.clear()
        activity!!.invalidateOptionsMenu()

        var bundleResult = Bundle()
        bundleResult.putBoolean("clear_favourites_rss",true)

        launch {
            val addRSSToFavouritesDeferred = viewModel.addRSSToFavourites(bundleResult)
            val addRssToFav = addRSSToFavouritesDeferred.await()
        }

        setupEmptyView()

        AnaliticsEventHelper().rssSavedRemoveAll()
    }

    /**
     * A new listener is returned on each access; a pull-to-refresh reloads the full favourites
     * list.
     */
    override val onRefreshListener: SwipeRefreshLayout.OnRefreshListener get() {
        return SwipeRefreshLayout.OnRefreshListener {
            getRssFeed()
        }
    }

    /**
     * An empty scroll listener, so scrolling never requests more items.
     */
    override val scrollListener: RecyclerView.OnScrollListener get() {
        return object: RecyclerView.OnScrollListener()
        {}
    }

    /**
     * offset and limit are not passed on; the whole favourites list is fetched at once.
     */
    override fun getRssFeed(offset: Int, limit: Int) {

        launch {
            val getRssDeferred = viewModel.fetchFavouriteRssNews()

            val results = getRssDeferred.await()

            results.observe(this@FavouriteRssNewsFragment, Observer { response ->
                //remove observers
                results.removeObservers(this@FavouriteRssNewsFragment)


                // The refresh spinner stops whether or not the response succeeded; only a non-null
                // successful response reaches the adapter.
                view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false

                //We check for connection and possible errors
                if (response != null && response.isSuccessful) {
                    doOnRssRetrieveSuccess(response.value)
                }
            })
        }
    }

    /**
     * A null feed leaves the adapter as it is, but setupEmptyView still runs.
     */
    fun doOnRssRetrieveSuccess(feed : RssFeed?) {
        if (feed != null) {
            rssAdapter.setTotalCount(feed.totalCount)
            rssAdapter.updateCollection(feed.content)
            //Refresh options menu to show remove all item once data are available
            activity!!.invalidateOptionsMenu()
            //Display rss feed
            hideLoading()
        }

        setupEmptyView()
    }

    private fun setMenuVisibility(visibility: Boolean, menu: Menu) {
        if (menu.size() > 0) {
            (0..(menu.size() - 1))
                .map { menu.getItem(it) }
                .filter {
                    // An item is kept, and so set to the given visibility, when it is filter_item
                    // or favourite_item, or when it is remove_item while the adapter is empty and
                    // the fragment is visible; e.g. with 3 items loaded, remove_item is not
                    // touched and stays shown.
                    !(it.itemId != R.id.filter_item && it.itemId != R.id.favourite_item &&!(it.itemId == R.id.remove_item && rssAdapter.itemCount == 0
                            && isVisible))
                }
                .forEach { it.isVisible = visibility }
        }
    }

    /**
     * The retry button is labelled as an open action here and navigates back rather than
     * refetching.
     */
    override fun tryAgain() {
        activity?.onBackPressed()
    }

    override fun rssSavedRemoveArticleAction(title: String) {
        AnaliticsEventHelper().rssSavedRemoveArticle(title)
    }

}
