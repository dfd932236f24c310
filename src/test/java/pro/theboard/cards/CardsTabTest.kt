package pro.theboard.cards

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.*
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.SystemClock
import android.provider.MediaStore
import android.support.design.widget.TabLayout
import android.support.v4.content.FileProvider
import android.support.v4.view.GravityCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.*
import com.google.gson.*
import com.lapioworks.cards.R
import org.junit.Assert.*
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pro.theboard.common.BottomNavBar
import pro.theboard.common.MainActivity
import pro.theboard.common.cards.details.CardsDetailsActivity
import pro.theboard.common.cards.list.CardsAdapter
import pro.theboard.common.preview.ImageViewActivity
import pro.theboard.network.data.models.cards.Card
import pro.theboard.network.data.models.cards.content.ContentType.*
import pro.theboard.network.*
import pro.theboard.network.data.api.*
import pro.theboard.network.data.repositories.*
import pro.theboard.network.data.store.*
import pro.theboard.storage.Account
import pro.theboard.utils.ApplicationUtil
import pro.theboard.authorization.awaitStarted
import pro.theboard.common.authorization.AuthActivity
import standin.server.BoardServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The cards tab of the main screen against the stand-in server, whose cards (stubs/standin/server/cards.json)
 * carry every block type: 101 (image, info, single choice, range), 102 (vote, yes/no, multi choice, rating),
 * 103 (video, reaction, text, photo; a promo), the poll 104 (single choice, text) and, for an access group, 105 (yes/no).
 */
@RunWith(RobolectricTestRunner::class)
class CardsTabTest {

    @get:Rule
    val server = StandInServer()

    /** FileProvider keeps the roots it found (under this test's own folders) for the process: the next test finds its own. */
    @After
    fun forgetFileProviderRoots() =
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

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
        screen.findViewWithTag<CompoundButton>("i-10034").performClick()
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
        assertEquals(listOf("i-10034", "More trees", null), answers.getValue("b-1003")[0].sent())
        assertEquals(listOf(null, "7", "Weekly walks"), answers.getValue("b-1004")[0].sent())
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
        assertTrue(send.isEnabled)
        // The custom option (the last item) needs its text before the card can be sent.
        screen.findViewWithTag<CompoundButton>("i-10075").performClick()
        assertFalse(send.isEnabled)
        fields(screen)[0].setText("Night buses")
        assertTrue(send.isEnabled)

        // Two stars of five, under the threshold of three: a comment is asked, and answering sends the card.
        screen.findViewWithTag<View>("i-10082").performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(texts(dialog.window!!.decorView).contains("0/200"))
        fields(dialog.window!!.decorView)[0].setText("Too crowded")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { texts(screen).contains("Community") }

