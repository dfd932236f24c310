/*
 * Robolectric tests drive the events tab of MainActivity against a server rule that records every
 * query, and they check both what the screen shows and the exact query maps sent to /events/list
 * and /events/view. Each test starts with startMain, which signs up and stores the app config once
 * per test instance, and usually continues with openEventsTab, which taps the bottom bar and waits
 * for the list. The tests then click views and poll with until/settle, because loading is
 * asynchronous. Row titles are read by binding each adapter position afresh, so rows that are off
 * screen count too. The fields signedUp and main are the state shared between the helpers.
 */
package pro.theboard.events

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.DialogInterface
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.provider.CalendarContract
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lapioworks.cards.R
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pro.theboard.common.MainActivity
import pro.theboard.common.events.details.EventDetailsFragment
import pro.theboard.common.events.details.SingleEventDetailsFragment
import pro.theboard.common.events.list.DateRangePickerDialogFragment
import pro.theboard.common.events.list.EventListFragment
import pro.theboard.common.fragments.adapter.filter.FilterCategory
import pro.theboard.common.preview.ImageViewActivity
import pro.theboard.network.StandInServer
import pro.theboard.network.resolvePicassoProvider
import pro.theboard.network.awaitCall
import pro.theboard.network.connectivity
import pro.theboard.network.settle
import pro.theboard.network.settled
import pro.theboard.network.signUp
import pro.theboard.network.until
import pro.theboard.network.data.api.ApplicationConfigApiService
import pro.theboard.network.data.api.EventsApiService
import pro.theboard.network.data.repositories.ApplicationConfigRepositoryImpl
import pro.theboard.network.data.repositories.EventRepositoryImpl
import pro.theboard.network.data.store.ApplicationConfigDataSourceImpl
import pro.theboard.network.data.store.EventsDataSourceImpl
import pro.theboard.storage.Account
import java.time.LocalDate
import java.time.ZoneId

