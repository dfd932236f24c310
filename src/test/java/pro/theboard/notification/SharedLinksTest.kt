package pro.theboard.notification

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import com.lapioworks.cards.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pro.theboard.authorization.accountOnServer
import pro.theboard.authorization.awaitFragment
import pro.theboard.authorization.awaitStarted
import pro.theboard.authorization.follow
import pro.theboard.network.until
import pro.theboard.authorization.visibleTexts
import pro.theboard.common.BottomNavBar
import pro.theboard.common.MainActivity
import pro.theboard.common.authorization.AuthActivity
import pro.theboard.common.cards.CardsPollsFragment
import pro.theboard.common.cards.details.CardsDetailsActivity
import pro.theboard.common.events.list.EventListFragment
import pro.theboard.common.fragments.feedback.incidents.MainPageFeedFragment
import pro.theboard.common.fragments.feedback.incidents.details.FeedbackDetailsFragment
import pro.theboard.network.StandInServer
import pro.theboard.network.resolvePicassoProvider
import pro.theboard.network.data.models.cards.Card
import pro.theboard.network.data.store.FeedbackDataStore
import pro.theboard.notification.share.ShareNotificationHandler
import pro.theboard.storage.Account
import java.time.Duration

// Helpers of the push and link tests: the app started the way Android starts it.

private const val FEEDBACK_SHARED_HASH = FeedbackDataStore.FEEDBACK_SHARED_HASH

internal val app get() = RuntimeEnvironment.getApplication()

/** An account made on the server and stored as the sign-in screens store it; its token. */
internal fun storedAccount(email: String): String {
    // The same steps the sign-in screens take: the server's token kept as the user hash and the
    // status set to LOG_IN.
    val token = accountOnServer(email, "secret-1")
    Account.getUserProfile().saveUserHash(token)
    Account.getUserProfile().setUserStatusInSystem(Account.UserLogStatus.LOG_IN)
    return token
}

/** AuthActivity started with [intent] (launcher, link or tapped notification), on to the main screen it opens. */
internal fun startApp(intent: Intent): MainActivity {
    // setup runs AuthActivity through create, start and resume; awaitStarted yields the intent it
    // starts next, which follow turns into a MainActivity.
    val auth = Robolectric.buildActivity(AuthActivity::class.java, intent).setup().get()
    return follow(auth.awaitStarted(), MainActivity::class.java).get()
}

/** A link opened with the app, as the system hands it to AuthActivity's VIEW filter. */
internal fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, AuthActivity::class.java)

