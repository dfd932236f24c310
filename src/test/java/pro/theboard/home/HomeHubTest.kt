/*
 * Tests the home tab against the server rule. A helper seeds answers to the park card and opens
 * the home tab as a signed-in user. The hub's rows are then found by their HomeServicesAdapter row
 * type and checked by their texts. Taps on those rows are checked through the activity that
 * starts, the fragment that is shown or the bottom tab that is selected. A second test opens the
 * park card's result chart and shares it as an image. The pull extension at the end triggers a
 * refresh the same way a user's pull does.
 */
package pro.theboard.home

import android.content.Intent
import android.net.Uri
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.widget.*
import com.lapioworks.cards.R
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.theboard.common.MainActivity
import pro.theboard.common.events.details.SingleEventDetailsFragment
import pro.theboard.common.events.list.EventListFragment
import pro.theboard.common.fragments.feedback.incidents.details.HomeFeedbackSubmitFragment
import pro.theboard.common.home.HomeServicesAdapter.Companion as Row
import pro.theboard.common.home.cards.details.HomeResultCardFragment
import pro.theboard.network.*
import pro.theboard.storage.Account

@RunWith(RobolectricTestRunner::class)
class HomeHubTest {

    /**
     * JUnit creates a new test instance, and so a new server rule, for each test.
     */
    @get:Rule
    val server = StandInServer()

    /** Three people answered the park card's first question: two chose the playground, one paths and lighting. */
    private fun openHomeTabAfterParkAnswers(): MainActivity {
        answerParkCard("anna@example.fi", "i-10032")
        // With i-10032 chosen twice out of three answers, it leads with 2/3.
        answerParkCard("ben@example.fi", "i-10032")
        answerParkCard("cecilia@example.fi", "i-10031")
        return openHomeTab("home@example.fi")
    }

    private fun MainActivity.communityResults(): RecyclerView {
        // The cards row appears only after loading, and single() requires exactly one such row.
        until(what = "the community results row") { hub().rows(Row.CARDS).isNotEmpty() }
        return hub().row(hub().rows(Row.CARDS).single()).findViewById(R.id.cardsList)
    }

