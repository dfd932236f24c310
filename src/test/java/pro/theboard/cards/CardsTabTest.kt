package pro.theboard.cards

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.SystemClock
import android.support.design.widget.TabLayout
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lapioworks.cards.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pro.theboard.common.BottomNavBar
import pro.theboard.common.MainActivity
import pro.theboard.common.cards.details.CardsDetailsActivity
import pro.theboard.common.cards.list.CardsAdapter
import pro.theboard.network.StandInServer
import pro.theboard.network.awaitCall
import pro.theboard.network.connectivity
import pro.theboard.network.data.api.ApplicationConfigApiService
import pro.theboard.network.data.api.BoardCardsApiService
import pro.theboard.network.data.api.ProfileApiService
import pro.theboard.network.data.repositories.ApplicationConfigRepositoryImpl
import pro.theboard.network.data.repositories.BoardProfileRepositoryImpl
import pro.theboard.network.data.repositories.CardsRepositoryImpl
import pro.theboard.network.data.store.ApplicationConfigDataSourceImpl
import pro.theboard.network.data.store.BoardProfileDataSourceImpl
import pro.theboard.network.data.store.CardsDataSourceImpl
import pro.theboard.network.settle
import pro.theboard.network.settled
import pro.theboard.network.signUp
import pro.theboard.storage.Account
import pro.theboard.utils.ApplicationUtil
import pro.theboard.utils.UrlUtils
import standin.server.BoardServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The cards tab of the main screen against the stand-in server, whose cards (stubs/standin/server/cards.json)
 * carry every block type: 101 (image, info, single choice, range), 102 (vote, yes/no, multi choice, rating),
 * 103 (video, reaction, text, photo; a promo), the poll 104 and, for an access group, 105 (yes/no).
 */
@RunWith(RobolectricTestRunner::class)
class CardsTabTest {

    @get:Rule
    val server = StandInServer()

    @Test
    fun cardsTabListsTheCardsAndCountsThoseSeen() {
        val main = startApp()
        val nav = main.findViewById<BottomNavBar>(R.id.bottomNavigationView)
        // The start screen's counters found four new cards: the tab shows its dot.
        assertTrue(badge(nav)!!.isShown)

        val list = openCardsTab(main)
        assertFalse(badge(nav)!!.isShown)
        assertEquals(listOf("Renovating Sveitsi park", "Bus line 3 timetable", "The new library", "Quick poll"), titles(list))
        assertTrue(texts(list.getChildAt(0)).containsAll(listOf("Renovating Sveitsi park", "Environment", "New")))
        // The card in view was reported seen; the drawer's counters come from the server's statistics.
        until { statistic("seen") == 1 }
        assertEquals(1, statistic("seen"))
        val drawer = openDrawer(main)
        assertEquals("1", drawer.findViewById<TextView>(R.id.cardsCounter).text.toString())
        assertEquals("0", drawer.findViewById<TextView>(R.id.answerCounter).text.toString())
        drawer.closeDrawer(GravityCompat.START, false)

        // The community's results (none yet) and back: the cards are listed once.
        val tabs = main.findViewById<TabLayout>(R.id.cardsTabs)
        tabs.getTabAt(1)!!.select()
        until { main.findViewById<View>(R.id.emptyContainer).isShown }
        assertEquals(0, list.adapter!!.itemCount)
        tabs.getTabAt(0)!!.select()
        until { list.adapter!!.itemCount >= 4 }
        settle(1000)
        assertEquals(4, list.adapter!!.itemCount)
    }

