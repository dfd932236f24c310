package pro.theboard.common.events.details

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.provider.CalendarContract
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.view.ViewPager
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.ImageView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import kotlinx.android.synthetic.main.fragment_event_details.*
import kotlinx.coroutines.launch

import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.subKodein
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

import pro.theboard.analitics.AnaliticsEventHelper
import pro.theboard.common.base.BaseFragment
import pro.theboard.common.events.details.EventsAdapter.EventDetailsWrapper
import pro.theboard.common.events.list.EventListFragment
import pro.theboard.common.fragments.adapter.filter.FilterCategory
import pro.theboard.common.preview.startPreviewActivity
import pro.theboard.di.EventModule
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.event.HomeEventDetails
import pro.theboard.network.data.models.event.HomePageEvent
import pro.theboard.network.data.models.feedback.Location
import pro.theboard.utils.AnimationUtil
import pro.theboard.utils.LocationUtil
import pro.theboard.utils.UrlUtils
import pro.theboard.utils.extensions.deliverResult
import pro.theboard.utils.extensions.setDisplayHomeAsUp

/**
 * Shows events one per page in a ViewPager and fills each page with details loaded on demand; it
 * also handles the page buttons that open maps, tickets, calendar and image preview.
 */
open class EventDetailsFragment : BaseFragment(), EventsAdapter.EventDetailsListener, KodeinAware {
    override fun getLayoutId(): Int = R.layout.fragment_event_details
    /**
     * Index of the page to show; it is set from the event list match and updated on every page
     * change.
     */
    protected var currentItemPosition = 0
    /**
     * Id of the event that was opened, taken from the arguments. It picks the start page and is
     * the fallback id for detail requests.
     */
    protected var eventId = ""
    /**
     * Used only as the calendar entry title; the action bar title is set to a blank.
     */
    protected var titleEvent: String = " "
    /**
     * Read from the arguments but not used by any code here.
     */
    protected var needActionBarHideAfter = false
    protected val eventAdapter: EventsAdapter = EventsAdapter()

    companion object {

        // Keeps the given bundle as the fragment arguments; retrieveArguments reads its keys
        // later.
        fun newInstance(bndl: Bundle?): EventDetailsFragment {
            val fragment = EventDetailsFragment()
            fragment.arguments = bndl
            return fragment
        }

        const val SHOULD_HIDE_ACTION_BAR_ON_EXIT = "event_details_actionbar_exit"
        const val E_POSITION = "event_position"
    }