        val answers = answersTo(102)
        assertEquals(listOf("i-10071", null, "i-10075", "Night buses"), answers.getValue("b-1007").flatMap { it.sent().take(2) })
        assertEquals(listOf("i-10082", "2", "Too crowded"), answers.getValue("b-1008")[0].sent())
        // Vote and yes/no were left unanswered: nothing was sent for them.
        assertEquals(setOf("b-1007", "b-1008"), answers.keys)
        // Every block shows the statistics the server returned; the rating its average.
        val shown = texts(screen)
        assertTrue(shown.toString(), shown.containsAll(listOf("Mornings", "100.0%", "Afternoons", "0.0%", "Night buses",
                "Yes: 0.0%", "No: 0.0%", "My answer", "2.0", "Community")))
    }

    @Test
    fun textPhotoAndReactionAnswersReachTheServer() {
        val main = startApp()
        val (details, _) = openCard(main, openCardsTab(main), 2)
        val screen = details.window.decorView
        // The card's video plays from its button.
        screen.findViewById<View>(R.id.playBtn).performClick()
        assertEquals("https://www.youtube.com/watch?v=aqz-KE-bpKQ", shadowOf(details).nextStartedActivity.dataString)

        // The text holds at most its 300 characters.
        val text = details.findViewById<EditText>(R.id.inputDescriptionField)
        text.setText("x".repeat(301))
        assertEquals(300, text.text.length)
        assertTrue(texts(text.parent as View).contains("300/300"))

        // A photo from the gallery is uploaded at once; the comment goes with it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val upload = details.findViewById<ViewGroup>(R.id.contentContainer)
        upload.findViewById<View>(R.id.galleryAction).performClick()
        val picker = shadowOf(details).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        val photo = File(details.cacheDir, "park.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        shadowOf(details).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        until { !upload.findViewById<View>(R.id.uploadProgressBar).isShown }
        upload.findViewById<EditText>(R.id.commentField).setText("Near the river")

        // A reaction sends the card.
        screen.findViewWithTag<View>("i-10104").performClick()
        until { texts(screen).contains("Your answer:") }
        val answers = answersTo(103)
        assertEquals("i-10104", answers.getValue("b-1010")[0].sent()[0])
        assertEquals("x".repeat(300), answers.getValue("b-1011")[0].sent()[1])
        val (_, link, comment) = answers.getValue("b-1012")[0].sent()
        assertEquals("Near the river", comment)
        assertTrue(link, URL(link!!).readBytes().contentEquals(byteArrayOf(1, 2, 3, 4)))
        // The card's results come when its period ends; meanwhile it shows the user's own answers.
        assertTrue(texts(screen).any { it.startsWith("Results available") })
    }

    @Test
    fun aPhotoWhoseUploadFailedIsNotSent() {
        val main = startApp()
        val (details, _) = openCard(main, openCardsTab(main), 2)
        val screen = details.window.decorView
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = connectivity.activeNetworkInfo
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val upload = details.findViewById<ViewGroup>(R.id.contentContainer)
        upload.findViewById<View>(R.id.galleryAction).performClick()
        val picker = shadowOf(details).nextStartedActivityForResult.intent
        val photo = File(details.cacheDir, "park.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        shadowOf(connectivity).setActiveNetworkInfo(null)
        shadowOf(details).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        until { upload.findViewById<View>(R.id.retryImageUpload).isShown }

        // Back online, a reaction sends the card without the photo.
        shadowOf(connectivity).setActiveNetworkInfo(online)
        screen.findViewWithTag<View>("i-10104").performClick()
        until { texts(screen).contains("Your answer:") }
        assertEquals(setOf("b-1010"), answersTo(103).keys)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun eachControlOfACardLiesApartAboveItsButton() {
        val main = startApp()
        val list = openCardsTab(main)
        // The bus card's vote, yes/no and rating; the library card's reaction and photo, then its promo.
        for ((position, count) in listOf(1 to 6, 2 to 4)) {
            val (details, _) = openCard(main, list, position)
            val container = details.findViewById<ViewGroup>(R.id.controlContainer)
            val controls = (0 until container.childCount).map { container.getChildAt(it) }.filter { it.isShown }
            assertEquals(count, controls.size)
            val boxes = controls.map { view -> IntArray(2).also { view.getLocationInWindow(it) }.let { Rect(it[0], it[1], it[0] + view.width, it[1] + view.height) } }
            boxes.zipWithNext().forEach { (box, next) -> assertTrue("$box over $next", !box.isEmpty && box.bottom <= next.top) }
            // Send under every control of the blocks.
            val send = boxes[controls.indexOfFirst { it.findViewById<View>(R.id.controlAction) == sendButton(details) }]
            controls.zip(boxes).filter { (view, _) -> view.findViewById<View>(R.id.controlAction) == null }
                    .forEach { (_, box) -> assertTrue("$box over Send $send", box.bottom <= send.top) }
        }
    }

    @Test
    fun aCardIsSavedSharedAndSkippedAndItsPromoOpens() {
        val main = startApp()
        val list = openCardsTab(main)
        val park = cardView(list, 0)

        park.findViewById<View>(R.id.actionSave).performClick()
        assertEquals("Card saved", ShadowToast.getTextOfLatestToast())
        until { get("profile").asJsonObject["saved_cards"].asInt == 1 }
        assertEquals(1, get("profile").asJsonObject["saved_cards"].asInt)

        // Shared through an app the user picks: the link names the card.
        shadowOf(main.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), installed("com.example.chat"))
        park.findViewById<View>(R.id.actionShare).performClick()
        val apps = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(pro.theboard.hyvinka.R.id.recycleView)
        until { apps.childCount > 0 }
        apps.getChildAt(0).performClick()
        val shared = shadowOf(main).nextStartedActivity
        assertEquals("com.example.chat", shared.`package`)
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("cards.board-app.example/101"))

        // Skipped for the fourth reason, the only one that takes a comment.
        park.findViewById<View>(R.id.actionSkip).performClick()
        val skip = ShadowDialog.getLatestDialog() as AlertDialog
        val comment = skip.findViewById<EditText>(R.id.skipComment)!!
        assertFalse(comment.isEnabled)
        skip.findViewById<View>(R.id.skipReason4)!!.performClick()
        assertTrue(comment.isEnabled)
        comment.setText("Not my area")
        skip.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { titles(list).size == 3 }
        assertEquals(listOf("Bus line 3 timetable", "The new library", "Quick poll"), titles(list))

        // The library card's promo opens its link.
        val library = cardView(list, 1)
        viewWithText(library, "Library website")!!.performClick()
        assertEquals("https://library.hyvinkaa.example", shadowOf(main).nextStartedActivity.dataString)

        // What the server was told: the skipped card left the user's list.
        until { events().any { it["event"].asString == "promo_opened" } }
        assertEquals(listOf(102, 103, 104), get("cards/list").asJsonArray.map { it.asJsonObject["id"].asInt })
        val told = events().map { it["card_id"].asString + " " + it["event"].asString }
        assertTrue(told.toString(), told.containsAll(listOf("101 favorited", "101 shared", "101 skipped", "103 promo_opened")))
        val reason = events().first { it["event"].asString == "skipped" }["reason"].asJsonObject
        assertEquals(4, reason["skip_reason"].asInt)
        assertEquals("Not my area", reason["skip_comment"].asString)
    }

    @Test
    fun aCardsImageOpensThePreviewAtItsPageAndThePagerShowsThePageLeft() {
        // The park card with two more images.
        val blocks = server.field<Any>("server").field<Any>("cards").field<Map<Int, JsonObject>>("cards")[101]!!.getAsJsonArray("card_blocks")
        for ((id, picture) in listOf(1021 to "concert", 1022 to "jazz")) blocks.add(blocks[0].deepCopy().asJsonObject.apply {
            addProperty("id", id)
            getAsJsonObject("data").addProperty("image_url", server.server.url + "images/events/$picture.png")
        })
        val main = startApp()
        val (details, _) = openCard(main, openCardsTab(main), 0)
        val pager = details.findViewById<ViewPager>(R.id.imagePager)
        pager.setCurrentItem(1, false)
        settle(300)
        (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.left == pager.scrollX }.performClick()

        val asked = shadowOf(details).nextStartedActivityForResult
        val preview = Robolectric.buildActivity(ImageViewActivity::class.java, asked.intent).setup().get()
        val pages = preview.findViewById<ViewPager>(R.id.photoList)
        assertEquals(3 to 1, pages.adapter!!.count to pages.currentItem)
        pages.setCurrentItem(2, false)
        preview.onBackPressed()
        shadowOf(details).receiveResult(asked.intent, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)
        assertEquals(2, pager.currentItem)
    }

    @Test
    fun aSharedOrPushedCardOpensByItsId() {
        // The app is started by a shared link to the poll.
        signIn()
        val main = startFrom(Intent(Intent.ACTION_VIEW, Uri.parse("https://cards.board-app.example/104")))
        until { shadowOf(main).peekNextStartedActivityForResult() != null }
        val started = shadowOf(main).nextStartedActivityForResult.intent
        val poll = Robolectric.buildActivity(CardsDetailsActivity::class.java, started.parcelled()).setup().get()
        settle(300)
        val screen = poll.window.decorView
        assertTrue(texts(screen).containsAll(listOf("Quick poll", "Should the city ban leaf blowers on Sundays?", "Yes", "No", "No opinion")))
        screen.findViewWithTag<CompoundButton>("i-10132").performClick()
        viewWithText(screen, "Vote")!!.performClick()
        until { poll.isFinishing }
        // Answered, the poll closes and tells the cards tab which card it was.
        assertEquals(Activity.RESULT_OK, shadowOf(poll).resultCode)
        assertEquals(104, shadowOf(poll).resultIntent.getIntExtra(Card.ID, -1))
        assertEquals("i-10132", answersTo(104).getValue("b-1013")[0]["card_block_item_uuid"].asString)

        // A pushed card, its notification tapped: its id comes as the message's object.
        val pushed = startFrom(Intent(RuntimeEnvironment.getApplication(), AuthActivity::class.java)
                .putExtra("action", "new_card").putExtra("object_id", "102"))
        until { shadowOf(pushed).peekNextStartedActivityForResult() != null }
        val card = shadowOf(pushed).nextStartedActivityForResult.intent.parcelled().getParcelableExtra<Card>(Card.TAG)!!
        assertEquals(102, card.id)
        assertEquals(listOf(VOTE, YESNO, MULTI, RATING), card.contentBlocks!!.map { it.type })
    }

    @Test
    fun aPollsTextIsSentByTheButtonUnderIt() {
        val main = startApp()
        val (poll, _) = openCard(main, openCardsTab(main), 3)
        val field = poll.findViewById<EditText>(R.id.inputDescriptionField)
        val submit = (field.parent as View).findViewById<View>(R.id.controlAction)
        assertFalse(submit.isEnabled)
        field.setText("Too noisy")
        assertTrue(submit.isEnabled)
        submit.performClick()
        until { poll.isFinishing }
        assertEquals("Too noisy", answersTo(104).getValue("b-1015")[0]["value"].asString)
    }

    @Test
    fun blockRulesDecideWhatIsSent() {
        val main = startApp()
        val list = openCardsTab(main)

        // A vote sends the card at once, with only the vote in it.
        val (bus, _) = openCard(main, list, 1)
        bus.window.decorView.findViewWithTag<View>("i-10051").performClick()
        until { texts(bus.window.decorView).contains("Yes: 0.0%") }
        assertEquals(setOf("b-1005"), answersTo(102).keys)
        assertEquals("i-10051", answersTo(102).getValue("b-1005")[0]["card_block_item_uuid"].asString)

        // Nothing answered: the card's button sends nothing.
        val (library, _) = openCard(main, list, 2)
        sendButton(library).performClick()
        settle(500)
        assertEquals(1, get("cards/user-results").asJsonArray.size())

        // A photo from the camera, once the user allowed it, is uploaded and sent.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), installed("com.example.camera"))
        val upload = library.findViewById<ViewGroup>(R.id.contentContainer)
        upload.findViewById<View>(R.id.cameraAction).performClick()
        val asked = shadowOf(library).lastRequestedPermission
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        library.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        val camera = shadowOf(library).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera writes its picture into the file the app named.
        app.externalCacheDir!!.listFiles()!!.maxByOrNull { it.lastModified() }!!.writeBytes(byteArrayOf(5, 6, 7))
        shadowOf(library).receiveResult(camera, Activity.RESULT_OK, Intent())
        until { !upload.findViewById<View>(R.id.uploadProgressBar).isShown }
        sendButton(library).performClick()
        until { get("cards/user-results").asJsonArray.size() == 2 }
        val photo = answersTo(103).getValue("b-1012")[0]["value"].asString
        assertTrue(URL(photo).readBytes().contentEquals(byteArrayOf(5, 6, 7)))

        // A one-block card is answered in the list; the council's card never shows statistics.
        awaitCall {
            BoardProfileRepositoryImpl(BoardProfileDataSourceImpl(ProfileApiService(connectivity())))
                    .joinAccessGroup(Bundle().apply { putString("access_group", "4321") })
        }.settled()
        val tabs = main.findViewById<TabLayout>(R.id.cardsTabs)
        tabs.getTabAt(1)!!.select()
        settle(1000)
        tabs.getTabAt(0)!!.select()
        until { titles(list).contains("Council: parking fees") }
        val council = titles(list).indexOf("Council: parking fees")
        cardView(list, council).findViewWithTag<View>("i-10142").performClick()
        until { !titles(list).contains("Council: parking fees") }
        assertFalse(titles(list).contains("Council: parking fees"))
        assertEquals("i-10142", answersTo(105).getValue("b-1014")[0]["card_block_item_uuid"].asString)
        val results = get("cards/user-results").asJsonArray.map { it.asJsonObject }.first { it["id"].asInt == 105 }["results"].asJsonObject
        assertEquals("never", results["status"].asString)
        assertEquals(0, results["statistics"].asJsonArray.size())
    }

    // HELPERS

    /** A signed-up user's main screen, started as the start screen starts it once it has loaded the app's configuration and counters. */
    private fun startApp(): MainActivity {
        signIn()
        awaitCall {
            ApplicationConfigRepositoryImpl(ApplicationConfigDataSourceImpl(ApplicationConfigApiService(connectivity())))
                    .fetchApplicationConfig(Bundle())
        }.settled()
        awaitCall { CardsRepositoryImpl(CardsDataSourceImpl(BoardCardsApiService(connectivity()))).fetchCardsStatistic() }.settled()
        return Robolectric.buildActivity(MainActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).parcelled()).setup().get()
    }

    private fun signIn() {
        signUp("cards@example.fi")
        Account.getUserProfile().setUserStatusInSystem(Account.UserLogStatus.LOG_IN)
        resolvePicassoProvider()
    }

    /** The app started by [intent] (a link or a notification's tap) at its start screen, which starts the main screen. */
    private fun startFrom(intent: Intent): MainActivity {
        // The activities started earlier in the test are left out.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        val auth = Robolectric.buildActivity(AuthActivity::class.java, intent).setup().get()
        return Robolectric.buildActivity(MainActivity::class.java, auth.awaitStarted().parcelled()).setup().get()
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

    /** Lets the app run until [done] holds, then a little more for what follows. */
    private fun until(done: () -> Boolean) {
        pro.theboard.network.until(condition = done)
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

    private fun titles(list: RecyclerView): List<String?> =
            (list.adapter as CardsAdapter).let { adapter -> (0 until adapter.itemCount).map { adapter.getItem(it)?.title } }

    /** The card at [position] of the list, scrolled into view. */
    private fun cardView(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        until { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps the card at [position] of the list and starts the card screen it asks for. */
    private fun openCard(main: MainActivity, list: RecyclerView, position: Int): Pair<CardsDetailsActivity, Intent> {
        cardView(list, position).findViewById<View>(R.id.cardContainer).performClick()
        val started = shadowOf(main).nextStartedActivityForResult.intent
        val details = Robolectric.buildActivity(CardsDetailsActivity::class.java, started.parcelled()).setup().get()
        settle(300)
        return Pair(details, started)
    }

    /** The card's own button under its blocks. */
    private fun sendButton(details: Activity): View =
            details.findViewById<ViewGroup>(R.id.controlContainer).findViewById(R.id.controlAction)

    /** The views of type [T] shown in [view], top to bottom. */
    private fun <T : View> shown(view: View, type: Class<T>): List<T> = when {
        !view.isShown -> emptyList()
        type.isInstance(view) -> listOf(type.cast(view)!!)
        view is ViewGroup -> (0 until view.childCount).flatMap { shown(view.getChildAt(it), type) }
        else -> emptyList()
    }

    private fun texts(view: View): List<String> = shown(view, TextView::class.java).map { it.text.toString() }.filter { it.isNotBlank() }

    private fun viewWithText(view: View, text: String): View? = shown(view, TextView::class.java).firstOrNull { it.text.toString() == text }

    private fun fields(view: View): List<EditText> = shown(view, EditText::class.java)

    /** A tap on [bar] at [fraction] of its track. */
    private fun touch(bar: SeekBar, fraction: Float) {
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * fraction
        val time = SystemClock.uptimeMillis()
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, bar.height / 2f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, bar.height / 2f, 0))
    }

    /** Another app on the device with one activity. */
    private fun installed(pkg: String) = ResolveInfo().apply {
        nonLocalizedLabel = pkg
        activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = ApplicationInfo().apply { packageName = pkg } }
    }

    /** An answer as the server kept it: its item, value and comment (null where none). */
    private fun JsonObject.sent(): List<String?> = listOf(this["card_block_item_uuid"], this["value"], (this["payload"] as? JsonObject)?.get("comment"))
            .map { it?.takeUnless { v -> v.isJsonNull }?.asString }

    /** What the server answers the signed-in user on [path]. */
    private fun get(path: String): JsonElement {
        val url = URL(System.getProperty(ApplicationUtil.SERVER_URL_PROPERTY) + path)
        val connection = url.openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "CUSTOMER " + Account.getUserProfile().userHash)
        return connection.inputStream.reader().use { JsonParser.parseReader(it) }
    }

    /** The card events the server kept for its users (no endpoint reads them back). */
    private fun events(): List<JsonObject> {
        val board = StandInServer::class.java.getDeclaredField("server").apply { isAccessible = true }.get(server)
        val cards = BoardServer::class.java.getDeclaredField("cards").apply { isAccessible = true }.get(board)
        @Suppress("UNCHECKED_CAST")
        return (cards.javaClass.getDeclaredField("events").apply { isAccessible = true }.get(cards) as List<JsonObject>).toList()
    }

    private fun statistic(name: String): Int =
            get("cards/statistic").asJsonArray.map { it.asJsonObject }.first { it["stat_name"].asString == name }["stat_count"].asInt

    /** The user's answers to the card as the server kept them, by block uuid. */
    private fun answersTo(cardId: Int): Map<String, List<JsonObject>> =
            get("cards/user-results").asJsonArray.map { it.asJsonObject }.first { it["id"].asInt == cardId }["results"]
                    .asJsonObject["answer"].asJsonArray.map { it.asJsonObject }.groupBy { it["card_block_uuid"].asString }
}
