/*
 * Drives the main screen's feedback tab under Robolectric against a local HTTP server that each
 * test starts on a free port. Each test signs up, stores the fetched config, launches MainActivity
 * and then works through real views, dialogs and menu items, waiting with until for results that
 * arrive later. The helpers fall into three groups: raw server requests (call, view, feedbackPage,
 * createOnServer, upload), view lookups (titles, rowOf, detailsHeader, mapView, actionItem) and
 * user actions (openFilter, writeComment, pickLocation, addPhoto, submitForm). Two pieces of state
 * are shared: the token that openApp sets, which call uses as its default credential, and the
 * shadow geocoder's places map, which pickLocation fills before it taps the map.
 */
package pro.theboard.feedback

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.*
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.view.menu.ActionMenuItemView
import android.support.v7.widget.RecyclerView
import android.view.*
import android.widget.*
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.gson.*
import com.lapioworks.cards.R
import io.realm.Realm
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import pro.theboard.common.MainActivity
import pro.theboard.common.fragments.adapter.FeedbackAdapter
import pro.theboard.common.fragments.feedback.incidents.details.*
import pro.theboard.common.fragments.feedback.incidents.feed.FeedbackMapFragment
import pro.theboard.network.*
import pro.theboard.network.data.api.ApplicationConfigApiService
import pro.theboard.network.data.models.feedback.Feedback
import pro.theboard.network.data.repositories.ApplicationConfigRepositoryImpl
import pro.theboard.network.data.store.ApplicationConfigDataSourceImpl
import pro.theboard.storage.Account
import pro.theboard.utils.ApplicationUtil
import standin.server.BoardServer
import java.io.File
import java.net.*
import pro.theboard.hyvinka.R as HR