/** Card, chart and feedback links opened with the app, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SharedLinksTest {

    @get:Rule
    val server = StandInServer()

    @Before
    fun startPicassoProvider() {
        resolvePicassoProvider()
    }

    @Test
    fun aCardLinkOpensTheCardAndAFeedbackLinkTheFeedback() {
        storedAccount("olli@example.fi")
        // A card link on the cards host; the number after the slash is the card id.
        val main = startApp(view("https://cards.board-app.example/101"))
        // The cards tab opens first, then the app starts the card's details with card 101 as a
        // parcelable extra.
        main.awaitFragment<CardsPollsFragment>()
        val opened = main.awaitStarted()
        assertEquals(101, opened.getParcelableExtra<Card>(Card.TAG)!!.id)
        val card = follow(opened, CardsDetailsActivity::class.java).get()
        // The details screen, built from that intent, shows the title of card 101.
        assertTrue(card.window.decorView.visibleTexts().contains("Renovating Sveitsi park"))

        // The feedback feed is the fourth tab when Open311 is off.
        server.server.setConfigFlag("open311_enabled", false)
        // A feedback link whose path 2 is the feedback id; the feed tab is shown and its details
        // fragment loads that item.
        val feed = startApp(view("https://feedback.board-app.example/2"))
        assertTrue(feed.awaitFragment<MainPageFeedFragment>().isVisible)
        val details = feed.awaitFragment<FeedbackDetailsFragment>()
        until("the feedback shown") { details.requireView().visibleTexts().contains("Bus stop without a shelter") }
    }

    @Test
    fun aChartLinkInTheAppsSchemeReachesTheOpenMainScreen() {
        storedAccount("eero@example.fi")
        // Opened from the launcher first, so MainActivity is already running when the link comes.
        val launcher = Robolectric.buildActivity(AuthActivity::class.java, Intent(app, AuthActivity::class.java)).setup().get()
        // The controller is kept, not its activity, so a new intent can be delivered to it below.
        val main = follow(launcher.awaitStarted(), MainActivity::class.java)

        // The system picks the link's activity by the manifest's filters.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("hyvinka://CHART/104")).addCategory(Intent.CATEGORY_BROWSABLE)
        // MATCH_DEFAULT_ONLY resolves only through filters that declare the default category, as
        // the system does for a link it opens.
        val target = app.packageManager.resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY)!!.activityInfo
        assertEquals(AuthActivity::class.java.name, target.name)
        // AuthActivity, started with the link, yields the intent it hands on to MainActivity.
        val asked = Robolectric.buildActivity(AuthActivity::class.java, link.setClassName(app, target.name)).setup().get().awaitStarted()
        // A singleTask activity already in the task gets the intent in onNewIntent, as Android delivers it.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.packageManager.getActivityInfo(asked.component!!, 0).launchMode)
        // Delivered to the running MainActivity, which then opens the cards tab and starts card
        // 104.
        main.newIntent(asked)
        main.get().awaitFragment<CardsPollsFragment>()
        assertEquals(104, main.get().awaitStarted().getParcelableExtra<Card>(Card.TAG)!!.id)
        // The tab behind the card lists its cards, so no answer lands after the test.
        until("the cards listed") { main.get().findViewById<RecyclerView>(R.id.cardsList).adapter!!.itemCount > 0 }
    }

    @Test
    fun eachLinkAndATappedPushReachTheMainScreenUnderTheirKey() {
        storedAccount("aino@example.fi")
        // The extras of the intent AuthActivity starts for the given intent; each call builds a
        // fresh AuthActivity.
        fun handed(intent: Intent): Bundle =
                Robolectric.buildActivity(AuthActivity::class.java, intent).setup().get().awaitStarted().extras!!
        // Both card link forms give Card.ID as a string: the https cards host and the app's own
        // scheme with CHART.
        assertEquals("101", handed(view("https://cards.board-app.example/101")).getString(Card.ID))
        assertEquals("102", handed(view("hyvinka://CHART/102")).getString(Card.ID))
        // A feedback link gives FEEDBACK_SHARED_HASH as an int; a path that is not a number gives
        // -1.
        assertEquals(2, handed(view("https://feedback.board-app.example/2")).getInt(FEEDBACK_SHARED_HASH))
        assertEquals(-1, handed(view("https://feedback.board-app.example/two")).getInt(FEEDBACK_SHARED_HASH))

        // A push tapped while the splash still loads: the newer intent is the one handed on.
        val splash = Robolectric.buildActivity(AuthActivity::class.java, Intent(app, AuthActivity::class.java)).setup()
        splash.newIntent(Intent(app, AuthActivity::class.java).putExtra("action", "new_card").putExtra("object_id", "104"))
        // Both push keys, action and object_id, reach the started intent unchanged.
        val extras = splash.get().awaitStarted().extras!!
        assertEquals("new_card" to "104", extras.getString("action") to extras.getString("object_id"))
    }

    @Test
    fun aFeedbackGoesBeforeACardAndACardBeforeAnEvent() {
        // Each navigation the handler asks for, as its tag and a copy of its bundle.
        val opened = ArrayList<Pair<String, Bundle>>()
        val handler = ShareNotificationHandler()
        handler.addOnNavigationBottomSelectedListener(object : BottomNavBar.OnNavigationBottomSelectedListener {
            override fun onNavigationItemSelected(tag: String, bndl: Bundle) { opened += tag to Bundle(bndl) }
            override fun onNavigationItemSelected(item: MenuItem) = false
        })
        // Ints are put with putInt and every other value as a string; after delivery the main
        // looper idles 700 ms so delayed posts run. Returns the last navigation recorded, which is
        // the previous one if this delivery opened nothing.
        fun deliver(vararg extras: Pair<String, Any>): Pair<String, Bundle> {
            handler.checkAvailableSharedMessage(Bundle().apply {
                extras.forEach { (k, v) -> if (v is Int) putInt(k, v) else putString(k, v as String) }
            })
            handler.deliverShareMessages()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
            return opened.last()
        }
        // With a feedback, a card and an event in one bundle, the feedback feed is opened.
        val all = deliver("action" to "new_event", "object_id" to "801", Card.ID to "101", FEEDBACK_SHARED_HASH to 2)
        assertEquals(MainPageFeedFragment::class.java.canonicalName, all.first)
        // Without the feedback, the card link wins over the event and is flagged as shared.
        val linked = deliver("action" to "new_event", "object_id" to "801", Card.ID to "101")
        assertEquals(CardsPollsFragment::class.java.canonicalName to "101", linked.first to linked.second.getString(Card.ID))
        assertTrue(linked.second.getBoolean(ShareNotificationHandler.IS_SHARE))
        // A card push, flagged IS_PUSH, with the object id under Card.ID.
        val pushed = deliver("action" to "new_card", "object_id" to "102")
        assertEquals("102" to true, pushed.second.getString(Card.ID) to pushed.second.getBoolean(ShareNotificationHandler.IS_PUSH))
        // An event alone opens the event list with its id under home_page_evnt.
        val event = deliver("action" to "new_event", "object_id" to "801")
        assertEquals(EventListFragment::class.java.canonicalName to "801", event.first to event.second.getString("home_page_evnt"))
        // A bundle without a target opens nothing, and keeps nothing of the one before.
        deliver("unrelated" to "x")
        // The four deliveries above each opened something, so a fifth entry would mean the
        // unrelated bundle opened a screen.
        assertEquals(4, opened.size)
        // The event from earlier bundles is not held over either.
        assertTrue(!handler.hasSharedMessage("home_page_evnt"))
    }
}