    @Test
    fun homeTabShowsItsRowsAndOpensWhatTheyName() {
        val activity = openHomeTabAfterParkAnswers()
        val hub = activity.hub()

        assertEquals(listOf("Welcome to Hyvinkää", "News, events and your say on the city's plans."),
                hub.row(hub.rows(Row.TOP_HOME_HEADER).single()).texts())
        // Each service tile shows a single text, in the configured order.
        assertEquals(listOf("City website", "Library", "Waste sorting"), hub.rows(Row.SERVICE).map { hub.row(it).texts().single() })
        val events = Account.getAccountSettings().homeScreenSettings.events!!
        assertEquals(events.map { it.title }, hub.rows(Row.EVENT).map { hub.row(it).findViewById<TextView>(R.id.title).text.toString() })
        // The community results: the park card, its leading answer and its share.
        val park = activity.communityResults().row(0).texts()
        assertEquals("Renovating Sveitsi park", park.first())
        // Two of three answers rounds to 67% on the home row.
        assertTrue(park.toString(), park.containsAll(listOf("Playground", "67%")))

        // A service tile opens its link.
        hub.row(hub.rows(Row.SERVICE)[1]).performClick()
        assertEquals(Uri.parse("https://library.hyvinkaa.example"), shadowOf(activity).nextStartedActivity.data)

        // An event opens its details.
        hub.row(hub.rows(Row.EVENT).first()).performClick()
        settle(300)
        val details = activity.fragment<SingleEventDetailsFragment>()!!
        // The event id is passed as a string under the key "home_page_evnt".
        assertEquals(events.first().id.toString(), details.arguments!!.getString("home_page_evnt"))
        activity.onBackPressed()
        settle(300)
        assertEquals(null, activity.fragment<SingleEventDetailsFragment>())

        // The feedback button opens the feedback form.
        hub.row(hub.rows(Row.FEEDBACK).single()).findViewById<Button>(R.id.btnSubmitFeedback).performClick()
        settle(300)
        assertNotNull(activity.fragment<HomeFeedbackSubmitFragment>())
        activity.onBackPressed()
        settle(300)

        // A social link opens its page (the icons take taps a second after they appear).
        val social = hub.row(hub.rows(Row.HOME_SOCIAL_FOOTER).single()).findViewById<RecyclerView>(R.id.socialRecycleView)
        val instagram = social.row(1)
        settle(1100)
        instagram.findViewById<android.view.View>(R.id.socialIcon).performClick()
        assertEquals(Uri.parse("https://instagram.example/hyvinkaa"), shadowOf(activity).nextStartedActivity.data)

        // Pull to refresh: the page is built again from the config and the first page of news.
        val refresh = activity.home().view!!.findViewById<SwipeRefreshLayout>(R.id.hubPullToRefresh)
        refresh.pull()
        // A refresh ends with ten news rows, the first page, and the cards row rebuilt.
        until(what = "the end of the refresh") { !refresh.isRefreshing && hub.rows(Row.RSS).size == 10 && hub.rows(Row.CARDS).isNotEmpty() }
        assertEquals(serverNews().take(10).map { it.title }, activity.hubNews())
        assertEquals(3, hub.rows(Row.SERVICE).size)

        // "All events" selects the events tab.
        hub.row(hub.rows(Row.EVENT_FOOTER).single()).findViewById<Button>(R.id.moreBtn).performClick()
        settle(500)
        assertNotNull(activity.fragment<EventListFragment>())
        // The footer button switches the bottom navigation to the third tab.
        assertEquals(R.id.action_third_tab, activity.findViewById<android.support.design.widget.BottomNavigationView>(R.id.bottomNavigationView).selectedItemId)
    }

    @Test
    fun resultCardShowsTheAnswersAsAChartAndSharesIt() {
        val activity = openHomeTabAfterParkAnswers()
        activity.communityResults().row(0).performClick()
        settle(300)
        val chart = activity.fragment<HomeResultCardFragment>()!!.view!!

        assertEquals("Renovating Sveitsi park", chart.findViewById<TextView>(R.id.titleResult).text.toString())
        assertEquals("The city plans to renovate Sveitsi park next summer. Tell us what matters to you.",
                chart.findViewById<TextView>(R.id.description).text.toString())
        val lines = chart.findViewById<android.widget.RadioGroup>(R.id.chartRadioGroup)
        // The chart shows one decimal: 2/3 gives 66.7% and 1/3 gives 33.3%. Options nobody chose
        // show 0%.
        assertEquals(listOf(listOf("Playground", "66.7%"), listOf("Paths and lighting", "33.3%"), listOf("Benches and picnic area", "0%"),
                listOf("Other", "0%")),
                (0 until lines.childCount).map { lines.getChildAt(it).texts() })

        // Share: the chart goes as a picture to the app picked in the share dialog.
        installShareTarget("image/png")
        chart.findViewById<android.view.View>(R.id.shareBtn).performClick()
        // The share goes to the first app offered in the share dialog.
        val sent = activity.shareWithFirstApp()
        assertEquals("com.example.mail", sent.`package`)
        assertEquals("Renovating Sveitsi park", sent.getStringExtra(Intent.EXTRA_SUBJECT))
        // The chart picture is attached as the EXTRA_STREAM parcelable.
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM))
    }
}

/** A user's pull on the list: the spinner shows and the layout's listener runs. */
internal fun SwipeRefreshLayout.pull() {
    // Setting isRefreshing shows the spinner but does not call the refresh listener.
    isRefreshing = true
    // The listener is read from the private mListener field by reflection. If no listener is set,
    // the cast below fails.
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    (listener.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}
