/*
 * Shows a paged, filterable list of events with pull-to-refresh, search, a date range picker and a
 * category filter dialog. Every active filter lives as a key in the view model's bndl (ev_skip,
 * ev_limit, ev_search, id_category, ev_start_date, ev_end_date). loadEvents writes the given
 * values there and launches the load coroutine, whose results come back through doOnSuccess or
 * doOnError. Each filter change first clears the adapter and removes ev_skip, so the list restarts
 * at its first page, while scrolling onto the last row sets ev_skip to fetch the next page.
 * viewModel is built in onAttach, and eventAdapter in initializeViews, before any of these paths
 * use them.
 */
package pro.theboard.common.events.list

import android.app.SearchManager
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.design.button.MaterialButton
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import java.util.ArrayList
import java.util.LinkedList

import kotlinx.coroutines.launch

import org.threeten.bp.LocalDate

import pro.theboard.analitics.AnaliticsEventHelper
import pro.theboard.common.base.BaseFragment
import pro.theboard.common.events.details.EventDetailsFragment
import pro.theboard.common.events.details.SingleEventDetailsFragment
import pro.theboard.common.fragments.adapter.filter.FilterCategory
import pro.theboard.common.fragments.adapter.filter.FilterCategoryAdapter
import pro.theboard.common.fragments.adapter.filter.ISelectionStateFilter
import pro.theboard.network.data.api.EventsApiService
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.event.HomePageEvent
import pro.theboard.network.data.repositories.EventRepositoryImpl
import pro.theboard.network.data.store.EventsDataSourceImpl
import pro.theboard.network.internal.interceptors.ConnectivityInterceprorImpl
import pro.theboard.utils.AnimationUtil
import pro.theboard.utils.KeyboardUtil
import pro.theboard.utils.extensions.addFragment
import pro.theboard.utils.extensions.beginViewVisibilityTransition
import pro.theboard.utils.extensions.getEndOfDate
import pro.theboard.utils.extensions.getStartOfDate
import pro.theboard.utils.extensions.hideKeyBoard
import pro.theboard.utils.extensions.showActionBar

/**
 * Implements EventAdapter.OnEventClickListener so that row taps reach openEventDetails.
 */
class EventListFragment : BaseFragment(), EventAdapter.OnEventClickListener {

    companion object {
        const val TAG = "event_fragment_tag"

        /**
         * The bundle becomes the fragment arguments; initializeViews reads its home_page_evnt
         * string to open one event directly.
         */
        fun newInstance(bndl: Bundle) = EventListFragment().apply {
            arguments = bndl
        }
    }
    private val layoutId = R.layout.fragment_event_list
    /**
     * Id of an event to open straight away; each call that opens a details screen sets it back to
     * null.
     */
    private var sharedEventID: String? = ""
    /**
     * Set to true when the offline bar is shown; while it is true, showErrorStatusBar does
     * nothing.
     */
    internal var isErrorMessageVisible = false
    internal lateinit var viewModel: EventListViewModel
    internal lateinit var eventAdapter: EventAdapter
    private var searchItem: MenuItem? = null
    /**
     * Null means the range has no end, so no end date is sent with the request.
     */
    private var lastDateSelected: LocalDate? = null
    private var dateRangePickerDialog: DateRangePickerDialogFragment? = null
    /**
     * Start of the picked range; it starts as today and resetFilter sets it back to today.
     */
    private var firstDateSelected: LocalDate = LocalDate.now()
    /**
     * Holds the view model factory built in onAttach from the api, data source and repository
     * chain.
     */
    private lateinit var eventRepository: ViewModelProvider.NewInstanceFactory
    /**
     * When this list is empty, refresh and retry call loadCategories instead of loadEvents; the
     * filter dialog is offered only when it has items.
     */
    internal val categories: ArrayList<FilterCategory> = ArrayList()
    private var filterDialog: AlertDialog? = null
    private lateinit var softKeyboardStateHelper: KeyboardUtil.KeyboardHelper
    /**
     * True only while resetFilter collapses the search item, so that onMenuItemActionCollapse does
     * not start a second load.
     */
    private var skipCollapseLoad = false

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Builds api service, data source and repository in that order, each wrapping the one
        // before; activity is non-null once onAttach runs.
        val eventsApiService = EventsApiService(ConnectivityInterceprorImpl(activity!!))
        val eventsDataSource = EventsDataSourceImpl(eventsApiService)
        val eventRepo = EventRepositoryImpl(eventsDataSource)
        eventRepository = EventListViewModelFabric(eventRepo)
        // ViewModelProviders scopes the view model to this fragment, so bndl and its filters
        // survive configuration changes.
        viewModel = ViewModelProviders.of(this, eventRepository)[EventListViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and the search, calendar and filter items are
        // never set up.
        setHasOptionsMenu(true)
        activity?.title = Sydalio.getString(R.string.home_events_item_title, "")
        // A picker restored with the activity has lost its listener: it picks for this list again.
        dateRangePickerDialog = activity?.supportFragmentManager?.findFragmentByTag(DateRangePickerDialogFragment::class.java.canonicalName) as? DateRangePickerDialogFragment
        dateRangePickerDialog?.onDateRangePickedListener = this::onDateRangePicked
    }