    /**
     * Page size for the first request. retrieveArguments replaces it with the "ev_limit" argument,
     * or with 10 when that key is absent.
     */
    protected var startLimit: Int = 50
    /**
     * When arguments exist, Bundle.getLong fills this and endDate with 0 rather than null if the
     * key is missing, so fetchEvents then sends 0.
     */
    protected var startDate: Long? = null
    protected var endDate: Long? = null
    protected var searchStr: String? = null
    protected var catIds: IntArray? = null
    protected var categories: ArrayList<FilterCategory>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        activity?.setDisplayHomeAsUp(true)
    }

    /**
     * Arguments must be read before the pager is set up and the first fetch runs, since both use
     * the categories and filter values. The retry button restarts loading from offset 0.
     */
    override fun initializeViews() {
        tryAgainBtn?.setOnClickListener {
            emptyProgressBar?.visibility = View.VISIBLE
            fetchEvents(0, startLimit)
        }
        retrieveArguments()
        setupViewPager()
        fetchEvents(0, startLimit)
    }

    /**
     * Sends only the filters that are set. A call with offset 0 still sends "ev_skip". Paging
     * calls pass only an offset, so the default limit of 0 leaves "ev_limit" out, e.g.
     * fetchEvents(offset = 10).
     */
    protected open fun fetchEvents(offset: Int = 0, limit: Int = 0) {
        val bndl = Bundle()
        if (offset >= 0)
            bndl.putInt("ev_skip", offset)
        if (limit > 0)
            bndl.putInt("ev_limit", limit)
        if (null != searchStr)
            bndl.putString("ev_search", searchStr)
        if (null != catIds)
            bndl.putIntArray("id_category", catIds)
        if (startDate != null)
            bndl.putLong("ev_start_date", startDate!!)
        if (endDate != null)
            bndl.putLong("ev_end_date", endDate!!)
        launch {
            val data = viewModel.featchEvents(bndl).await()
            // Later pages come through the same LiveData, so the observer is attached only once.
            if (!data.hasActiveObservers()) data.observe(this@EventDetailsFragment, Observer { events ->
            if (events == null) return@Observer
            // A failed wrapper is itself the error; it carries the message and code.
            val error = if (events.isSuccessful) null else events
            if (error != null) {
                doOnError(error.localizrMessage, error.code)
            } else {
                doOnEventsSuccessFetched(events)
            }
            })
        }
    }

    /**
     * With no arguments every filter keeps its default, and eventId stays empty.
     */
    private fun retrieveArguments() {
        if (arguments != null) {
            titleEvent = arguments?.getString("event_home_title") ?: ""
            needActionBarHideAfter = arguments?.getBoolean(SHOULD_HIDE_ACTION_BAR_ON_EXIT) ?: false
            eventId = arguments?.getString("home_page_evnt") ?: ""
            startLimit = arguments!!.getInt("ev_limit", 10)
            startDate = arguments!!.getLong("ev_start_date")
            endDate = arguments!!.getLong("ev_end_date")
            searchStr = arguments!!.getString("ev_search")
            categories = arguments!!.getParcelableArrayList("event_category")
            catIds = arguments!!.getIntArray("id_category")
        }
        // The title is a blank in every case.
        setTitle(" ")
    }

    private fun setupViewPager() {
        eventAdapter.setCategories(categories)
        eventAdapter.eventListener = this
        eventPager.adapter = eventAdapter
        eventPager.addOnPageChangeListener(getOnPageChangeListener())
    }

    /**
     * When the refreshed page is the last one, the next batch is requested from offset = count.
     * The page's own details are always re-requested.
     */
    override fun onEventrefresh(event: EventDetailsWrapper) {
        if (eventPager.currentItem + 1 == eventAdapter.count) {
            fetchEvents(offset = eventAdapter.count)
        }
        fetchEventDescription(event.id)
    }

    /**
     * Copies the event coordinates and address into a Location for the map helper.
     */
    override fun onLocationClick(event: EventDetailsWrapper) {
        AnaliticsEventHelper().eventDetailsMap(event?.id.toString(), event?.category?.name)
        val location = Location()
        location.lat = event.location_lat
        location.lon = event.location_lon
        location.address = event.location_address
        LocationUtil.openLocationOnGoogleMap(activity, location)
    }

    override fun onTicketsClick(event: EventDetailsWrapper) {
        AnaliticsEventHelper().eventsDetailsTickets(event?.id.toString(), event?.category?.name)
        UrlUtils.openLinkCustomTabs(activity, event.tickets_url)
    }

    override fun onSourceLinkClick(link: String) {
        UrlUtils.openLinkCustomTabs(activity, link)
    }

    /**
     * The calendar entry uses the fragment-level titleEvent, not a per-event name.
     */
    override fun onCalendarClick(event: EventDetailsWrapper) {
        AnaliticsEventHelper().eventDetailsCalendar(event?.id.toString(), event?.category?.name)
        val location = Location()
        location.lat = event.location_lat
        location.lon = event.location_lon
        location.address = event.location_address
        addEvent(titleEvent, location, event.date_start, event.date_end)
    }

    /**
     * The shared element name "trans_image_name" ties this view to the preview screen's
     * transition.
     */
    override fun onCoverImageClick(view: ImageView, event: EventDetailsWrapper) {
        if (activity == null) {
            return
        }
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity!!, view, "trans_image_name")
        val previewExtras = Bundle()
        previewExtras.putString("single_image_preview", event.image_url)
        AnaliticsEventHelper().eventsDetailsImage(event?.id.toString(), event?.category?.name)
        activity?.let { it.startPreviewActivity(options, previewExtras) }
    }

    private fun getOnPageChangeListener(): ViewPager.OnPageChangeListener {
        return object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {

            }

            /**
             * The selected page and both neighbours are refreshed, so a swipe lands on a page
             * whose details are already loaded. With 10 pages, selecting index 9 requests more
             * from offset 10.
             */
            override fun onPageSelected(position: Int) {
                currentItemPosition = position
                refreshPage(position - 1)
                refreshPage(position)
                refreshPage(position + 1)
                if (position + 1 == eventAdapter.count) {
                    fetchEvents(offset = eventAdapter.count)
                }
            }

            override fun onPageScrollStateChanged(p0: Int) {

            }
        }
    }

    /**
     * Out-of-range neighbours (−1 or count) are skipped. Pages whose details are loaded are only
     * redrawn; others trigger a request by item id.
     */
    private fun refreshPage(position: Int) {
        if (position < 0 || position >= eventAdapter.count) {
            return
        }
        if (eventAdapter.hasAlreadyUploadedDetails(position)) {
            eventAdapter.notifyPositionChanged(eventPager, position)
        } else {
            fetchEventDescription(eventAdapter.getItemId(position))
        }
    }

    /**
     * A negative id, including the default −1, falls back to the argument eventId. For example, 42
     * is sent as "42", while fetchEventDescription() sends this.eventId.
     */
    protected fun fetchEventDescription(eventId: Int = -1) {
        val id = if (eventId >= 0) eventId.toString() else this.eventId
        val bndl = Bundle()
        bndl.putString("home_page_evnt", id)
        launch {
            val data = viewModel.featchEventDetails(bndl).await()
            // Details of every page come through the same LiveData, so the observer is attached
            // only once.
            if (!data.hasActiveObservers()) data.observe(this@EventDetailsFragment, Observer { details ->
            if (details == null) return@Observer
            val error = if (details.isSuccessful) null else details
            if (error != null) {
                doOnDetailsError(error.localizrMessage, error.code)
            } else {
                onEventDetailsSuccessfulyFetched(details)
            }
            })
        }
    }

    /**
     * Redraws all pages first so loading states are cleared. Then it shows a banner if pages
     * exist, or the empty container if none do.
     */
    internal fun doOnDetailsError(localizrMessage: String, code: Int) {
        eventAdapter.notifyAllDataChanged(eventPager)
        var message: String = localizrMessage
        // Any code other than 0 (no connection) replaces the localized text with the bare code number.
        if (code != 0) {
            message = code.toString()
        }
        if (eventAdapter.count > 0) {
            showErrorStatusBar(message)
        } else {
            emptyContainer?.visibility = View.VISIBLE
        }
    }

    /**
     * A null value is ignored; otherwise the details are merged into the adapter and the pager.
     */
    internal fun onEventDetailsSuccessfulyFetched(details: LiveDataValueWrapper<HomeEventDetails>) {
        details.value?.let {
            eventAdapter.notifyInsertDataChanged(eventPager, it)
        }
    }

    /**
     * Hides every item already in the menu before the base class handles it.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            item.isVisible = false
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The position is synced first, while eventPager still exists, because super.onDestroyView
     * tears down the view.
     */
    override fun onDestroyView() {
        syncCurrentPosition()
        restorePreviousTitle()
        activity?.setDisplayHomeAsUp(false)
        super.onDestroyView()
    }

    /**
     * Sends the current pager index back to EventListFragment under E_POSITION.
     */
    private fun syncCurrentPosition() {
        val bndl = Bundle()
        bndl.putInt(E_POSITION, eventPager.currentItem)
        activity?.let { it.deliverResult(EventListFragment::class.java.canonicalName, bndl) }
    }

    /**
     * The first EXTRA_EVENT_END_TIME is overwritten when end is non-null. Times are multiplied by
     * 1000, so begin 1700000000 becomes 1700000000000 milliseconds.
     */
    fun addEvent(title: String, location: Location?, begin: Long?, end: Long?) {
        val intent = Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, location?.address)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end)
        if (begin != null)
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin!! * 1000L)
        if (end != null)
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end!! * 1000L)
        // The intent starts only if some app can handle it, which avoids an
        // ActivityNotFoundException on devices without a calendar.
        if (intent.resolveActivity(activity?.packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * If the adapter already held events, this batch is a later page, so it is also forwarded to
     * EventListFragment.
     */
    internal fun doOnEventsSuccessFetched(events: LiveDataValueWrapper<List<HomePageEvent>>) {
        events.value ?.let {
            if (eventAdapter.count > 0) {
                val bndl = Bundle()
                bndl.putParcelableArrayList("home_page_evnt", ArrayList(it))
                activity?.let { it.deliverResult(
                        EventListFragment::class.java.canonicalName, bndl) }
            }
            for (i in 0 until it.size) {
                // The id comparison ignores case and looks only at this batch. With no match,
                // currentItemPosition keeps its previous value.
                if (it[i].id.toString().equals(eventId, true)) {
                    currentItemPosition = i
                    break
                }
            }
            eventAdapter.addEvents(it)
            // The jump is made without animation. The details request after it uses the argument
            // eventId.
            eventPager.setCurrentItem(currentItemPosition, false)
            fetchEventDescription()
        }
    }

    /**
     * Same message rule as doOnDetailsError, but without redrawing the pages.
     */
    internal fun doOnError(localizrMessage: String, code: Int) {
        var message: String = localizrMessage
        if (code != 0) {
            message = code.toString()
        }
        if (eventAdapter.count > 0) {
            showErrorStatusBar(message)
        } else {
            emptyContainer?.visibility = View.VISIBLE
        }
    }

    /**
     * Set for 2 seconds after a banner shows, so repeated errors in that time show no new banner.
     */
    private var isErrorMessageVisible = false

    private fun showErrorStatusBar(message: String) {
        if (!isErrorMessageVisible) {
            isErrorMessageVisible = true
            Sydalio.setText(offlineMessage, message)
            AnimationUtil.showNetworkStatusBar(offlineMessage)
            // Handler() binds to the calling thread's looper; here that is the main thread, where
            // LiveData observers run.
            Handler().postDelayed({ isErrorMessageVisible = false }, 2000L)
        }
    }

    /**
     * This is a child Kodein built on the fragment's parent container. It adds the events
     * bindings, from which instance() resolves the view model factory.
     */
    override val kodein: Kodein by subKodein(kodein()) {
        import(EventModule())
    }

    /**
     * Resolved on first use from the child Kodein's factory and scoped to this fragment by
     * ViewModelProviders.
     */
    internal val viewModel: EventDetailsViewModel by lazy {
        val viewModelFactory: EventViewModelFactory by instance()
        ViewModelProviders.of(this, viewModelFactory).get(EventDetailsViewModel::class.java)
    }
}
