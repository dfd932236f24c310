package pro.theboard.home

import android.content.Intent
import android.content.pm.*
import android.os.*
import android.support.v4.app.Fragment
import android.support.v7.widget.*
import android.view.*
import android.widget.TextView
import com.google.gson.*
import com.lapioworks.cards.R
import org.junit.Assert.fail
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import pro.theboard.common.MainActivity
import pro.theboard.common.cards.generator.block.ContentBlockAnswer
import pro.theboard.common.custom_views.dialogs.ShareDialog
import pro.theboard.common.home.*
import pro.theboard.network.*
import pro.theboard.network.data.api.*
import pro.theboard.network.data.models.cards.Card
import pro.theboard.network.data.repositories.*
import pro.theboard.network.data.store.*
import pro.theboard.storage.Account
import pro.theboard.storage.db.dao.RssRealmDAO
import pro.theboard.utils.ApplicationUtil
import java.net.URL
import java.time.Duration

/** MainActivity as the start screen leaves it (signed-up account, config stored), on its first tab, home, with news. */
internal fun openHomeTab(email: String): MainActivity {
    resolvePicassoProvider()
    // A new install's news store and category choice (both stores outlive a test in the JVM).
    RssRealmDAO().dropRSS(true)
    Account.getUserProfile().saveRssCategoriesState(emptyList())
    signUp(email)
    val config = ApplicationConfigRepositoryImpl(ApplicationConfigDataSourceImpl(ApplicationConfigApiService(connectivity())))
    awaitCall { config.fetchApplicationConfig(Bundle()) }.settled()
    // The repository stores the config on an IO thread.
    until(what = "the stored config") { !Account.getAccountSettings().homeScreenSettings?.title.isNullOrEmpty() }
    // setup() takes the activity through create, start and resume, as a launch would.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Returns only once at least one news row is in the hub.
    until(what = "the news on the home tab") { activity.hub().rows(HomeServicesAdapter.RSS).isNotEmpty() }
    return activity
}

/**
 * Fragments are looked up by a tag equal to their class's canonical name. A fragment added under
 * any other tag gives null.
 */
internal inline fun <reified T : Fragment> MainActivity.fragment(): T? =
        supportFragmentManager.findFragmentByTag(T::class.java.canonicalName) as T?

internal fun MainActivity.home(): HomeFragment = fragment()!!

/** The home tab's list. */
internal fun MainActivity.hub(): RecyclerView = home().view!!.findViewById(R.id.recycleView)

/** Adapter positions of the rows of a view type. */
internal fun RecyclerView.rows(type: Int): List<Int> = (0 until adapter!!.itemCount).filter { adapter!!.getItemViewType(it) == type }

/** The row at [position], scrolled into view as a user would; null while the list is not laid out again. */
internal fun RecyclerView.rowOrNull(position: Int): View? {
    // Scrolling first gets a row past the visible area bound to a view holder.
    scrollToPosition(position)
    // Up to 5 frames of 20 ms, 100 ms of main-looper time in all, before giving up with null.
    repeat(5) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) // a frame
        findViewHolderForAdapterPosition(position)?.let { return it.itemView }
    }
    return null
}

internal fun RecyclerView.row(position: Int): View = rowOrNull(position) ?: throw AssertionError("no row at $position")

/** The texts a view shows. */
internal fun View.texts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(v: View) {
        // Views that are invisible or gone are skipped together with their children. Empty texts
        // are left out.
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(this)
    return out
}

/** The titles of the news rows on the home tab, top to bottom. */
internal fun MainActivity.hubNews(): List<String?> = hub().let { list ->
    list.rows(HomeServicesAdapter.RSS).map { list.rowOrNull(it)?.findViewById<TextView?>(R.id.title)?.text?.toString() }
}

/** What the stand-in server answers to [query], asked over HTTP. */
internal fun serverJson(query: String): JsonObject =
        JsonParser().parse(URL(System.getProperty(ApplicationUtil.SERVER_URL_PROPERTY) + query).readText()).asJsonObject

/** The stand-in server's news feed (newest first, each item with its id, title, link and body). */
internal fun serverNews(categories: String? = null): List<JsonObject> =
        serverJson("rss/get-feed?limit=100&offset=0" + (categories?.let { "&categories=" + it.replace(" ", "%20") } ?: ""))
                .getAsJsonArray("content").map { it.asJsonObject }

/**
 * Both getters throw if the field is missing from the item.
 */
internal val JsonObject.id get() = get("id").asInt
internal val JsonObject.title: String get() = get("title").asString

/** A user answers card 101's first question ("What should come first?") through the app's card repository. */
internal fun answerParkCard(email: String, itemUuid: String) {
    signUp(email)
    val answered = awaitCall {
        CardsRepositoryImpl(CardsDataSourceImpl(BoardCardsApiService(connectivity()))).submitAnswers(Bundle().apply {
            putParcelableArrayList(Card.TAG, arrayListOf<Parcelable>(ContentBlockAnswer(1003, "b-1003", itemUuid)))
        })
    }.settled()!!
    // The server's message goes into the failure text.
    if (!answered.isSuccessful) fail("the answer of $email was refused: ${answered.localizrMessage}")
}

/** Taps an item of the action bar's menu as a user does. */
internal fun MainActivity.tapMenu(itemId: Int) {
    // Idling before builds the options menu. Idling after lets the item's action run.
    ShadowLooper.idleMainLooper()
    val menu = findViewById<Toolbar>(R.id.toolbar).menu
    // Fails with the item's resource name if the item is absent or hidden.
    if (menu.findItem(itemId)?.isVisible != true) fail("no menu item ${resources.getResourceEntryName(itemId)}")
    menu.performIdentifierAction(itemId, 0)
    ShadowLooper.idleMainLooper()
}

/** The drawable resource the action bar's menu item shows. */
internal fun MainActivity.menuIcon(itemId: Int): Int {
    ShadowLooper.idleMainLooper()
    // This reports the resource the icon was created from, not its tint or state.
    return shadowOf(findViewById<Toolbar>(R.id.toolbar).menu.findItem(itemId).icon).createdFromResId
}

/** An app that takes what is shared as [type], for the share dialog to offer. */
internal fun installShareTarget(type: String) {
    val app = ResolveInfo().apply {
        nonLocalizedLabel = "Mail"
        activityInfo = ActivityInfo().apply {
            packageName = "com.example.mail"; name = "com.example.mail.Send"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.mail" }
        }
    }
    // Matched only for ACTION_SEND with exactly this MIME type.
    shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType(type), app)
}

/** Picks the first app of the share dialog that is showing; the intent it starts. */
internal fun MainActivity.shareWithFirstApp(): Intent {
    val dialog = ShadowDialog.getLatestDialog() as ShareDialog
    // Fails unless the dialog offers exactly the app added by installShareTarget.
    if (dialog.appNames.map { it.name } != listOf("Mail")) fail("share dialog offers ${dialog.appNames.map { it.name }}")
    dialog.findViewById<RecyclerView>(pro.theboard.hyvinka.R.id.recycleView).row(0).performClick()
    // Picking an app must close the dialog.
    if (dialog.isShowing) fail("the share dialog stays open")
    // nextStartedActivity takes the intent off Robolectric's queue, so a second call returns a
    // later one or null.
    return shadowOf(this).nextStartedActivity
}
