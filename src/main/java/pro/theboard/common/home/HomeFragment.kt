/*
 * Runs the home screen: a fragment that shows a two-column list driven by HomeServicesAdapter and
 * fills it from the view model with result cards, RSS categories, RSS news and application
 * settings. initializeViews builds the adapter before any fetch starts, and loading the categories
 * then starts the first news fetch. Pull-to-refresh, or the fragment becoming visible again,
 * clears the cards and news and reloads them. The fragment is also the adapter's click listener,
 * opening detail fragments, custom tabs or a bottom-navigation tab and logging analytics events.
 * The settings observer is kept in a field so that it is attached once and dropped in
 * onDestroyView.
 */
package pro.theboard.common.home

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.Toast

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import kotlinx.android.synthetic.main.fragment_home.*
import kotlinx.coroutines.launch

import org.kodein.di.Copy
import org.kodein.di.KodeinAware
import org.kodein.di.android.subKodein
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

import pro.theboard.analitics.AnaliticsEventHelper
import pro.theboard.common.base.BaseFragment
import pro.theboard.common.cards.CardsPollsFragment
import pro.theboard.common.events.details.SingleEventDetailsFragment
import pro.theboard.common.events.list.EventListFragment
import pro.theboard.common.fragments.adapter.HomeSocialAdapter
import pro.theboard.common.fragments.adapter.filter.ISelectionStateFilter
import pro.theboard.common.fragments.adapter.filter.RssFilterCategoryAdapter
import pro.theboard.common.fragments.feedback.incidents.details.HomeFeedbackSubmitFragment
import pro.theboard.common.fragments.navigation.BottomNavigationBarListener
import pro.theboard.common.home.cards.HomeCardsAdapter
import pro.theboard.common.home.cards.details.HomeResultCardFragment
import pro.theboard.common.home.rss.details.RSSDetailsPageFgagment
import pro.theboard.common.home.rss.feed.FavouriteRssNewsFragment
import pro.theboard.di.HubModule
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.cards.Card
import pro.theboard.network.data.models.cards.ContentModel
import pro.theboard.network.data.models.cards.content.ItemStatistic
import pro.theboard.network.data.models.rss.RSSCategory
import pro.theboard.network.data.models.rss.RssFeed
import pro.theboard.network.data.models.rss.RssItem
import pro.theboard.network.data.models.settings.ApplicationConfiguration
import pro.theboard.storage.Account
import pro.theboard.utils.ToastBuilder
import pro.theboard.utils.UrlUtils
import pro.theboard.utils.extensions.addFragment
import pro.theboard.utils.extensions.showActionBar