    /**
     * Handles a bundle handed back to this screen. event_position scrolls the list to that row. A
     * non-empty home_page_evnt string opens that event's details, and the same key read as a
     * parcelable list appends those events to the adapter.
     */
    override fun receiveResult(bndl: Bundle?) {
        bndl?.let { it ->
            if (it.containsKey("event_position")) {
                val position = it.getInt("event_position")
                // view!! throws if a result arrives while the fragment has no view.
                view!!.findViewById<RecyclerView>(R.id.recycleView).scrollToPosition(position)
            }
            if (it.containsKey("home_page_evnt")) {
                sharedEventID = it.getString("home_page_evnt")
                if (!sharedEventID.isNullOrEmpty()) {
                    openSingleEventDetails(sharedEventID!!)
                }
            }
            if (it.containsKey("home_page_evnt")) {
                val events = it.getParcelableArrayList<HomePageEvent>("home_page_evnt")
                events?.let { eventAdapter.addEvents(events) }
            }

        }
    }

    override fun onDestroyView() {
        restorePreviousTitle()
        super.onDestroyView()
    }

    override fun initializeViews() {
        activity?.showActionBar()
        view?.findViewById<SwipeRefreshLayout>(R.id.eventPullToRefresh)?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {

            // Removing ev_skip makes the reload start at the first page, while search, category
            // and date keys stay in effect.
            override fun onRefresh() {
                eventAdapter.clear()
                viewModel.bndl.remove("ev_skip")
                if (categories.isEmpty()) {
                    loadCategories()
                } else {
                    loadEvents()
                }

            }
        })
        // Starts the spinner for the first load, before any result has come in.
        view!!.findViewById<SwipeRefreshLayout>(R.id.eventPullToRefresh).isRefreshing = true
        setupRecycleView()
        loadCategories()
        setListeners()
        // A shared or pushed event that opened this tab comes in the arguments.
        sharedEventID = arguments?.getString("home_page_evnt")
        if (!sharedEventID.isNullOrEmpty()) {
            openSingleEventDetails(sharedEventID!!)
        }
    }

    /**
     * Launches the block returned by loadCategories(this), which gets this fragment as its
     * argument.
     */
    private fun loadCategories() {
        launch(block = loadCategories(this))

    }

    // A negative offset or limit keeps the value already stored in the view model bundle
    private fun loadEvents(searchStr: String? = null, categories: IntArray? = null,
                           startDate: Long? = null, endDate: Long? = null, offset: Int = -1, limit: Int = -1) {
        // Only values that are given are written, so filters add up across calls:
        // loadEvents(searchStr = "jazz") after a category filter still sends id_category. Callers
        // remove keys themselves to drop a filter.
        if (offset >= 0) {
            viewModel.bndl.putInt("ev_skip", offset)
        }

        if (limit >= 0) {
            viewModel.bndl.putInt("ev_limit", limit)
        }

        // An empty or null search string leaves any stored search in place; callers remove
        // ev_search to clear it.
        if (!searchStr.isNullOrEmpty()) {
            viewModel.bndl.putString("ev_search", searchStr)
        }
        if (categories != null) {
            viewModel.bndl.putIntArray("id_category", categories)
        }
        if (startDate != null) {
            viewModel.bndl.putLong("ev_start_date", startDate)
        }
        if (endDate != null) {
            viewModel.bndl.putLong("ev_end_date", endDate)
        }
        launch(block = loadEventsCoroutine(this@EventListFragment))
    }

    /**
     * Appends a non-empty page to the list, then updates the empty container and the reset bar.
     */
    internal fun doOnSuccess(events: LiveDataValueWrapper<List<HomePageEvent>>?) {
        events?.apply {
            if (value != null && value!!.isNotEmpty()) {
                eventAdapter.addEvents(value)
            }
        }
        // filterReset stays true only when no category is selected, which includes an empty
        // categories list.
        var filterReset = true
        setupEmptyContainer()
        categories.forEach {
            if (it.isSelected) {
                filterReset = false
            }
        }

        // The reset bar shows only when bndl holds filters, the list has rows and at least one
        // category is selected; otherwise it is hidden.
        if (!viewModel.isBundleEmpty() && eventAdapter.itemCount != 0 && !filterReset) {
            view?.findViewById<FrameLayout>(R.id.resetContainer)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<FrameLayout>(R.id.resetContainer)?.visibility = View.GONE
        }
    }

    /**
     * Chooses one of three states. With a connection, no rows and no filters, it shows the
     * no-events texts. With no rows and filters in bndl, it shows the no-match texts, and the
     * try-again button reads as reset. In every other case the container is hidden and its texts
     * go back to the cannot-load set.
     */
    private fun setupEmptyContainer(hasInternerConnectin: Boolean = true) {
        if (hasInternerConnectin && eventAdapter.itemCount == 0 && viewModel.isBundleEmpty()) {
            view?.findViewById<TextView>(R.id.emptyFeedView)?.let {
                Sydalio.setText(it, Sydalio.getString(R.string.home_events_list_no_events, ""))
            }
            view?.findViewById<TextView>(R.id.emptyView)?.let {
                Sydalio.setText(it, Sydalio.getString(R.string.home_event_details_cannot_load_info_description, ""))
            }
            view?.findViewById<MaterialButton>(R.id.tryAgainButton)?.let {
                Sydalio.setText(it, Sydalio.getString(R.string.dialog_try_again, ""))
            }
            view!!.findViewById<ConstraintLayout>(R.id.eventListParent).beginViewVisibilityTransition(
                    view?.findViewById<RelativeLayout>(R.id.emptyContainer), visibility = View.VISIBLE)
        } else if (eventAdapter.itemCount == 0 && !viewModel.isBundleEmpty()) {
            view?.findViewById<TextView>(R.id.emptyFeedView)?.let {
                Sydalio.setText(it, Sydalio.getString(R.string.home_events_list_no_events_matching_filter_title, ""))
            }
            view?.findViewById<TextView>(R.id.emptyView)?.let {
                Sydalio.setText(it, Sydalio.getString(R.string.home_events_list_change_filter_settings_hint, ""))
            }
            view?.findViewById<MaterialButton>(R.id.tryAgainButton)?.let {
                Sydalio.setText(it, Sydalio.getString(R.string.home_events_list_reset_filters_hint, ""))
            }
            view!!.findViewById<ConstraintLayout>(R.id.eventListParent).beginViewVisibilityTransition(
                    view?.findViewById<RelativeLayout>(R.id.emptyContainer), visibility = View.VISIBLE)
        } else {
            view!!.findViewById<ConstraintLayout>(R.id.eventListParent).beginViewVisibilityTransition(
                    view?.findViewById<RelativeLayout>(R.id.emptyContainer), visibility = View.GONE)
            view?.findViewById<TextView>(R.id.emptyFeedView)?.let {
                Sydalio.setText(it, Sydalio.getString(R.string.home_event_details_cannot_load_info_title, ""))
            }
            view?.findViewById<MaterialButton>(R.id.tryAgainButton)?.let {
                Sydalio.setText(it, Sydalio.getString(R.string.dialog_try_again, ""))
            }
            view?.findViewById<TextView>(R.id.emptyView)?.let {
                Sydalio.setText(it, Sydalio.getString(R.string.home_event_details_cannot_load_info_description, ""))
            }
        }
    }

    /**
     * Clears every filter in the UI and in bndl but starts no load; each caller loads afterwards.
     */
    private fun resetFilter() {
        eventAdapter.clear()
        // Every category is marked selected again, matching an unfiltered list.
        categories.forEach { category -> category.isSelected = true }
        firstDateSelected = LocalDate.now()
        lastDateSelected = null
        // Collapsing the search view triggers onMenuItemActionCollapse, which removes the search;
        // its load is skipped here because callers load after the reset.
        skipCollapseLoad = true
        searchItem?.collapseActionView()
        skipCollapseLoad = false
        // These are the keys loadEvents can write, so after this bndl holds none of them.
        viewModel.bndl.remove("ev_skip")
        viewModel.bndl.remove("ev_limit")
        viewModel.bndl.remove("id_category")
        viewModel.bndl.remove("ev_search")
        viewModel.bndl.remove("ev_start_date")
        viewModel.bndl.remove("ev_end_date")
    }

    internal fun doOnError(localizrMessage: String?, errCode: Int) {
        // Only code 0 (the data source's code for no connection, or no HTTP answer at all) gets the
        // offline handling, meaning the status bar message and a stopped
        // spinner. For any code the empty container is shown if the list has no items.
        when (errCode) {
            0 -> {
                if (eventAdapter.itemCount == 0) {
                    view?.findViewById<FrameLayout>(R.id.resetContainer)?.visibility = View.GONE
                }
                setupEmptyContainer(false)
                view!!.findViewById<SwipeRefreshLayout>(R.id.eventPullToRefresh).isRefreshing = false
                showErrorStatusBar(localizrMessage)
            }
        }
        // Runs for every error code, so an empty list always shows the empty container after an
        // error.
        if (eventAdapter.itemCount == 0) {
            view!!.findViewById<ConstraintLayout>(R.id.eventListParent).beginViewVisibilityTransition(
                    view?.findViewById<RelativeLayout>(R.id.emptyContainer), visibility = View.VISIBLE)
        }
    }

    override fun onStop() {
        super.onStop()
        // dismissAllowingStateLoss is used because onStop can run after the state has been saved,
        // where a plain dismiss would throw.
        dateRangePickerDialog?.dismissAllowingStateLoss()
        dateRangePickerDialog = null
        // dismiss() does not fire the cancel listener, so the category restore in showFilterDialog
        // does not run here.
        filterDialog?.dismiss()
    }

    private fun showErrorStatusBar(message: String?) {
        if (!isErrorMessageVisible) {
            isErrorMessageVisible = true
            Sydalio.setText(view!!.findViewById<TextView>(R.id.offlineMessage), message)
            AnimationUtil.showNetworkStatusBar(view?.findViewById<TextView>(R.id.offlineMessage))
            // Handler() posts to the looper of the calling thread; the clear task runs after 2000
            // ms.
            Handler().postDelayed(clearErrorStatusBarTask(this), 2000)
        }
    }

    private fun setupRecycleView() {
        view?.findViewById<RecyclerView>(R.id.recycleView)?.layoutManager = LinearLayoutManager(activity)
        // The adapter exists only from here on, so eventAdapter must not be used before
        // initializeViews.
        eventAdapter = EventAdapter()
        eventAdapter.clickListener = this
        view?.findViewById<RecyclerView>(R.id.recycleView)?.adapter = eventAdapter
        view?.findViewById<RecyclerView>(R.id.recycleView)?.addOnScrollListener(recycleOnScrollListener)
    }

    /**
     * The getter builds a new listener on each read; setupRecycleView reads it once.
     */
    private val recycleOnScrollListener: RecyclerView.OnScrollListener
        get() {
            return object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val lastPostion = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                    // Paging: once the last visible row is the loader row (count <= lastPosition +
                    // 1), the next page starts after the events shown: the item count less the
                    // loader row. With 20 events and the loader row 20 visible, offset becomes 20.
                    val offset = lastPostion + 1
                    val limit = eventAdapter.itemCount - 1
                    val count = eventAdapter.itemCount
                    // count in 1..offset needs a non-empty list whose last row is visible.
                    // isLoading() stops a second page request while one is pending, and dy > 0
                    // limits paging to downward scrolls.
                    if (count in 1..offset && !eventAdapter.isLoading() && dy > 0) {
                        eventAdapter.showLoading()
                        loadEvents(offset = limit)
                    }
                }

            }
        }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // item!! assumes the menu always passes an item; the super result is returned for every
        // item, including the two handled here.
        when (item!!.itemId) {
            R.id.event_item -> {
                showCalendar()
            }
            R.id.filter_item -> {
                showFilterDialog()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.apply {
            inflate(R.menu.events_menu, menu)
            Sydalio.localizeMenu(this, R.menu.events_menu, menu)
        }
        searchItem = menu?.findItem(R.id.search_item)
        searchItem?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            // Puts the stored search text back into the field without submitting it (false), so
            // expanding alone never reloads.
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                val restoredText = viewModel.bndl.getString("ev_search", "")
                if (!restoredText.isNullOrEmpty()) {
                    if (searchItem?.actionView != null) {
                        (searchItem!!.actionView as SearchView).setQuery(restoredText, false)
                    }
                }
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                // Dropping the search and the page offset before clearing means the next load
                // starts at the first page without a search term.
                viewModel.bndl.remove("ev_search")
                viewModel.bndl.remove("ev_skip")
                eventAdapter.clear()
                // The spinner is shown only when other filters remain. With an empty bundle,
                // loadEvents still runs to fetch the unfiltered list, unless resetFilter is
                // collapsing the view, whose caller loads instead.
                if (!viewModel.isBundleEmpty()) {
                    view?.findViewById<SwipeRefreshLayout>(R.id.eventPullToRefresh)?.isRefreshing = true
                }
                if (!skipCollapseLoad) {
                    loadEvents()
                }
                return true
            }
        })
        // The cast needs a non-null service, so the activity must be attached when the menu is
        // built.
        val searchManager = activity?.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchItem?.let {
            val searchView = it.actionView as SearchView
            searchView.setSearchableInfo(searchManager.getSearchableInfo(activity?.componentName))
            searchView.setOnQueryTextListener(getOnQueryTextListener(searchItem))
            searchView.queryHint = Sydalio.getString(R.string.search_menu_title, "")
            searchView.isIconified = true
            searchView.setIconifiedByDefault(false)
            // Restyles every view inside the search view, including nested layouts.
            observeSearchLayout(searchView)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Depth-first walk with styleSearchView: any ViewGroup child is walked again, so every
     * descendant is reached.
     */
    private fun observeSearchLayout(searchView: ViewGroup) {
        (0 until searchView.childCount).forEach { i ->
            styleSearchView(searchView.getChildAt(i))
        }
    }


    /**
     * The when branches run in order: groups recurse, the magnifier icon loses its image before
     * the general ImageView tint can apply, other images get the menu colour and text fields get
     * text and hint colours.
     */
    private fun styleSearchView(item: View?) {
        // Colours need a context, so nothing is styled while the fragment has no activity.
        item?.takeIf { activity != null }?.apply {
            when {
                this is ViewGroup -> observeSearchLayout(this)
                id == R.id.search_mag_icon && this is ImageView -> {
                    setImageResource(0)
                }

                this is ImageView -> {
                    setColorFilter(ContextCompat.getColor(activity!!, R.color.menu_color))
                }

                this is TextView -> {
                    setHintTextColor(ContextCompat.getColor(activity!!, R.color.menu_hint_color))
                    setTextColor(ContextCompat.getColor(activity!!, R.color.menu_color))
                    // Clears the cursor drawable of the search text field
                    try {
                        // The field is private in TextView and is reached by reflection; any
                        // failure is swallowed, leaving the default cursor.
                        TextView::class.java.getDeclaredField("mCursorDrawableRes").apply {
                            isAccessible = true
                            set(item, 0)
                        }
                    } catch (e: Exception) {
                    }
                }

            }
        }
    }

    override fun onSoftKeyboardClosed() {
        super.onSoftKeyboardClosed()
        searchItem?.apply {
            val searchView = actionView as SearchView
            // When the keyboard closes on an empty query, the search filter is dropped. A reload
            // happens here only if a search was active and the search view is collapsed; while it
            // is expanded, collapsing it reloads through onMenuItemActionCollapse.
            if (searchView.query.isNullOrEmpty()) {
                // Read before removal to tell whether a search was in effect when the keyboard
                // closed.
                val searchText = viewModel.bndl.getString("ev_search")
                viewModel.bndl.remove("ev_search")
                viewModel.bndl.remove("ev_skip")

                if (!searchText.isNullOrEmpty() && !isActionViewExpanded) {
                    eventAdapter.clear()
                    loadEvents()
                }
                // If the view is expanded, this collapse calls onMenuItemActionCollapse, which
                // clears the list and loads because skipCollapseLoad is false here.
                searchItem?.collapseActionView()
            }
        }
    }

    /**
     * Registers the keyboard listener on the activity content view and wires the reset and
     * try-again buttons.
     */
    private fun setListeners() {
        activity!!.window.decorView.findViewById<View>(android.R.id.content).apply {
            // The helper watches the activity content view, not this fragment's view.
            softKeyboardStateHelper = KeyboardUtil.KeyboardHelper(activity!!, this)
            softKeyboardStateHelper.addSoftKeyboardStateListener(keyboardListener)
        }
        view?.findViewById<MaterialButton>(R.id.resetBtn)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The reset button hides its bar, clears all filters and loads the unfiltered
                // first page.
                view?.findViewById<FrameLayout>(R.id.resetContainer)?.visibility = View.GONE
                resetFilter()
                loadEvents()
            }
        })
        view?.findViewById<MaterialButton>(R.id.tryAgainButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Try-again swaps the pull spinner for the empty-state progress bar, then resets
                // the filters before reloading.
                view?.findViewById<SwipeRefreshLayout>(R.id.eventPullToRefresh)?.isRefreshing = false
                view?.findViewById<ProgressBar>(R.id.emptyProgressBar)?.visibility = View.VISIBLE
                resetFilter()
                // If categories never loaded, retrying loads them first rather than events.
                if (categories.isEmpty()) {
                    loadCategories()
                } else {
                    loadEvents()
                }
            }
        })
    }

    private fun getOnQueryTextListener(searchView: MenuItem?): SearchView.OnQueryTextListener {
        return object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                AnaliticsEventHelper().eventsListFilterSearch()
                searchView?.actionView?.clearFocus()
                // Any submit restarts paging, even one that does not reload.
                viewModel.bndl.remove("ev_skip")
                val previousValue = viewModel.bndl.getString("ev_search")
                if (query.isNotEmpty()) {
                    // The comparison ignores case, so submitting "Jazz" after "jazz" does not
                    // reload.
                    if (previousValue.isNullOrEmpty() || !previousValue.equals(query, true)) {
                        eventAdapter.clear()
                        view?.findViewById<SwipeRefreshLayout>(R.id.eventPullToRefresh)?.isRefreshing = true
                        loadEvents(searchStr = query)
                    }
                } else if (!previousValue.isNullOrEmpty()) {
                    eventAdapter.clear()
                    viewModel.bndl.remove("ev_search")
                    view?.findViewById<SwipeRefreshLayout>(R.id.eventPullToRefresh)?.isRefreshing = true
                    loadEvents()
                }
                activity?.hideKeyBoard()

                // Returning false lets SearchView run its default submit action as well.
                return false
            }

            override fun onQueryTextChange(str: String): Boolean {
                return false
            }
        }
    }

    override fun onEventClick(event: EventAdapter.EventWrapper) {
        openEventDetails(event)
    }

    /**
     * title defaults to an empty string; sharedEventID is cleared so the same event is not opened
     * again.
     */
    private fun openSingleEventDetails(id: String, title: String = "") {
        val bundle = Bundle()
        bundle.putString("home_page_evnt", id)
        bundle.putString("event_home_title", title)
        activity?.addFragment(
                SingleEventDetailsFragment.newInstance(bundle),
                SingleEventDetailsFragment::class.java.canonicalName, true)
        sharedEventID = null
    }

    private fun openEventDetails(event: EventAdapter.EventWrapper) {
        val bundle = Bundle()
        // The details screen gets the full current filter set plus the loaded event count (the
        // item count less the loader row) as its limit, so it can request the same list the user sees.
        bundle.putAll(viewModel.bndl)
        bundle.apply {
            putString("home_page_evnt", event.id.toString())
            putString("event_home_title", event.title)
            // With 20 events plus the loader row the adapter holds 21 items, so ev_limit becomes
            // 20; this replaces any ev_limit copied from bndl.
            putInt("ev_limit", eventAdapter.itemCount - 1)
            // The categories list is handed to the details screen as a parcelable list.
            putParcelableArrayList("event_category", categories)
        }
        activity?.addFragment(
                EventDetailsFragment.newInstance(bundle),
                EventDetailsFragment::class.java.canonicalName, true)
        sharedEventID = null
    }

    /**
     * Stores the picked range, clears the list and loads its first page for the new dates.
     */
    private fun onDateRangePicked(firstDate: LocalDate, lastDate: LocalDate?) {
        this.firstDateSelected = firstDate
        this.lastDateSelected = lastDate
        eventAdapter.clear()

        view?.findViewById<SwipeRefreshLayout>(R.id.eventPullToRefresh)?.isRefreshing = true

        viewModel.bndl.remove("ev_skip")
        // ev_end_date is removed first because loadEvents skips a null end date; without this, a
        // one-day pick would keep the previous range's end.
        viewModel.bndl.remove("ev_end_date")
        AnaliticsEventHelper().eventsListFilterDate()
        val startDate = this.firstDateSelected.getStartOfDate()
        // A null lastDateSelected sends no end date, so the range stays open-ended.
        val endDate = if (lastDateSelected != null) lastDateSelected!!.getEndOfDate() else null
        loadEvents(startDate = startDate, endDate = endDate)
    }

    private fun showCalendar() {
        // Starts from the current selection and passes onDateRangePicked as the callback.
        dateRangePickerDialog = DateRangePickerDialogFragment.newInstance(this.firstDateSelected, this.lastDateSelected, this::onDateRangePicked)
        // This tag is the one onCreate searches for to reconnect a restored picker.
        dateRangePickerDialog!!.show(activity?.supportFragmentManager, DateRangePickerDialogFragment::class.java.canonicalName)
    }

    /**
     * Opens only once categories exist. The dialog edits a LinkedList copy of categories, and item
     * taps go to changeItemState. Apply loads with the checked ids, and cancel restores categories
     * from the adapter's restoredItems.
     */
    private fun showFilterDialog() {
        if (activity != null && categories.size > 0) {
            val builder = AlertDialog.Builder(activity!!)
            builder.setPositiveButton(Sydalio.getString(R.string.apply, ""), dialogPositiveButtonListener)
            val adapter = FilterCategoryAdapter.newInstance(activity, R.layout.filter_checkbox_item, LinkedList(categories))
            // The null listener leaves item taps to the listView listener set after create().
            builder.setAdapter(adapter, null)
            val title = inflateDialogTitleView()
            setupMainCheckBox(title!!.findViewById<CheckBox>(R.id.checkAllbox)!!, adapter)
            builder.setCustomTitle(title)
            filterDialog = builder.create()
            filterDialog!!.listView.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    changeItemState(parent, position, title)
                }
            }
            filterDialog!!.setOnCancelListener {
                // Cancel replaces every item in categories with the adapter's restoredItems, then
                // drops the dialog reference.
                categories.clear()
                categories.addAll(LinkedList(adapter.restoredItems))
                it.dismiss()
                filterDialog = null
            }
            filterDialog!!.show()
        }
    }

    private fun inflateDialogTitleView(): View? {
        // Inflated with no parent, since it becomes the dialog's custom title.
        val titleView = LayoutInflater.from(activity).inflate(R.layout.filter_item_title, null)
        val textViewTitle = titleView.findViewById<TextView>(R.id.text1)
        Sydalio.setText(textViewTitle, Sydalio.getString(R.string.profile_interests_hint, ""))
        return titleView
    }

    /**
     * The box starts checked only when every category is selected. Checking it selects all and
     * enables Apply; unchecking it clears all and disables Apply, because nothing would then be
     * selected.
     */
    private fun setupMainCheckBox(checkBox: CheckBox, adapter: FilterCategoryAdapter) {
        if (adapter.isSelectedAll()) {
            checkBox.isChecked = true
        }
        checkBox.setOnClickListener {
            filterDialog?.apply {
                var enable = false
                val applyBtn = getButton(DialogInterface.BUTTON_POSITIVE)
                if ((it as CheckBox).isChecked) {
                    adapter.checkAll()
                    enable = true
                } else {
                    adapter.checkOutAll()
                }
                applyBtn.isEnabled = enable
            }
        }
    }

    /**
     * Toggles the tapped row, then enables Apply only while at least one row is selected and
     * checks the title box only when all are. With 3 of 3 selected, one tap leaves 2: Apply stays
     * enabled and the box is unchecked.
     */
    private fun changeItemState(parent: AdapterView<*>, position: Int, title: View) {
        if (parent.adapter != null) {
            val adapter = parent.adapter as ISelectionStateFilter
            adapter.inversePositionState(position)
            val applyBtn = filterDialog!!.getButton(DialogInterface.BUTTON_POSITIVE)
            applyBtn.isEnabled = adapter.getSelectedCount() != 0
            val checkbox = title.findViewById<CheckBox>(R.id.checkAllbox)
            checkbox.isChecked = adapter.isSelectedAll()
        }
    }

    /**
     * The getter builds a new listener on each read. It takes the checked ids from the dialog's
     * own adapter, clears the list, removes ev_skip and loads with those ids as id_category.
     */
    private val dialogPositiveButtonListener: DialogInterface.OnClickListener
        get() = DialogInterface.OnClickListener { dialog, which ->
            val categoryAdapter = (dialog as AlertDialog)
                    .listView.adapter as FilterCategoryAdapter

            val categories = categoryAdapter.checkedCategoryIds
            val categoriesArray = categories.toIntArray()
            eventAdapter.clear()
            view?.findViewById<SwipeRefreshLayout>(R.id.eventPullToRefresh)?.isRefreshing = true
            viewModel.bndl.remove("ev_skip")
            AnaliticsEventHelper().eventsListFilterCategory()
            loadEvents(categories = categoriesArray)
        }

    /**
     * Copies the ids in list order into a new array of the same size; an empty list gives an empty
     * array.
     */
    private fun convertCategoriesToIntArray(categoryList: List<FilterCategory>): IntArray {
        return IntArray(categoryList.size).also { arr ->
            for (i in arr.indices) {
                arr[i] = categoryList[i].id
            }
        }

    }
}