/**
 * The feedback tab (MainPageFeedFragment) of the main screen as the app opens it after sign-in, with the
 * stand-in server's config permitting feedback and not Open311: one test a job, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FeedbackTabTest.GeocoderWithPlaces::class])
class FeedbackTabTest {

    /** The device's geocoder: the address lines of the places it knows, found by their coordinates. */
    @Implements(Geocoder::class)
    class GeocoderWithPlaces {
        /**
         * Lives in the companion so one map serves every shadow instance the runner creates;
         * isPresent returning true makes the platform report a geocoder as available.
         */
        companion object {
            /**
             * Keys are LatLng built from doubles, so a lookup matches only coordinates exactly
             * equal to the ones stored, as when a map click reports the same LatLng that
             * pickLocation stored.
             */
            val places = HashMap<LatLng, String>()
            @JvmStatic @Implementation fun isPresent() = true
        }

        /**
         * Answers with at most one Address: the stored line for exactly (lat, lon), carrying the
         * same coordinates, or an empty list for an unknown spot; take(maxResults) turns a
         * maxResults of 0 into an empty list.
         */
        @Implementation
        fun getFromLocation(lat: Double, lon: Double, maxResults: Int): List<Address> = listOfNotNull(places[LatLng(lat, lon)]?.let {
            Address(java.util.Locale.getDefault()).apply { setAddressLine(0, it); latitude = lat; longitude = lon }
        }).take(maxResults)
    }

    /** The stand-in server with Open311 off in its config, so the fourth tab is the feedback feed. */
    class FeedbackServer : ExternalResource() {
        /**
         * Lazy, so the server starts on its first use, which is before() reading its url; port 0
         * lets the OS choose a free one. Turning open311_enabled off is what openApp later waits
         * to see in the stored settings.
         */
        val server: BoardServer by lazy { BoardServer.start(0).apply { setConfigFlag("open311_enabled", false) } }
        /**
         * Sets the system property named by SERVER_URL_PROPERTY before the test body builds any
         * activity, so the URL is in place for everything the test starts.
         */
        override fun before() { System.setProperty(ApplicationUtil.SERVER_URL_PROPERTY, server.url) }
        /**
         * Stops the server first and only then clears the property.
         */
        override fun after() = server.stop().also { System.clearProperty(ApplicationUtil.SERVER_URL_PROPERTY) }
    }

    /**
     * The annotation goes on the getter because JUnit looks for rules on methods or public fields,
     * not on Kotlin properties; the rule wraps every test in this class.
     */
    @get:Rule
    val standIn = FeedbackServer()

    /**
     * Set by openApp; call uses it by default, so a call made without an explicit token before
     * openApp throws UninitializedPropertyAccessException.
     */
    private lateinit var token: String

    @Test
    fun feedListShowsTheServersPagesRefreshesFiltersAndShares() {
        // A second account, so the feedbacks created below are not the signed-in user's own.
        val neighbour = signUp("maija@example.com").tokenHash!!
        // Twenty category-1 reports whose latitudes step by i/1000, from 60.621 to 60.640, so
        // every point is distinct.
        for (i in 1..20) createOnServer(neighbour, "Report $i", 1, 60.62 + i / 1000.0, 24.85)
        // The server's first page, newest first; scrolling to its end brings the next page.
        val act = openFeedbackTab("ann@example.com").get()
        // 20 rows is the first page, although the server now holds 23 feedbacks: the 20 just
        // created plus the three a fresh server already lists.
        assertEquals(20, titles(act).size)
        assertEquals("Report 20", (rowOf(act, "Report 20", android.support.v4.R.id.title) as TextView).text)
        val list = act.findViewById<RecyclerView>(R.id.incidentList)
        // Jumping to the last row and then scrolling 200 px further moves past the end of the
        // list, which is what asks for the next page.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        list.scrollBy(0, 200)
        // 23 = the first page of 20 plus the remaining three older feedbacks.
        until("the next page") { titles(act).size == 23 }
        // The last row is the oldest of the server's feedbacks, since the feed is ordered newest
        // first.
        assertEquals("Broken bench at the market square", (rowOf(act, titles(act).last(), android.support.v4.R.id.title) as TextView).text)

        // Pull to refresh brings what was sent meanwhile (as many as were shown).
        createOnServer(neighbour, "Report 21", 2, 60.63, 24.86)
        // The refresh listener has no public getter, so refreshListener reads it by reflection and
        // calls it the way a swipe would.
        val refresh = act.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        refreshListener(refresh).onRefresh()
        // The size stays 23 while Report 21 moves to the top: the refresh reloads as many rows as
        // were shown, so the oldest drops off. Refreshing must also have ended.
        until("the refreshed feed") { titles(act)[0] == "Report 21" && titles(act).size == 23 && !refresh.isRefreshing }

        // The filter: applying only "Public transport" reloads; a change cancelled is dropped.
        var dialog = openFilter(act)
        // All three categories start checked; tapping rows 0 and 1 unchecks them, which leaves
        // only row 2 checked, as the later filterChecks results show.
        clickFilterRows(dialog, 0, 1)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("the filtered feed") { titles(act) == listOf("Bus stop without a shelter") }
        dialog = openFilter(act)
        clickFilterRows(dialog, 0)
        // The reopened dialog starts from the applied state [false, false, true]; tapping row 0
        // makes it [true, false, true].
        assertEquals(listOf(true, false, true), filterChecks(dialog))
        dialog.cancel()
        // Gives a reload that should not happen time to show before the list is checked.
        settle(300)
        assertEquals(listOf("Bus stop without a shelter"), titles(act))
        // Reopening shows the applied state again, so the cancelled tap on row 0 was not kept.
        assertEquals(listOf(false, false, true), filterChecks(openFilter(act)))
        // Closes the dialog that openFilter opened for the previous check.
        ShadowDialog.getLatestDialog().cancel()

        // A row's share offers the apps that share text, with the feedback's link.
        registerShareApp()
        rowOf(act, "Bus stop without a shelter", R.id.share).performClick()
        // The dialog's list is not laid out by the test runner, so it is measured and laid out by
        // hand; without that it has no view holders and position 0 would be null.
        val apps = latestDialog().findViewById<RecyclerView>(HR.id.recycleView).apply { measure(0, 0); layout(0, 0, 500, 500) }
        apps.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val shared = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, shared.action)
        // The shared text ends with the title, a newline and the feedback's link, which ends in
        // its id, 2.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("Bus stop without a shelter\nfeedback.board-app.example/2"))
    }

    /**
     * Runs with native graphics so the map and its markers are drawn.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun feedMapShowsClusteredMarkersWhoseListsOpenTheDetails() {
        val neighbour = signUp("maija@example.com").tokenHash!!
        // Two feedbacks at one spot: they stay one cluster at any zoom.
        createOnServer(neighbour, "Lamp out at the station", 1, 60.6400, 24.8700)
        createOnServer(neighbour, "Broken ticket machine at the station", 3, 60.6400, 24.8700)
        val act = openFeedbackTab("ann@example.com").get()

        feedTab(act, 1)
        // Four markers: the five feedbacks (three already on the server plus the two above) less
        // one, because the two at the station form a single cluster.
        until("the markers") { mapView(act).markers.size == 4 }
        // The pothole feedback's coordinates as the server holds them.
        val pothole = mapView(act).markers.single { it.position == LatLng(60.6321, 24.8625) }

        // A marker shows its feedback; the cluster its two.
        assertTrue(mapView(act).performMarkerClick(pothole))
        until("the marker's list") { descriptionTitles(act) == listOf("Pothole on Hämeenkatu") }
        assertTrue(mapView(act).performMarkerClick(mapView(act).markers.single { it.position == LatLng(60.6400, 24.8700) }))
        until("the cluster's list") { descriptionTitles(act).toSet() == setOf("Lamp out at the station", "Broken ticket machine at the station") }

        // An item opens its details; back on the map, the camera is where it was left.
        val camera = mapFragment(act).cameraPosition!!
        act.findViewById<RecyclerView>(R.id.descriptionRecycleView)
                .findViewHolderForAdapterPosition(descriptionTitles(act).indexOf("Lamp out at the station"))!!.itemView.performClick()
        until("the details") { topFragment(act) is FeedbackDetailsFragment && detailsHeader(act).isShown }
        assertEquals("Lamp out at the station", headerText(act, android.support.v4.R.id.title))
        act.onBackPressed()
        until("the map again") { mapFragment(act).isResumed && mapView(act).markers.isNotEmpty() }
        assertEquals(camera.target, mapFragment(act).cameraPosition!!.target)
        // Zoom is compared as an int, so a fractional difference after the map is restored does
        // not fail the test.
        assertEquals(camera.zoom.toInt(), mapFragment(act).cameraPosition!!.zoom.toInt())
    }

    @Test
    fun detailsShowHeaderImagesAndCommentsTakeACommentAndJoin() {
        val neighbour = signUp("maija@example.com").tokenHash!!
        // upload returns the JSON of the uploaded image, and createOnServer puts it into the
        // feedback's images array.
        createOnServer(neighbour, "Graffiti on the library wall", 2, 60.6350, 24.8650, upload(neighbour))
        val act = openFeedbackTab("ann@example.com").get()

        // A feedback with an image: its header shows the image pager.
        openRow(act, "Graffiti on the library wall")
        assertEquals("Graffiti on the library wall", headerText(act, android.support.v4.R.id.title))
        val pager = detailsHeader(act).findViewById<ViewPager>(HR.id.photoList)
        // One uploaded image, so the header's pager holds one page.
        assertTrue(pager.isShown && pager.adapter!!.count == 1)
        act.onBackPressed()
        until("the list") { topFragment(act) !is FeedbackDetailsFragment }
        settle(1000) // the list takes a tap a second after the last one

        // A feedback without images, with its comments from the server.
        openRow(act, "Bus stop without a shelter")
        assertEquals("The stop on Uudenmaantie has no shelter and is windy in winter.", headerText(act, HR.id.description))
        assertFalse(detailsHeader(act).findViewById<View>(HR.id.photoList).isShown)
        // The server starts with two comments on feedback 2, which also matches the counts checked
        // in the stored-feed test.
        until("the comments") { shownComments(act).size == 2 }
        assertEquals("A shelter is ordered and will be installed in January.", shownComments(act)[0])

        // A comment: an empty one is refused, a written one is sent and shown.
        val dialog = writeComment(act, "Ann", "")
        assertNotNull(dialog.findViewById<TextInputLayout>(R.id.commentInputLayout).error)
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.comment).setText("Me too, every day.")
        dialog.findViewById<View>(R.id.okButtonFab).performClick()
        assertFalse(dialog.isShowing)
        // comments_count on the server goes from 2 to 3.
        until("the comment on the server") { view(2).get("comments_count").asInt == 3 }
        // The new comment shows first, ahead of the two that came from the server.
        assertEquals("Me too, every day.", shownComments(act).first())

        // Join asks for an email first (a wrong one is refused); unjoin goes without it.
        detailsHeader(act).findViewById<View>(R.id.join).performClick()
        // An invalid address gets an error on the email field; the dialog stays open, so the next
        // answer goes to the same prompt.
        val prompt = answerEmailPrompt("not an email")
        assertNotNull(prompt.findViewById<TextInputLayout>(HR.id.emailInputLayout).error)
        answerEmailPrompt("ann.k@example.com")
        // The accepted address is saved on the current account, so later joins skip the prompt.
        assertEquals("ann.k@example.com", Account.getCurrentAcount().feedbackEmail)
        // The join count goes from 7 to 8.
        until("the join") { headerText(act, R.id.joinCounter) == "8" }
        assertTrue(view(2).get("is_joined").asBoolean)
        detailsHeader(act).findViewById<View>(R.id.join).performClick()
        // The second click unjoins with no prompt, since the email is already stored; the count
        // returns to 7.
        until("the unjoin") { headerText(act, R.id.joinCounter) == "7" && !view(2).get("is_joined").asBoolean }
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun feedbackIsCreatedFromTheHomeHubAndFromTheMapWithAPhoto() {
        // openApp alone, without opening the feed, so the main screen stays on its home tab with
        // the hub.
        val act = openApp("ann@example.com").get()
        // From the home hub: the form opens over the home tab, and sending it opens the feed.
        val home = act.findViewById<RecyclerView>(R.id.recycleView)
        // The !! fails while no row scrolled to so far holds the submit button.
        until("the hub's button") {
            (0 until home.adapter!!.itemCount).firstNotNullOfOrNull { row(home, it)?.findViewById<View>(R.id.btnSubmitFeedback) }!!.performClick()
        }
        until("the form") { topFragment(act) is FeedbackCreationFragment }
        // Category 1 is a position in the spinner.
        fillForm(act, category = 1, description = "Ice on the stairs", pick = LatLng(60.6301, 24.8611))
        submitForm(act)
        until("the feed with it") { titles(act).contains("Ice on the stairs") }
        // lastFeedbackOnServer reads the first item of the list, which is the newest because the
        // server lists newest first.
        assertEquals("Ice on the stairs", lastFeedbackOnServer().get("description").asString)

        // From the map's button, with a photo uploaded as it is added: the new feedback shows as a marker.
        feedTab(act, 1)
        until("the map") { mapFragment(act).isResumed }
        act.findViewById<View>(R.id.locationFab).performClick()
        until("the form") { topFragment(act) is FeedbackCreationFragment }
        fillForm(act, category = 2, description = "Fallen tree on the path", pick = LatLng(60.6290, 24.8580))
        // The photo is added and uploaded before submitting, so the new feedback carries its
        // image.
        addPhoto(act)
        submitForm(act)
        until("its marker") { mapView(act).markers.any { it.position == LatLng(60.6290, 24.8580) } }
        assertTrue(mapView(act).performMarkerClick(mapView(act).markers.single { it.position == LatLng(60.6290, 24.8580) }))
        until("the marker's list") { descriptionTitles(act) == listOf("Fallen tree on the path") }
        // The new feedback appears once in the list, not twice.
        assertEquals(1, titles(act).count { it == "Fallen tree on the path" })
        val created = lastFeedbackOnServer()
        assertEquals("Fallen tree on the path", created.get("description").asString)
        // Spinner position 2 was chosen in fillForm; the server stored category 2.
        assertEquals(2, created.getAsJsonArray("category")[0].asInt)
        // The address is the one the shadow geocoder returned for the picked point.
        assertEquals("Polkutie 4, Hyvinkää", created.getAsJsonObject("location").get("address").asString)
        // The image link ends with uploads/1 because addPhoto made the first upload of this
        // server.
        assertTrue(created.getAsJsonArray("images")[0].asJsonObject.get("link").asString.endsWith("/uploads/1"))
    }

    @Test
    fun sharedFeedbackLinkOpensItsDetailsAtStartAndWhileTheTabIsOpen() {
        // The link's id as the launch screen hands it on.
        val main = openApp("ann@example.com", Bundle().apply { putInt("pro.theboard.hyvinka_feedback_shared_id", 2) })
        val act = main.get()
        until("the details") { topFragment(act) is FeedbackDetailsFragment && detailsHeader(act).isShown }
        assertEquals("Bus stop without a shelter", headerText(act, android.support.v4.R.id.title))
        until("its comments") { shownComments(act).lastOrNull() == "Agreed, I wait there every morning." }

        act.onBackPressed()
        until("the feed") { topFragment(act) !is FeedbackDetailsFragment && titles(act).isNotEmpty() }
        // Delivers a second link to the running activity through onNewIntent, rather than starting
        // a new one.
        main.newIntent(Intent(act, MainActivity::class.java).putExtra("pro.theboard.hyvinka_feedback_shared_id", 3))
        until("the details") { topFragment(act) is FeedbackDetailsFragment && detailsHeader(act).isShown }
        assertEquals("Pothole on Hämeenkatu", headerText(act, android.support.v4.R.id.title))
    }

    // ---------------------------------------------------------------- rules

    @Test
    fun theStoredFeedKeepsJoinsAndTheCommentCountOfItsFeedbackOnly() {
        // The controller is kept so this main screen can be destroyed later.
        val main = openFeedbackTab("ann@example.com")
        val act = main.get()
        // Fresh server state: only feedback 2 has comments, two of them.
        assertEquals(mapOf(3 to 0, 2 to 2, 1 to 0), commentCounts(act))

        // Joining from a row asks for the email, then the row shows the user joined.
        rowOf(act, "Pothole on Hämeenkatu", R.id.join).performClick()
        answerEmailPrompt("ann.k@example.com")
        until("the join") { feedbackIn(act, 3).isJoined }
        assertTrue(view(3).get("is_joined").asBoolean)
        // The row's join count after this one join.
        assertEquals(2, feedbackIn(act, 3).joinCount)

        // A comment raises the count of its own feedback, once.
        settle(1000) // the list takes a tap a second after the last one
        openRow(act, "Bus stop without a shelter")
        writeComment(act, "Ann", "Still no shelter.")
        // The toast confirms that the comment was delivered before the feed is checked.
        until("the comment delivered") { toastText() == "Your comment was sent" }
        act.onBackPressed()
        until("the feed") { topFragment(act) !is FeedbackDetailsFragment }
        // Only feedback 2 changed, from 2 to 3, and only once.
        assertEquals(mapOf(3 to 0, 2 to 3, 1 to 0), commentCounts(act))

        // A new main screen shows both from the stored feed before the server answers.
        main.pause().stop().destroy()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The checks run inside synchronized(standIn.server), so any server code that locks the
        // same object waits until they finish.
        synchronized(standIn.server) {
            openFeed(again)
            assertTrue(feedbackIn(again, 3).isJoined)
            assertEquals(2, feedbackIn(again, 3).joinCount)
            assertEquals(mapOf(3 to 0, 2 to 3, 1 to 0), commentCounts(again))
        }
    }

    @Test
    fun theFormRefusesAMissingCategoryLocationOrDescription() {
        val act = openFeedbackTab("ann@example.com").get()
        act.findViewById<View>(R.id.fab).performClick()
        until("the form") { topFragment(act) is FeedbackCreationFragment }
        // The total before any submit; an equal total at the end shows that nothing was created.
        val before = feedbackPage().get("total_count").asInt

        submitForm(act)
        assertEquals("Please choose a category", toastText())

        // Choosing position 1 gets past the category check, so the location error is the next to
        // appear.
        act.findViewById<Spinner>(R.id.categorySpinner).setSelection(1)
        submitForm(act)
        assertNotNull(act.findViewById<TextInputLayout>(R.id.locationInputLay).error)

        pickLocation(act, LatLng(60.6290, 24.8580))
        submitForm(act)
        // Gives the location field time to clear its error and the description check time to show.
        settle(500)
        assertNull(act.findViewById<TextInputLayout>(R.id.locationInputLay).error)
        assertNotNull(act.findViewById<TextInputLayout>(R.id.descriptionInputLay).error)
        assertTrue(topFragment(act) is FeedbackCreationFragment)
        // The refused submits created nothing on the server.
        assertEquals(before, feedbackPage().get("total_count").asInt)
    }

    /** As at a process start: the manifest's providers are created (Picasso's), the app's store is empty. */
    @Before
    fun startTheProcess() {
        resolvePicassoProvider()
        // Empties the default Realm, so nothing stored by an earlier test shows in this one.
        Realm.getDefaultInstance().deleteAll()
    }

    /** A signed-up account and the server's config stored as the sign-in screens store them, then the main screen. */
    private fun openApp(email: String, extras: Bundle = Bundle()): ActivityController<MainActivity> {
        // Sets token here, so each later call made without an explicit token acts as this user.
        token = signUp(email).tokenHash!!
        Account.getUserProfile().setUserStatusInSystem(Account.UserLogStatus.LOG_IN)
        // The same chain of data source, API service and repository the sign-in screens use, so
        // the config is stored the way they store it.
        val config = ApplicationConfigRepositoryImpl(ApplicationConfigDataSourceImpl(ApplicationConfigApiService(connectivity())))
        awaitCall { config.fetchApplicationConfig(Bundle()) }.settled()
        // The stored settings must allow feedback and not Open311, as the server's flag says; only
        // then does the fourth tab show the feedback feed.
        until("the stored config") { Account.getAccountSettings().run { isFeedbackPermitted && !isOpen311Permitted() } }
        // The extras go on the launch intent so onCreate sees them; setup() takes the activity
        // through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtras(extras)).setup()
    }

    /**
     * Signs up and opens the main screen, then switches it to the feed.
     */
    private fun openFeedbackTab(email: String): ActivityController<MainActivity> = openApp(email).apply { openFeed(get()) }
    private fun openFeed(act: Activity) {
        // action_fourth_tab is the bottom tab that, with Open311 off, shows the feedback feed.
        act.findViewById<View>(R.id.action_fourth_tab).performClick()
        // At least three rows is what a fresh server lists before a test adds anything.
        until("the feed") { titles(act).size >= 3 }
    }

    /** The feed's list (0) or map (1) tab. */
    private fun feedTab(act: Activity, position: Int) = act.findViewById<TabLayout>(HR.id.tabs).getTabAt(position)!!.select()
    /**
     * The fragment now shown in fr_container, such as the feed, the details, the form or the
     * location map.
     */
    private fun topFragment(act: Activity): Fragment? = (act as MainActivity).supportFragmentManager.findFragmentById(R.id.fr_container)
    /**
     * Reads the adapter's items, not its views, so rows that are not laid out are counted too.
     */
    private fun feedbacks(act: Activity): List<Feedback> =
            (act.findViewById<RecyclerView>(R.id.incidentList).adapter as FeedbackAdapter).let { a -> (0 until a.count).map { a.getItem(it) } }
    private fun titles(act: Activity): List<String> = feedbacks(act).map { it.title }
    /**
     * single throws if the id is missing or appears more than once.
     */
    private fun feedbackIn(act: Activity, id: Int): Feedback = feedbacks(act).single { it.id == id }
    private fun commentCounts(act: Activity): Map<Int, Int> = feedbacks(act).associate { it.id to it.commentsCount }
    /**
     * Found by the tag string exactly as spelled there; the cast throws while that fragment is not
     * added.
     */
    private fun mapFragment(act: Activity) = (act as MainActivity).supportFragmentManager.findFragmentByTag("feedback_map_frament") as FeedbackMapFragment
    private fun mapView(act: Activity) = mapFragment(act).view!!.findViewById<MapView>(HR.id.mapview)
    /**
     * Reads the message from the toast's own view, or null while no toast has been shown.
     */
    private fun toastText(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.message)?.text?.toString()

    /** A list's row at [position], scrolled to (null while it has none). */
    private fun row(list: RecyclerView, position: Int): View? {
        // Scrolling and then idling the main looper lets the layout pass run, so the holder at
        // position exists if the list has that row.
        list.scrollToPosition(position)
        ShadowLooper.idleMainLooper()
        return list.findViewHolderForAdapterPosition(position)?.itemView
    }
    /**
     * indexOf gives -1 for a title not in the list, so row returns null and the !! throws.
     */
    private fun rowOf(act: Activity, title: String, id: Int): View =
            row(act.findViewById(R.id.incidentList), titles(act).indexOf(title))!!.findViewById(id)

    private fun openRow(act: Activity, title: String) {
        // Opening a row means tapping its details label.
        rowOf(act, title, R.id.detailsLabel).performClick()
        until("the details of $title") { topFragment(act) is FeedbackDetailsFragment && detailsHeader(act).isShown }
    }

    /**
     * Each row is scrolled to before it is read, since only rows that are laid out have view
     * holders.
     */
    private fun descriptionTitles(act: Activity): List<String> = act.findViewById<RecyclerView>(R.id.descriptionRecycleView).let { list ->
        (0 until list.adapter!!.itemCount).map { row(list, it)!!.findViewById<TextView>(android.support.v4.R.id.title).text.toString() }
    }

    /** The header (title, description, join) of the open details screen, and the comments below it. */
    private fun detailsHeader(act: Activity): View = row(topFragment(act)!!.view!!.findViewById(R.id.commentsRecyclerView), 0)!!
    /**
     * Looks up a text view in the header, row 0 of the comments list.
     */
    private fun headerText(act: Activity, id: Int) = detailsHeader(act).findViewById<TextView>(id).text.toString()
    /**
     * mapNotNull drops rows that have no comment view, such as the header at row 0.
     */
    private fun shownComments(act: Activity): List<String> = topFragment(act)!!.view!!.findViewById<RecyclerView>(R.id.commentsRecyclerView)
            .let { list -> (0 until list.adapter!!.itemCount).mapNotNull { row(list, it)?.findViewById<TextView>(R.id.comment)?.text?.toString() } }

    private fun openFilter(act: Activity): AlertDialog {
        // The filter item is waited for because it becomes visible only once the feed has set up
        // its menu.
        until("the filter item") { shadowOf(act).optionsMenu.findItem(R.id.filter_item).isVisible }
        shadowOf(act).clickMenuItem(R.id.filter_item)
        // Waits for the latest dialog to be an AlertDialog that is showing, so the cast below does
        // not pick up an older dialog.
        until("the filter dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * getChildAt takes a child index, which equals the list position only while the list is
     * unscrolled, as in a newly opened dialog.
     */
    private fun clickFilterRows(dialog: AlertDialog, vararg positions: Int) =
            positions.forEach { dialog.listView.performItemClick(dialog.listView.getChildAt(it), it, it.toLong()) }
    /**
     * Each row view is built anew through getView, so this reads the adapter's current checked
     * state, not views laid out earlier.
     */
    private fun filterChecks(dialog: AlertDialog): List<Boolean> = dialog.listView.let { list ->
        (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<CompoundButton>(R.id.checkbox).isChecked }
    }

    /**
     * mListener is a private field, so it is read by reflection.
     */
    private fun refreshListener(layout: SwipeRefreshLayout) = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener

    /** A messaging app that takes shared text, as a phone has. */
    private fun registerShareApp() = shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_SEND).setType("text/plain"), ResolveInfo().apply {
        // The app's package name is also set on its applicationInfo, so its ActivityInfo and its
        // applicationInfo carry the same package.
        activityInfo = ActivityInfo().apply { packageName = "com.example.messages"; name = "$packageName.Share"; applicationInfo = ApplicationInfo() }
        activityInfo.applicationInfo.packageName = "com.example.messages"
        // A label and icon give the chooser row something to show.
        nonLocalizedLabel = "Messages"; icon = android.R.drawable.ic_menu_share
    })

    /** A dialog's fields filled in and its button clicked. */
    private fun answer(dialog: Dialog, button: Int, vararg fields: Pair<Int, String>): Dialog {
        // Fills each field by id first, then clicks the button, so the button's handler sees the
        // new text.
        fields.forEach { (id, text) -> dialog.findViewById<EditText>(id).setText(text) }
        dialog.findViewById<View>(button).performClick()
        return dialog
    }
    /**
     * Idles the main looper first, so a dialog whose showing was posted has been created.
     */
    private fun latestDialog(): Dialog = ShadowLooper.idleMainLooper().let { ShadowDialog.getLatestDialog() }
    private fun writeComment(act: Activity, name: String, comment: String): Dialog {
        // The add-comment button opens the comment dialog; the name and comment fields are filled
        // and OK is clicked.
        act.findViewById<View>(R.id.addCommentFab).performClick()
        return answer(latestDialog(), R.id.okButtonFab, R.id.name to name, R.id.comment to comment)
    }
    /**
     * The email prompt's reply field takes the address, and OK submits it.
     */
    private fun answerEmailPrompt(email: String) = answer(latestDialog(), R.id.okButton, R.id.replyView to email)

    /** The form filled in: category (its position in the spinner), description and a location picked on the map. */
    private fun fillForm(act: Activity, category: Int, description: String, pick: LatLng) {
        // Category is a spinner position, not a category id.
        act.findViewById<Spinner>(R.id.categorySpinner).setSelection(category)
        act.findViewById<EditText>(R.id.description).setText(description)
        pickLocation(act, pick)
    }

    /** The map opened from the form: a tap places the pin at the geocoded address, done takes it back. */
    private fun pickLocation(act: Activity, at: LatLng) {
        // Tapping the location field opens the location map over the form.
        act.findViewById<View>(R.id.locationField).performClick()
        until("the location map") { topFragment(act) is LocationFeedbackMapFragment && topFragment(act)!!.isResumed }
        // Stored before the map tap, so the reverse geocode for this exact point finds an address.
        GeocoderWithPlaces.places[at] = "Polkutie 4, Hyvinkää"
        topFragment(act)!!.view!!.findViewById<MapView>(HR.id.mapview).performMapClick(at)
        // The done item is shown only once the pin has an address.
        until("the address of the pin") { actionItem(act.window.decorView, R.id.done_item)!!.isShown }
        actionItem(act.window.decorView, R.id.done_item)!!.performClick()
        // Back on the form, the location field now shows the chosen address.
        until("the form") { topFragment(act) is FeedbackCreationFragment && act.findViewById<TextView>(R.id.locationField).text.isNotEmpty() }
    }

    /** The shown item of the action bar (or action mode) with this menu id. */
    private fun actionItem(v: View, id: Int): View? = when {
        // A match must be an action item, carry the given menu id and be shown, so hidden copies
        // are skipped.
        v is ActionMenuItemView && v.itemData?.itemId == id && v.isShown -> v
        // Searches child views depth-first and returns the first match found.
        v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { actionItem(v.getChildAt(it), id) }.firstOrNull()
        else -> null
    }

    /** The form's submit, once what its fields posted has run. */
    private fun submitForm(act: Activity) {
        // Idling first runs whatever the fields posted, so submit sees their final values.
        ShadowLooper.idleMainLooper()
        act.findViewById<View>(R.id.submit).performClick()
        // Idling again runs the work that submit posted, so checks that follow see its result.
        ShadowLooper.idleMainLooper()
    }

    /** A photo picked from the gallery: the app asks for it with code 3 and gets a file back, which it uploads. */
    private fun addPhoto(act: Activity) {
        // Grants storage and camera permissions first, so asking for a photo does not stop at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA)
        // Tapping the empty first slot in the photo list opens the photo source dialog.
        row(topFragment(act)!!.view!!.findViewById(HR.id.photoList), 0)!!.findViewById<View>(R.id.emptyViewContainer).performClick()
        // Chooses the gallery as the photo source.
        latestDialog().findViewById<View>(R.id.imagebutton_Gallery_DialogSelectPhotoSource).performClick()
        ShadowLooper.idleMainLooper()
        val request = shadowOf(act).nextStartedActivityForResult
        // The gallery is asked through ACTION_OPEN_DOCUMENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // A 2048-byte file in the cache directory stands in for the chosen photo.
        val photo = File(act.cacheDir, "tree.jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        // The result goes back for the request's own intent, so it is matched to that request's
        // request code.
        shadowOf(act).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The first upload is stored at uploads/1; a non-empty answer from there means the upload
        // has finished.
        until("the upload") { call("GET", "uploads/1").isNotEmpty() }
    }

    private fun call(method: String, path: String, authToken: String = token, body: String? = null, type: String = "application/json"): String {
        // Paths are relative to the server's url.
        val connection = URL(standIn.server.url + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        // Every request carries the token after the CUSTOMER scheme.
        connection.setRequestProperty("Authorization", "CUSTOMER $authToken")
        // doOutput is set and a Content-Type header is added only when there is a body, before the
        // body is written.
        body?.let { connection.doOutput = true; connection.setRequestProperty("Content-Type", type); connection.outputStream.use { it.write(body.toByteArray()) } }
        // Any status other than 200 gives an empty string, which json() then cannot parse.
        return if (connection.responseCode != 200) "" else connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /**
     * Parses a whole response as one JSON object.
     */
    private fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject
    private fun view(id: Int): JsonObject = json(call("GET", "feedback/view?id=$id"))
    /**
     * One page of up to 100 feedbacks from offset 0, which is enough to hold every feedback these
     * tests create.
     */
    private fun feedbackPage(): JsonObject = json(call("GET", "feedback/list-pagination?limit=100&offset=0"))
    /**
     * The first item of the list's content array, which is the newest feedback.
     */
    private fun lastFeedbackOnServer(): JsonObject = feedbackPage().getAsJsonArray("content")[0].asJsonObject

    /** A feedback sent by another user (images: the JSON of uploaded images). */
    private fun createOnServer(authToken: String, title: String, category: Int, lat: Double, lon: Double, images: String = "") =
            call("POST", "feedback/create", authToken, """{"title": "$title", "description": "$title.", "category": [$category],
                "location": {"lat": $lat, "lon": $lon}, "images": [$images]}""")

    /** An image uploaded as the app uploads a photo (multipart, part "image"). */
    private fun upload(authToken: String): String = call("POST", "image/upload", authToken,
            "--b\r\nContent-Disposition: form-data; name=\"image\"; filename=\"a.jpg\"\r\nContent-Type: image/jpeg\r\n\r\njpeg\r\n--b--\r\n",
            "multipart/form-data; boundary=b")
}