class HomeFragment : BaseFragment(), HomeServicesAdapter.OnServiceClickListener,
        HomeSocialAdapter.OnSocialServiceClickListener, HomeCardsAdapter.OnCardsResultClickListener, KodeinAware {

    /**
     * A child container of the parent kodein that imports HubModule, and allowOverride lets
     * HubModule replace bindings it shares with the parent.
     */
    override val kodein by subKodein(kodein(), copy = Copy.NonCached) {
        import(HubModule(), allowOverride = true)
    }
    /**
     * Created on first use, so the factory is looked up in kodein only then; ViewModelProviders
     * keys it to this fragment, so later calls return the same HubModelView.
     */
    internal val viewModel by lazy {
        val viewModelFactory: HubViewModelFactory by instance()
        ViewModelProviders.of(this, viewModelFactory)[HubModelView::class.java]
    }

    /**
     * Holds the open RSS filter dialog so the select-all checkbox and the item clicks can reach
     * its positive button; it is cleared on cancel.
     */
    private var filterDialog: AlertDialog? = null
    /**
     * Stays non-null while attached, which stops retrieveApplicationSettings from adding a second
     * observer on later refreshes.
     */
    internal var settingsObserver: Observer<LiveDataValueWrapper<ApplicationConfiguration>>? = null

    override fun getLayoutId(): Int = R.layout.fragment_home

    /**
     * setupRecycleView must run before the fetches, because their observers write into
     * hubPageAdapter, which is lateinit. Settings are not fetched here; the list starts from the
     * stored configuration.
     */
    override fun initializeViews() {
        setTitle(Sydalio.getStringNoDefaultValue(resources, R.string.app_name))
        activity?.showActionBar()
        hubPullToRefresh?.setOnRefreshListener { refreshPage() }
        setupRecycleView()
        fetchResultCards()
        fetchRssCategories()
    }

    /**
     * Clears cards and news before fetching, so the offset that fetchRss reads from rssCount is
     * taken after the clear. Settings are re-requested, but a new observer is only added when none
     * is held.
     */
    private fun refreshPage() {
        retrieveApplicationSettings()
        hubPageAdapter.clearCards()
        hubPageAdapter.clearRss()
        fetchResultCards()
        fetchRss()
    }

    /**
     * A bundle with RSS items under RssItem.RSS_TAG is appended to the list, and the list is
     * scrolled to its last row.
     */
    override fun receiveResult(bndl: Bundle?) {
        bndl?.let {
            if (bndl.containsKey(RssItem.RSS_TAG)) {
                val newRss = bndl.getParcelableArrayList<RssItem>(RssItem.RSS_TAG)
                hubPageAdapter.addRSS(newRss)
                recycleView?.scrollToPosition(hubPageAdapter.itemCount - 1)
            }
        }
    }

    /**
     * The observer is attached only if the LiveData has none active, so a LiveData the view model
     * hands back again is not observed twice.
     */
    private fun fetchRssCategories() {
        launch {
            val data = viewModel.fetchRssCategories().await()
            if (!data.hasActiveObservers()) {
                data.observe(this@HomeFragment, Observer {
                    if (it?.isSuccessful == true && it.value != null) {
                        hubPageAdapter.addRssCategories(it.value)
                    }
                    // Runs on success, failure and null alike, so news loads even when categories
                    // could not be read, and it runs again on every later emission.
                    fetchRss()
                })
            }
        }
    }

    internal fun fetchRss() {
        val bundle = Bundle()
        // The offset is the count already shown: with 10 items listed, the request asks for items
        // after the tenth, so "more" pages append.
        bundle.putInt("pro.theboard.hyvinka_offset", hubPageAdapter.rssCount)
        launch {
            val data = viewModel.fetchRssNews(bundle).await()
            if (!data.hasActiveObservers()) {
                data.observe(this@HomeFragment, Observer {
                    // A failure with a null wrapper is dropped silently; otherwise its code and
                    // message go to doOnError.
                    if (it?.isSuccessful == true) {
                        doOnRssSuccessfulRetrieve(it.value)
                    } else {
                        if (it != null) {
                            doOnError(it.code, it.localizrMessage)
                        }
                    }
                })
            }
        }
    }

    internal fun doOnRssSuccessfulRetrieve(value: RssFeed?) {
        value?.let {
            hubPageAdapter.addRSS(value.content)
            // The total from the feed is stored next to the items, apart from how many have been
            // loaded so far.
            hubPageAdapter.setRssTotalCount(value.totalCount)
        }
    }

    /**
     * Builds one wrapper per card, even for a card with no counted items, which gets an empty
     * content list; null cards add an empty list.
     */
    internal fun performResultCards(cards: List<Card>?) {
        val results = arrayListOf<HomeCardsAdapter.ResultCardWrapper>()
        cards?.forEach { card ->
            // The card's results are those of its first block whose items carry answer counts.
            val items = card.contentBlocks.orEmpty()
                    .map { block -> block.items.orEmpty().filterIsInstance<ItemStatistic>().filter { it.count >= 0 } }
                    .firstOrNull { it.isNotEmpty() }.orEmpty()
            // Example: counts 3, 5 and -1 are filtered to 3 and 5, giving total 8 and the rows (3,
            // 8) and (5, 8); when every count is zero the total is 0.
            val total = items.sumBy { it.count }
            results.add(HomeCardsAdapter.ResultCardWrapper(card.id.toString(), card.title, card.description,
                    card.periodStart ?: "", card.periodEnd ?: "",
                    items.map { HomeCardsAdapter.ResultContentWrapper(it.title, it.count, total) }))
        }
        hubPageAdapter.addCards(results)
    }

    private fun retrieveApplicationSettings() {
        launch {
            val data = viewModel.getApplicationConfig().await()
            // Observe only once; the observer is reset in onDestroyView
            if (settingsObserver == null) {
                settingsObserver = Observer {
                    // Stops the pull-to-refresh spinner on every emission, whether it succeeded or
                    // not.
                    hubPullToRefresh?.isRefreshing = false
                    if (it?.isSuccessful == true) {
                        doOnSuccessSettingsRetrieve(it.value)
                    } else {
                        if (it != null) {
                            doOnError(it.code, it.localizrMessage)
                        }
                    }
                }
                // The observer is tied to this fragment's lifecycle; onDestroyView also removes it
                // explicitly.
                data.observe(this@HomeFragment, settingsObserver!!)
            }
        }
    }

    internal fun doOnError(code: Int, localizrMessage: String?) {
        // The toast is shown only when code equals 200; any other code shows nothing here.
        if (code == 200) {
            ToastBuilder().setCustomView(activity, R.layout.item_toast)
                    .setMessage(localizrMessage)
                    .setDuration(Toast.LENGTH_LONG)
                    .setImage(R.drawable.ic_error).build().show()
        }
    }

    internal fun doOnSuccessSettingsRetrieve(settings: ApplicationConfiguration?) {
        settings?.let {
            hubPageAdapter.addSettings(settings)
        }
    }

    override fun onDestroyView() {
        // Cleared first so the next view attaches a fresh observer; the coroutine then removes
        // every observer this fragment holds on the configuration LiveData.
        settingsObserver = null
        launch {
            val data = viewModel.getApplicationConfig().await()
            data.removeObservers(this@HomeFragment)
        }
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Rebinds every row on each resume, so rows reflect data that changed while the fragment
        // was paused.
        hubPageAdapter.notifyDataSetChanged()
        AnaliticsEventHelper().hubOpened()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Only the shown transition reloads; hiding does nothing beyond the superclass.
        if (!hidden) {
            refreshPage()
            recycleView?.smoothScrollToPosition(0)
        }
    }

    /**
     * Assigned in setupRecycleView, also when it returns early and shows no list.
     */
    private lateinit var hubPageAdapter: HomeServicesAdapter

    override fun onMoreRssClick() {
        AnaliticsEventHelper().hubRssMoreNews()
        // Once every news item is listed, the button scrolls to the top instead of asking for
        // more.
        if (hubPageAdapter.isRssFull) {
            //go to top
            recycleView?.smoothScrollToPosition(0)
        } else {
            fetchRss()
        }
    }

    override fun onRssFilterClick(categories: List<HomeServicesAdapter.RSSCategoryWrapper>) {
        // The dialog gets copies of name and selection state, so toggling in it does not change
        // the home list's wrappers until Apply is pressed.
        val rssCategories = mutableListOf<RSSCategory>()
        for (rss in categories) {
            val cat = RSSCategory(rss.name, rss.isSelected)
            rssCategories.add(cat)
        }
        // activity!! throws if the fragment is detached when the filter is tapped.
        val adapter = RssFilterCategoryAdapter(activity!!, R.layout.filter_checkbox_item, R.id.text1, rssCategories)
        val header = LayoutInflater.from(activity).inflate(R.layout.filter_item_title, null)
        setupMainCheckBox(header, adapter)
        filterDialog = AlertDialog.Builder(activity!!)
                .setPositiveButton(Sydalio.getString(R.string.apply, ""), getDialogPositiveButtonListener())
                .setAdapter(adapter, null)
                .setCustomTitle(header)
                .create()

        // Item clicks go through changeItemState, which toggles the category and keeps Apply and
        // the select-all box in step.
        filterDialog!!.listView.setOnItemClickListener { parent, _, position, _ ->
            changeItemState(parent, position, header)
        }
        filterDialog!!.setOnCancelListener { dialog ->
            dialog.dismiss()
            // Only cancel clears the field; after Apply the reference to the dismissed dialog
            // stays until the next filter click replaces it.
            filterDialog = null
        }
        filterDialog!!.show()
    }

    override fun onFavouriteRssClick() {
        activity?.let {
            it.addFragment(FavouriteRssNewsFragment(), FavouriteRssNewsFragment::class.java.canonicalName, true)
        }
    }

    override fun onRssItemClick(rss: HomeServicesAdapter.RSSWrapper?) {
        rss?.let {
            val bundle = Bundle()
            bundle.putInt(RssItem.RSS_ID, rss.id)
            // Passes the current number of loaded news items as a limit, next to the article's id,
            // title and link.
            bundle.putInt("pro.theboard.hyvinka_limit", hubPageAdapter.rssCount)
            bundle.putString(RssItem.RSS_TAG, rss.title)
            bundle.putString(RssItem.RSS_SOURCE, rss.link)
            val fragment = RSSDetailsPageFgagment.newInstance(bundle)
            activity?.let {
                it.addFragment(fragment, RSSDetailsPageFgagment::class.java.canonicalName, true)
            }
            if (!rss.title.isNullOrEmpty()) {
                AnaliticsEventHelper().hubRssArticleOpened(rss.title)
            }
        }
    }

    override fun onCardResultClick(homeSocialSettings: HomeCardsAdapter.ResultCardWrapper) {
        val bundle = Bundle()
        // Each result row is copied into a ContentModel of option, count and total so it can
        // travel as a parcelable list.
        bundle.putParcelableArrayList(HomeResultCardFragment.CONTENT,
                ArrayList(homeSocialSettings.content.map { ContentModel(it.option, it.count, it.total) }))
        bundle.putString(HomeResultCardFragment.TITLE, homeSocialSettings.title)
        bundle.putString(HomeResultCardFragment.DESCRIPTION, homeSocialSettings.description)
        activity?.let {
            it.addFragment(HomeResultCardFragment.newInstance(bundle), HomeResultCardFragment::class.java.canonicalName, true)
        }
        // A null title is logged as an empty string.
        AnaliticsEventHelper().hubResultsOpened(homeSocialSettings.title ?: "")
    }

    override fun onFeedbackClick() {
        AnaliticsEventHelper().hubFeedbackAdd()
        activity?.let {
            it.addFragment(HomeFeedbackSubmitFragment(), HomeFeedbackSubmitFragment::class.java.canonicalName, true)
        }
    }

    /**
     * Switches the bottom-navigation tab by tag only when the activity implements the listener;
     * otherwise only the event is logged.
     */
    override fun onAllCardsClick() {
        AnaliticsEventHelper().hubCardsOpened()
        (activity as? BottomNavigationBarListener)?.setSelectionOnByTag(CardsPollsFragment::class.java.canonicalName)
    }

    override fun onAllEventsClick() {
        AnaliticsEventHelper().eventListOpenedAll()
        openEventListScreen()
    }

    private fun openEventListScreen() {
        (activity as? BottomNavigationBarListener)?.setSelectionOnByTag(EventListFragment::class.java.canonicalName)
    }

    /**
     * Opening the link and logging the event are independent: an empty link still logs a non-blank
     * name, and a blank name still opens a link.
     */
    override fun onServiceClick(content: String?, name: String?) {
        if (!content.isNullOrEmpty()) {
            UrlUtils.openLinkCustomTabs(activity, content)
        }
        if (!name.isNullOrBlank()) {
            AnaliticsEventHelper().hubServiceClick(name)
        }
    }

    override fun onEventClick(event: HomeServicesAdapter.EventWrapper?) {
        event?.let {
            openEventDetails(it.id, it.title)
        }
    }

    override fun onSocialServiceClick(service: HomeSocialAdapter.SocialMediaWrapper) {
        UrlUtils.openLinkCustomTabs(activity, service.link)
        // The !! is covered by the null-or-empty check just above.
        if (!service.mediaType.isNullOrEmpty())
            AnaliticsEventHelper().hubSocialNetworkClick(service.mediaType!!)
    }

    private fun setupRecycleView() {
        val appSettings = Account.getAccountSettings()
        val pageSettings = appSettings.homeScreenSettings
        // The adapter is created before the early return, so the lateinit field is set even when
        // the list is not shown; fetch results then go into an adapter not attached to the view.
        hubPageAdapter = HomeServicesAdapter(recycleView)
        // Setup stops, leaving the adapter off the list, when there are no home screen settings,
        // or when a description is set but title, cover image, items and social media are all
        // empty.
        if (pageSettings == null
                || (!TextUtils.isEmpty(pageSettings.description) && pageSettings.title.isEmpty()
                        && pageSettings.coverImageUrl.isEmpty()
                        && pageSettings.items.isEmpty() && pageSettings.social_media.isEmpty())) {
            return
        }

        hubPageAdapter.setOnServiceClickListener(this@HomeFragment)
        hubPageAdapter.setOnSocialServiceClickListener(this@HomeFragment)
        hubPageAdapter.setOnCardsClickListener(this@HomeFragment)
        // Seeds the list with the stored configuration before any network result arrives.
        hubPageAdapter.addSettings(Account.getApplicationConfiguration())
        // Two columns; HomeRecyclerSizeLookup picks how many of them each row spans.
        val mLayoutManager = GridLayoutManager(activity!!, 2)
        recycleView?.layoutManager = mLayoutManager
        recycleView?.adapter = hubPageAdapter
        mLayoutManager.spanSizeLookup = HomeRecyclerSizeLookup(hubPageAdapter)
        recycleView?.addItemDecoration(DividerHomeServiceDecoration())
        recycleView?.smoothScrollToPosition(0)
    }

    private fun fetchResultCards() {
        launch {
            val data = viewModel.fetchResultCard().await()
            if (!data.hasActiveObservers()) {
                data.observe(this@HomeFragment, Observer {
                    // Either of the card and settings observers may stop the spinner, whichever
                    // answers first.
                    hubPullToRefresh?.isRefreshing = false
                    if (it?.isSuccessful == true) {
                        performResultCards(it.value)
                    } else {
                        if (it != null) {
                            doOnError(it.code, it.localizrMessage)
                        }
                    }
                })
            }
        }
    }

    private fun openEventDetails(id: Int, title: String?) {
        val bndl = Bundle()
        bndl.putBoolean("event_details_actionbar_exit", true)
        // The event id travels as a string, not an int.
        bndl.putString("home_page_evnt", id.toString())
        bndl.putString("event_home_title", title)
        activity?.let {
            it.addFragment(SingleEventDetailsFragment.newInstance(bndl),
                    SingleEventDetailsFragment::class.java.canonicalName, true)
        }
    }

    private fun getDialogPositiveButtonListener(): DialogInterface.OnClickListener {
        return DialogInterface.OnClickListener { dialog, _ ->
            val listView = (dialog as AlertDialog).listView
            val adapter = listView.adapter as RssFilterCategoryAdapter
            // The news is cleared before fetching, so the new request starts at offset zero and
            // replaces the old list.
            hubPageAdapter.clearRss()
            fetchRss()
            // The chosen selection is saved to the user profile and pushed back to the home list's
            // categories.
            Account.getUserProfile().saveRssCategoriesState(adapter.getCollection())
            hubPageAdapter.addRssCategories(adapter.getCollection())
        }
    }

    private fun setupMainCheckBox(parent: View, adapter: RssFilterCategoryAdapter) {
        val icon = parent.findViewById<CheckBox>(R.id.checkAllbox)
        // Pre-checked only when every category is selected.
        if (adapter.isSelectedAll)
            icon.isChecked = true
        icon.setOnClickListener {
            val checked = (it as CheckBox).isChecked
            if (checked) {
                adapter.checkAll()
            } else {
                adapter.checkOutAll()
            }
            // Apply is enabled only while the box is checked, so it cannot be pressed with all
            // categories cleared.
            filterDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = checked
        }

    }

    private fun changeItemState(parent: AdapterView<*>, position: Int, header: View) {
        val adapter = parent.adapter as ISelectionStateFilter
        adapter.inversePositionState(position)
        val button: Button = filterDialog!!.getButton(DialogInterface.BUTTON_POSITIVE)
        // Example: three categories all selected, one tapped, gives a count of 2, so Apply stays
        // enabled and the select-all box is unchecked.
        button.isEnabled = adapter.getSelectedCount() != 0
        val icon = header.findViewById<CheckBox>(R.id.checkAllbox)
        icon.isChecked = adapter.isSelectedAll
    }
}