/** The events tab of the main screen against the stand-in server: list, paging, refresh, states, filters, details. */
@RunWith(RobolectricTestRunner::class)
class EventsTabTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own server and
     * its own query log. The assertions compare whole parameter maps, so any extra parameter fails
     * them.
     */
    @get:Rule
    val server = StandInServer()

    /**
     * This is a getter, so each use reads the current Robolectric application instead of one
     * captured when the instance was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    // The seed events in date order.
    private val seed = listOf("Christmas concert", "Winter skating day", "Puppet theatre for children", "Jazz evening",
            "Cross-country ski race", "Winter market", "Choir concert", "Family ice fishing", "Story hour at the library",
            "Rock night")

    /**
     * Paging is seven events per query: the ten seed events arrive as 7, then 3.
     */
    @Test
    fun eventsTabListsEventsPageByPageAndRefreshes() {
        val activity = openEventsTab()
        val list = activity.eventList().find<RecyclerView>(R.id.recycleView)
        assertEquals(seed.take(7), list.titles())
        // Opening the tab asks for the categories exactly once.
        assertEquals(1, server.server.queries("GET", "/events/categories").size)
        // The first page asks for limit 7 and offset 0, which are the defaults.
        assertEquals(listOf(mapOf("limit" to "7", "offset" to "0")), listQueries())

        // Scrolling to the end loads the next page from the first event not shown yet; scrolling on while it loads
        // asks for nothing more.
        list.scrollBy(0, 10_000)
        // This second scroll lands while the second page may still be loading. The single() below
        // fails if it sent another query.
        list.scrollBy(0, 10_000)
        // 7 shown plus the 3 remaining seed events makes 10, which is the whole seed.
        until("the second page") { list.titles().size == 10 }
        assertEquals(seed, list.titles())
        assertEquals(mapOf("limit" to "7", "offset" to "7"), listQueries().drop(1).single())

        // Pull to refresh reloads the first page.
        val refresh = activity.eventList().find<SwipeRefreshLayout>(R.id.eventPullToRefresh)
        // SwipeRefreshLayout has no public way to fire its listener, so refreshListener reads it
        // by reflection and calls it as a swipe would.
        refreshListener(refresh).onRefresh()
        // Three queries means first page, second page and refresh, all counted from the start of
        // the test. The spinner being off shows that the refresh finished.
        until("the refreshed list") { listQueries().size == 3 && list.titles().isNotEmpty() && !refresh.isRefreshing }
        assertEquals(mapOf("limit" to "7", "offset" to "0"), listQueries().last())
        assertEquals(seed.take(7), list.titles())
    }

    @Test
    fun offlineAndEmptyStatesOfferToTryAgain() {
        val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // This saves the live network info so it can be restored after startMain sets it to null.
        val online = connectivityManager.activeNetworkInfo
        val activity = openEventsTab(offline = true)
        val empty = activity.eventList().find<View>(R.id.emptyContainer)
        until("the offline state") { empty.visibility == View.VISIBLE }
        // Nothing is sent to the list endpoint while offline.
        assertTrue(listQueries().isEmpty())
        assertEquals(app.getString(R.string.home_event_details_cannot_load_info_title), text(activity, R.id.emptyFeedView))
        assertEquals(app.getString(R.string.toast_no_internet_connection), text(activity, R.id.offlineMessage))
        // The offline message shows in addition to the empty-state title.
        assertEquals(View.VISIBLE, activity.eventList().find<View>(R.id.offlineMessage).visibility)

        // Back online, try again loads the list.
        shadowOf(connectivityManager).setActiveNetworkInfo(online)
        activity.eventList().find<View>(R.id.tryAgainButton).performClick()
        val list = activity.eventList().find<RecyclerView>(R.id.recycleView)
        until("the list after trying again") { list.titles().isNotEmpty() }
        settle(500) // a second first-page load may still be on its way; let it land before the search
        assertEquals(seed.take(7), list.titles())
        assertEquals(View.GONE, empty.visibility)

        // A search that matches nothing shows the empty state, whose button resets the filters.
        search(activity, "no such event")
        until("the empty state") { empty.visibility == View.VISIBLE }
        // The same empty container is reused: its title switches to the no-match text and the
        // try-again button becomes the reset button.
        assertEquals(app.getString(R.string.home_events_list_no_events_matching_filter_title), text(activity, R.id.emptyFeedView))
        assertEquals(app.getString(R.string.home_events_list_reset_filters_hint), text(activity, R.id.tryAgainButton))
        activity.eventList().find<View>(R.id.tryAgainButton).performClick()
        until("the list after the reset") { list.titles().isNotEmpty() }
        assertEquals(seed.take(7), list.titles())
        // The reset drops the search term, so the query is back to paging only.
        assertEquals(mapOf("limit" to "7", "offset" to "0"), listQueries().last())
    }

    @Test
    fun filtersNarrowTheListByTheirQueryAndResetClearsThem() {
        val activity = openEventsTab()
        val list = activity.eventList().find<RecyclerView>(R.id.recycleView)
        val reset = activity.eventList().find<View>(R.id.resetContainer)

        search(activity, "winter")
        // The two queries are the first page and then the search.
        until("the search") { listQueries().size == 2 && list.titles().size == 4 }
        assertEquals(mapOf("limit" to "7", "offset" to "0", "search_term" to "winter"), listQueries().last())
        // The server's match is not on titles alone, because two of these four titles lack the
        // word.
        assertEquals(listOf("Winter skating day", "Puppet theatre for children", "Winter market", "Choir concert"), list.titles())
        assertEquals(View.VISIBLE, reset.visibility)

        // A date range from the calendar: the start of its first day to the end of its last.
        val today = LocalDate.now()
        // The date range picker opens from the toolbar menu. Settling lets its dialog fragment
        // show.
        menu(activity).performIdentifierAction(R.id.event_item, 0)
        settle(200)
        // Dialog fragments are tagged with their class's canonical name.
        val picker = activity.supportFragmentManager.findFragmentByTag(DateRangePickerDialogFragment::class.java.canonicalName)
                as DateRangePickerDialogFragment
        // This dialog is the framework AlertDialog, while the category dialog further on is the
        // support one.
        val calendarDialog = picker.dialog as android.app.AlertDialog
        val calendar = calendarDialog.findViewById<MaterialCalendarView>(R.id.calendarView)
        // Today+3 and today+25 are the first and last days of the range.
        calendar.clickDay(today.plusDays(3))
        calendar.clickDay(today.plusDays(25))
        calendarDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("the date range") { listQueries().size == 3 && list.titles().size == 3 }
        val zone = ZoneId.systemDefault()
        // date_from is local midnight of today+3 in epoch seconds, and date_to is 23:59:59 of
        // today+25, so the whole last day is included. The search term is kept alongside the
        // dates.
        assertEquals(mapOf("date_from" to today.plusDays(3).atStartOfDay(zone).toEpochSecond().toString(),
                "date_to" to today.plusDays(25).atTime(23, 59, 59).atZone(zone).toEpochSecond().toString(),
                "limit" to "7", "offset" to "0", "search_term" to "winter"), listQueries().last())
        assertEquals(listOf("Winter skating day", "Puppet theatre for children", "Winter market"), list.titles())

        // Categories: Sports unticked leaves Music and Family.
        menu(activity).performIdentifierAction(R.id.filter_item, 0)
        settle(200)
        val categoryDialog = ShadowDialog.getLatestDialog() as AlertDialog
        val rows = categoryDialog.listView
        // The rows are in the order Music, Sports, Family at positions 0 to 2, so clicking
        // position 1 toggles Sports off.
        assertEquals(listOf("Music", "Sports", "Family"), (0 until rows.adapter.count).map { (rows.adapter.getItem(it) as FilterCategory).name })
        rows.performItemClick(rows.getChildAt(1), 1, rows.adapter.getItemId(1))
        categoryDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("the categories") { listQueries().size == 4 && list.titles().size == 2 }
        // "1,3" lists the remaining categories. The dates are taken from the third query (index 2)
        // to prove they are carried over unchanged.
        assertEquals(mapOf("categories" to "1,3", "date_from" to listQueries()[2]["date_from"], "date_to" to listQueries()[2]["date_to"],
                "limit" to "7", "offset" to "0", "search_term" to "winter"), listQueries().last())
        assertEquals(listOf("Puppet theatre for children", "Winter market"), list.titles())

        // Reset, with the search still open, asks once for the list without filters.
        activity.eventList().find<View>(R.id.resetBtn).performClick()
        // The list is back to a full first page of seven.
        until("the reset list") { list.titles().size == 7 }
        // The settle gives a possible second query time to arrive, so the count of 5 below proves
        // the reset sent only one.
        settle(300)
        assertEquals(5, listQueries().size)
        assertEquals(mapOf("limit" to "7", "offset" to "0"), listQueries().last())
        assertEquals(seed.take(7), list.titles())
        assertEquals(View.GONE, reset.visibility)
    }

    /**
     * Each outgoing intent is read with nextStartedActivity, in the order the buttons are clicked.
     */
    @Test
    fun aRowOpensTheDetailsPagerWithMapTicketsSourceCalendarAndPreview() {
        val activity = openEventsTab()
        // Registering a handler for geo: VIEW intents lets the map intent resolve, so the
        // assertion can check its target.
        val maps = installedActivity("com.example.maps", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("geo") })
        // Calendar insert intents use the content scheme with the CalendarContract authority.
        val calendar = installedActivity("com.example.calendar", IntentFilter(Intent.ACTION_INSERT).apply {
            addDataScheme("content")
            addDataAuthority(CalendarContract.AUTHORITY, null)
        })
        val list = activity.eventList().find<RecyclerView>(R.id.recycleView)
        // Position 2 is the third seed event.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()

        // The pager asks for the list the user sees, with its filters, and the details of the event tapped.
        until("the details") { page(activity, 803)?.findViewById<View>(R.id.category)?.visibility == View.VISIBLE }
        // The pager's list query equals the unfiltered first page that the list shows.
        assertEquals(mapOf("limit" to "7", "offset" to "0"), listQueries().last())
        assertTrue(server.server.queries("GET", "/events/view").contains(mapOf("id" to "803")))
        val page = page(activity, 803)!!
        // The pager opens on the same index as the tapped row.
        assertEquals(2, details(activity).find<ViewPager>(R.id.eventPager).currentItem)
        assertEquals("Puppet theatre for children", page.text(R.id.title))
        assertEquals("Family", page.text(R.id.category))
        assertEquals("A puppet play about the winter forest, ages 3 to 8.", page.text(R.id.description))
        assertEquals("Main library", page.text(R.id.place))
        assertEquals("5 EUR", page.text(R.id.price))
        assertEquals("Tickets.example", page.text(R.id.details))

        page.findViewById<View>(R.id.openMap).performClick()
        val map = shadowOf(activity).nextStartedActivity
        assertEquals(maps, map.resolveActivity(activity.packageManager))
        // The map URI carries the coordinates with six decimals, then the place's address as the q
        // parameter.
        assertEquals("geo:60.632600,24.861700?q=Hämeenkatu 3, Hyvinkää", map.data.toString())

        page.findViewById<View>(R.id.ticketsBtn).performClick()
        assertEquals("https://tickets.example/803", shadowOf(activity).nextStartedActivity.data.toString())
        page.findViewById<View>(R.id.link).performClick()
        assertEquals("https://events.hyvinkaa.example/803", shadowOf(activity).nextStartedActivity.data.toString())

        page.findViewById<View>(R.id.addToCalendarBtn).performClick()
        val insert = shadowOf(activity).nextStartedActivity
        assertEquals(calendar, insert.resolveActivity(activity.packageManager))
        assertEquals("Puppet theatre for children", insert.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals("Hämeenkatu 3, Hyvinkää", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION))
        val begin = insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0)
        // The end time is 3 hours after the begin time, which is 10,800,000 ms.
        assertEquals(3 * 3600_000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - begin)

        page.findViewById<View>(R.id.coverImage).performClick()
        val preview = shadowOf(activity).nextStartedActivity
        assertEquals(ImageViewActivity::class.java.name, preview.component!!.className)
        // The preview gets an absolute URL: the server's base URL plus the image path.
        assertEquals(server.server.url + "images/events/puppets.png", preview.getStringExtra("single_image_preview"))
        // Back from the preview.
        main!!.pause().stop().restart().start().resume()

        // The last page asks for the next events, which the list receives as well.
        val pager = details(activity).find<ViewPager>(R.id.eventPager)
        // Item 6 is the last of the seven loaded events. Reaching it fetches offset 7, which
        // brings the count to 10.
        pager.currentItem = 6
        until("the pager's next events") { pager.adapter!!.count == 10 }
        assertEquals(mapOf("limit" to "7", "offset" to "7"), listQueries().last())
        // The list shares the pager's extra page.
        assertEquals(seed, list.titles())

        // Back on the list, it shows the event the pager was on.
        activity.onBackPressed()
        // Back removes the details fragment and scrolls the list so that the pager's last
        // position, 6 or later, is visible.
        until("the list at the pager's event") {
            activity.supportFragmentManager.findFragmentByTag(EventDetailsFragment::class.java.canonicalName) == null
                    && (list.layoutManager as LinearLayoutManager).findLastVisibleItemPosition() >= 6
        }
    }

    @Test
    fun aSingleEventOpensFromTheHomeHubAndFromAShare() {
        // The home hub's upcoming events: a tap shows that event alone.
        val home = startMain()
        // On start, the home hub is the fragment in fr_container.
        val hub = home.supportFragmentManager.findFragmentById(R.id.fr_container)!!.find<RecyclerView>(R.id.recycleView)
        until("the hub's events") { hub.titles().contains("Christmas concert") }
        // The row is found by its bound title instead of an assumed index. titleAt gives null for
        // rows without a title view.
        val row = (0 until hub.adapter!!.itemCount).first { hub.titleAt(it) == "Christmas concert" }
        hub.scrollToPosition(row)
        settle(300)
        // findViewHolderForAdapterPosition returns null for positions that are not laid out, hence
        // the scroll and settle first.
        hub.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        until("the hub's event") { single(home, 801)?.findViewById<View>(R.id.category)?.visibility == View.VISIBLE }
        // Opening from the hub asks only for that event's details.
        assertEquals(listOf(mapOf("id" to "801")), server.server.queries("GET", "/events/view"))
        val hubPage = single(home, 801)!!
        assertEquals("Christmas concert", hubPage.text(R.id.title))
        assertEquals("The city orchestra plays Christmas classics.", hubPage.text(R.id.description))
        // A single event gets a pager with one page.
        assertEquals(1, singlePager(home).adapter!!.count)

        // A shared (pushed) event opens the events tab with that event on top.
        val shared = startMain(Bundle().apply {
            putString("action", "new_event")
            putString("object_id", "805")
        })
        until("the shared event") { single(shared, 805)?.findViewById<View>(R.id.category)?.visibility == View.VISIBLE }
        // The shared event opens on top of the events list, which is created as well.
        assertTrue(shared.eventListOrNull() != null)
        assertEquals(mapOf("id" to "805"), server.server.queries("GET", "/events/view").last())
        val sharedPage = single(shared, 805)!!
        assertEquals("Cross-country ski race", sharedPage.text(R.id.title))
        assertEquals("Entry 10 EUR", sharedPage.text(R.id.price))
        assertEquals(1, singlePager(shared).adapter!!.count)
    }

    /**
     * This test calls the repository directly, without the screen.
     */
    @Test
    fun theListQueryNamesOnlyTheFiltersThatAreSet() {
        val repository = EventRepositoryImpl(EventsDataSourceImpl(EventsApiService(connectivity())))
        // Epoch seconds, which is the unit of the date parameters.
        val now = System.currentTimeMillis() / 1000
        val all = Bundle().apply {
            putString("ev_search", "concert")
            putIntArray("id_category", intArrayOf(1, 3))
            putLong("ev_start_date", now)
            // Thirty days is 2,592,000 seconds.
            putLong("ev_end_date", now + 30 * 86400)
            putInt("ev_skip", 1)
            putInt("ev_limit", 5)
        }
        val found = awaitCall { repository.featchEvents(all) }.settled()!!.value!!
        // The bundle keys map to query parameters: ev_search to search_term, id_category to
        // comma-joined categories, ev_start_date to date_from, ev_end_date to date_to, ev_skip to
        // offset, and ev_limit to limit.
        assertEquals(mapOf("categories" to "1,3", "date_from" to "$now", "date_to" to "${now + 30 * 86400}", "limit" to "5",
                "offset" to "1", "search_term" to "concert"), listQueries().last())
        // Christmas concert and Choir concert match; the offset skips the first.
        assertEquals(listOf("Choir concert"), found.map { it.title })

        // No categories, no dates and no paging keys: only the first page of the default size is asked for.
        val none = Bundle().apply {
            // An empty category array and a zero start date count as unset. Missing skip and limit
            // become offset 0 and limit 7.
            putIntArray("id_category", intArrayOf())
            putLong("ev_start_date", 0)
        }
        assertEquals(7, awaitCall { repository.featchEvents(none) }.settled()!!.value!!.size)
        assertEquals(mapOf("limit" to "7", "offset" to "0"), listQueries().last())
    }

    /**
     * This guard makes a second startMain in the same test, as in the shared-event test, reuse the
     * sign-up and config.
     */
    private var signedUp = false
    /**
     * The controller of the latest started activity, kept so a test can drive its lifecycle.
     */
    private var main: ActivityController<MainActivity>? = null

    /** Starts the main screen of a signed-up account once the app's config is stored; [offline] turns the network off. */
    private fun startMain(extras: Bundle? = null, offline: Boolean = false): MainActivity {
        // The order matters: the Picasso provider first, then the account, then the config that
        // the main screen reads.
        if (!signedUp) {
            signedUp = true
            resolvePicassoProvider()
            signUp("events@example.com")
            storeConfig()
        }
        if (offline) {
            // With no active network the app behaves as offline. The caller restores the network
            // itself.
            shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        }
        val intent = Intent(app, MainActivity::class.java)
        extras?.let { intent.putExtras(it) }
        // setup() takes the activity through create, start, resume and visible.
        main = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle(300)
        return main!!.get()
    }

    /** Opens the events tab of the main screen as its bottom bar does. */
    private fun openEventsTab(offline: Boolean = false): MainActivity {
        val activity = startMain(offline = offline)
        // action_third_tab is the events tab in the bottom bar.
        activity.findViewById<View>(R.id.action_third_tab)!!.performClick()
        until("the events tab") { activity.eventListOrNull()?.view != null }
        // Offline, the list never fills, so there is nothing to wait for.
        if (!offline) {
            until("the events list") { activity.eventList().find<RecyclerView>(R.id.recycleView).titles().isNotEmpty() }
        }
        return activity
    }

    /** The app's config as the start screen stores it. */
    private fun storeConfig() {
        // The repository is built as the app builds it, so the config goes through the real
        // storage path.
        val repository = ApplicationConfigRepositoryImpl(ApplicationConfigDataSourceImpl(ApplicationConfigApiService(connectivity())))
        awaitCall { repository.fetchApplicationConfig(Bundle()) }.settled()
        // This waits until the account settings hold the config, checked by the events permission
        // and the supported version the server sends.
        until("the stored config") {
            Account.getAccountSettings().isEventsEnabledPermitted && Account.getAccountSettings().supportedVersion.version == 11
        }
    }

    /**
     * Fragments are looked up by their canonical class name, which the app uses as their tag.
     */
    private fun MainActivity.eventListOrNull() =
            supportFragmentManager.findFragmentByTag(EventListFragment::class.java.canonicalName) as EventListFragment?

    private fun MainActivity.eventList() = eventListOrNull()!!

    /**
     * The double-bang fails the test at the lookup if the fragment has no view or lacks the child.
     */
    private fun <T : View> Fragment.find(id: Int): T = view!!.findViewById<T>(id)!!

    private fun listQueries() = server.server.queries("GET", "/events/list")

    /** The titles of the event rows, each bound by the list's adapter as the screen binds it. */
    private fun RecyclerView.titles(): List<String> = (0 until (adapter?.itemCount ?: 0)).mapNotNull { titleAt(it) }

    /**
     * A fresh holder is created and bound for each position, so off-screen rows are read too. The
     * result is null when the item layout has no title.
     */
    private fun RecyclerView.titleAt(position: Int): String? {
        val adapter = adapter!!
        val holder = adapter.createViewHolder(this, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        return holder.itemView.findViewById<TextView>(R.id.title)?.text?.toString()
    }

    /**
     * mListener is SwipeRefreshLayout's private listener field.
     */
    private fun refreshListener(layout: SwipeRefreshLayout) = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener

    /**
     * The action view is expanded first so the SearchView exists. setQuery with submit true sends
     * the query.
     */
    private fun search(activity: MainActivity, query: String) {
        val item = menu(activity).findItem(R.id.search_item)
        item.expandActionView()
        (item.actionView as SearchView).setQuery(query, true)
    }

    private fun text(activity: MainActivity, id: Int) = activity.eventList().find<TextView>(id).text.toString()

    /**
     * The double-bang fails the test if the details pager is not showing.
     */
    private fun details(activity: MainActivity) =
            activity.supportFragmentManager.findFragmentByTag(EventDetailsFragment::class.java.canonicalName)!!

    /** The pager's page of the event, once the pager holds it. */
    private fun page(activity: MainActivity, id: Int): View? = activity.supportFragmentManager
            .findFragmentByTag(EventDetailsFragment::class.java.canonicalName)?.view
            ?.findViewById<ViewPager>(R.id.eventPager)?.findViewWithTag(id)

    private fun singlePager(activity: MainActivity) = activity.supportFragmentManager
            .findFragmentByTag(SingleEventDetailsFragment::class.java.canonicalName)!!.find<ViewPager>(R.id.eventPager)

    /**
     * Pages are tagged with the event id, so this is null until the page is bound.
     */
    private fun single(activity: MainActivity, id: Int): View? = activity.supportFragmentManager
            .findFragmentByTag(SingleEventDetailsFragment::class.java.canonicalName)?.view
            ?.findViewById<ViewPager>(R.id.eventPager)?.findViewWithTag(id)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** An app on the device whose activity handles [filter], as a phone's maps or calendar app does. */
    private fun installedActivity(packageName: String, filter: IntentFilter): ComponentName {
        // The component name is made up from the package, since the package manager shadow only
        // needs it to be unique.
        val component = ComponentName(packageName, "$packageName.Main")
        // Implicit intents passed to startActivity carry CATEGORY_DEFAULT, so the filter must
        // declare it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, filter)
        return component
    }

    /**
     * The toolbar's menu holds the search, date and category items.
     */
    private fun menu(activity: MainActivity) = activity.findViewById<Toolbar>(R.id.toolbar)!!.menu

    /** Taps the day in the calendar, on the page of its month. */
    private fun MaterialCalendarView.clickDay(date: LocalDate) {
        // CalendarDay.from takes a zero-based month here. For example, March has monthValue 3 and
        // is passed as 2.
        val day = CalendarDay.from(date.year, date.monthValue - 1, date.dayOfMonth)
        // Setting currentDate pages the calendar to that month, so its day views exist before the
        // search.
        currentDate = day
        settle(200)
        // Flattens the view tree depth-first, starting with the view itself.
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        // DayView is matched by its simple name and its getDate is called by reflection. Only
        // visible ones are kept, so a same-dated view that is not visible is never clicked.
        views(this).first { it.javaClass.simpleName == "DayView" && it.visibility == View.VISIBLE && it.javaClass.getMethod("getDate").apply { isAccessible = true }.invoke(it) == day }
                .performClick()
    }
}