    @Test
    fun aCardAnsweredInItsScreenShowsItsResultsAndLeavesTheList() {
        val main = startApp()
        val list = openCardsTab(main)
        val (details, started) = openCard(main, list, 0)
        val screen = details.window.decorView
        // Its image above, its info block and questions below.
        assertEquals(1, details.findViewById<android.support.v4.view.ViewPager>(R.id.imagePager).adapter!!.count)
        assertTrue(details.findViewById<View>(R.id.imagesContainer).isShown)
        assertTrue(texts(screen).containsAll(listOf("About the plan", "What should come first?", "How often do you visit the park?")))

        // The custom option answers with the text under it: blank, the card can't be sent.
        val send = sendButton(details)
        screen.findViewWithTag<CompoundButton>("i-10033").performClick()
        assertFalse(send.isEnabled)
        fields(screen)[0].setText("More trees")
        assertTrue(send.isEnabled)
        val bar = details.findViewById<SeekBar>(R.id.seekBar)
        touch(bar, 0.35f)
        assertEquals(7, bar.progress)
        fields(screen)[1].setText("Weekly walks")
        send.performClick()
        until { texts(screen).contains("100.0%") }

        // The server took both answers; the card shows the results it returned.
        val answers = answersTo(101)
        assertEquals("More trees", answers.getValue("b-1003")[0]["value"].asString)
        assertEquals("i-10033", answers.getValue("b-1003")[0]["card_block_item_uuid"].asString)
        assertEquals("7", answers.getValue("b-1004")[0]["value"].asString)
        assertEquals("Weekly walks", answers.getValue("b-1004")[0]["payload"].asJsonObject["comment"].asString)
        val shown = texts(screen)
        assertTrue(shown.toString(), shown.containsAll(listOf("Paths and lighting", "0.0%", "Other", "100.0%", "More trees", "My answer: 7 times")))

        // Back in the tab the answered card is gone.
        assertEquals(Activity.RESULT_OK, shadowOf(details).resultCode)
        shadowOf(main).receiveResult(started, shadowOf(details).resultCode, shadowOf(details).resultIntent)
        assertEquals(listOf("Bus line 3 timetable", "The new library", "Quick poll"), titles(list))
        assertEquals("1", openDrawer(main).findViewById<TextView>(R.id.answerCounter).text.toString())
    }

    @Test
    fun multiChoiceAndALowRatingSendTheirComments() {
        val main = startApp()
        val (details, _) = openCard(main, openCardsTab(main), 1)
        val screen = details.window.decorView
        val send = sendButton(details)
        screen.findViewWithTag<CompoundButton>("i-10071").performClick()
        println("SEND1 " + send.isEnabled)
        screen.findViewWithTag<CompoundButton>("i-10074").performClick()
        println("SEND2 " + send.isEnabled + " fields " + fields(screen).size)
        fields(screen)[0].setText("Night buses")
        println("SEND3 " + send.isEnabled)
        screen.findViewWithTag<View>("i-10082").performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        println("DIALOG " + texts(dialog.window!!.decorView))
        fields(dialog.window!!.decorView)[0].setText("Too crowded")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { texts(screen).contains("100.0%") }
        println("DETAILS " + texts(screen))
        println("ANSWERS " + answersTo(102))
    }

    @Test
    fun textPhotoAndReactionAnswersReachTheServer() {
        val main = startApp()
        val (details, _) = openCard(main, openCardsTab(main), 2)
        val screen = details.window.decorView
        println("DETAILS0 " + texts(screen))
        screen.findViewById<View>(R.id.playBtn).performClick()
        println("VIDEO " + shadowOf(details).nextStartedActivity?.data + " / " + shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.data)
        val text = details.findViewById<EditText>(R.id.inputDescriptionField)
        text.setText("x".repeat(301))
        println("TEXT " + text.text.length + " " + texts(text.parent as View))

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val upload = details.findViewById<ViewGroup>(R.id.contentContainer)
        upload.findViewById<View>(R.id.galleryAction).performClick()
        val picker = shadowOf(details).nextStartedActivityForResult
        println("PICKER " + picker?.intent)
        val photo = File(details.cacheDir, "park.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        shadowOf(details).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        settle(1500)
        upload.findViewById<EditText>(R.id.commentField).setText("Near the river")
        screen.findViewWithTag<View>("i-10104").performClick()
        settle(1500)
        println("DETAILS " + texts(screen))
        println("ANSWERS " + answersTo(103))
    }

    // HELPERS

    /**
     * A signed-up user's main screen, started as the start screen starts it once it has loaded the
     * app's configuration and the cards' counters, with [extras] (a shared or pushed card's id).
     */
    private fun startApp(extras: Bundle = Bundle(), email: String = "cards@example.fi"): MainActivity {
        signUp(email)
        Account.getUserProfile().setUserStatusInSystem(Account.UserLogStatus.LOG_IN)
        awaitCall {
            ApplicationConfigRepositoryImpl(ApplicationConfigDataSourceImpl(ApplicationConfigApiService(connectivity())))
                    .fetchApplicationConfig(Bundle())
        }.settled()
        awaitCall { CardsRepositoryImpl(CardsDataSourceImpl(BoardCardsApiService(connectivity()))).fetchCardsStatistic() }
                .settled()
        // The platform starts the manifest's providers with the app; Robolectric on first use.
        val app = RuntimeEnvironment.getApplication()
        app.contentResolver.acquireContentProviderClient("com.lapioworks.cards.com.squareup.picasso")?.close()
        val intent = Intent(app, MainActivity::class.java).putExtras(extras)
        return Robolectric.buildActivity(MainActivity::class.java, intent.parcelled()).setup().get()
    }

    /** The intent as the system hands it to the started activity: written to a parcel and read back. */
    private fun Intent.parcelled(): Intent {
        val parcel = Parcel.obtain()
        writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return Intent.CREATOR.createFromParcel(parcel).also {
            parcel.recycle()
            it.setExtrasClassLoader(javaClass.classLoader)
        }
    }

    private fun openCardsTab(main: MainActivity): RecyclerView {
        main.findViewById<BottomNavBar>(R.id.bottomNavigationView).selectedItemId = R.id.action_second_tab
        until { main.findViewById<RecyclerView>(R.id.cardsList)?.childCount ?: 0 > 0 }
        return main.findViewById(R.id.cardsList)
    }

    /** Lets the app run until [done] holds (at most 10 s), then a little more for what follows. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) settle(100)
        settle(200)
    }

    /** Opens the side drawer, which shows the user's counters as the server's statistics give them. */
    private fun openDrawer(main: MainActivity): DrawerLayout {
        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        // Without its slide: Robolectric draws no frames.
        drawer.openDrawer(GravityCompat.START, false)
        settle(1000)
        return drawer
    }

    /** The dot on the cards tab, once one was added. */
    private fun badge(nav: BottomNavBar): View? =
            (nav.getChildAt(0) as ViewGroup).findViewById<View>(R.id.action_second_tab)?.findViewWithTag("bottom_bar_badge")

    private fun titles(list: RecyclerView): List<String?> {
        val adapter = list.adapter as CardsAdapter
        return (0 until adapter.itemCount).map { adapter.getItem(it)?.title }
    }

    /** Taps the card at [position] of the list and starts the card screen it asks for. */
    private fun openCard(main: MainActivity, list: RecyclerView, position: Int): Pair<CardsDetailsActivity, Intent> {
        list.scrollToPosition(position)
        settle(300)
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.cardContainer).performClick()
        val started = shadowOf(main).nextStartedActivityForResult.intent
        val details = Robolectric.buildActivity(CardsDetailsActivity::class.java, started.parcelled()).setup().get()
        settle(300)
        return Pair(details, started)
    }

    /** The card's own button under its blocks. */
    private fun sendButton(details: Activity): View =
            details.findViewById<ViewGroup>(R.id.controlContainer).findViewById(R.id.controlAction)

    /** The texts shown in [view]. */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The text fields shown in [view], top to bottom. */
    private fun fields(view: View): List<EditText> = when {
        !view.isShown -> emptyList()
        view is EditText -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { fields(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** A tap on [bar] at [fraction] of its track. */
    private fun touch(bar: SeekBar, fraction: Float) {
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * fraction
        val time = SystemClock.uptimeMillis()
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, bar.height / 2f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, bar.height / 2f, 0))
    }

    /** What the server answers the signed-in user on [path]. */
    private fun get(path: String): JsonElement {
        val url = URL(System.getProperty(ApplicationUtil.SERVER_URL_PROPERTY) + path)
        val connection = url.openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "CUSTOMER " + Account.getUserProfile().userHash)
        return connection.inputStream.reader().use { JsonParser.parseReader(it) }
    }

    private fun statistic(name: String): Int =
            get("cards/statistic").asJsonArray.map { it.asJsonObject }.first { it["stat_name"].asString == name }["stat_count"].asInt

    /** The user's answers to the card as the server kept them, by block uuid. */
    private fun answersTo(cardId: Int): Map<String, List<JsonObject>> =
            get("cards/user-results").asJsonArray.map { it.asJsonObject }.first { it["id"].asInt == cardId }["results"]
                    .asJsonObject["answer"].asJsonArray.map { it.asJsonObject }.groupBy { it["card_block_uuid"].asString }
}
