package pro.theboard.feedback

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lapioworks.cards.R
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import pro.theboard.common.MainActivity
import pro.theboard.common.fragments.adapter.FeedbackAdapter
import pro.theboard.common.fragments.feedback.incidents.details.FeedbackCreationFragment
import pro.theboard.common.fragments.feedback.incidents.details.FeedbackDetailsFragment
import pro.theboard.common.fragments.feedback.incidents.details.LocationFeedbackMapFragment
import pro.theboard.common.fragments.feedback.incidents.feed.FeedbackMapFragment
import pro.theboard.network.awaitCall
import pro.theboard.network.connectivity
import pro.theboard.network.data.api.ApplicationConfigApiService
import pro.theboard.network.data.models.feedback.Feed
import pro.theboard.network.data.models.feedback.Feedback
import pro.theboard.network.data.models.feedback.Location
import pro.theboard.network.data.repositories.ApplicationConfigRepositoryImpl
import pro.theboard.network.data.repositories.RepositoryFactory
import pro.theboard.network.data.store.ApplicationConfigDataSourceImpl
import pro.theboard.network.settle
import pro.theboard.network.settled
import pro.theboard.network.signUp
import pro.theboard.storage.Account
import pro.theboard.storage.db.dao.FeedRealmDAO
import pro.theboard.utils.ApplicationUtil
import standin.server.BoardServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The feedback tab (MainPageFeedFragment) of the main screen, with the stand-in server's config
 * permitting feedback and not Open311.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FeedbackTabTest.GeocoderWithPlaces::class])
class FeedbackTabTest {

    /** The device's geocoder: the addresses of the places it knows, found by their coordinates. */
    @Implements(Geocoder::class)
    class GeocoderWithPlaces {
        companion object {
            val places = HashMap<LatLng, Address>()

            @JvmStatic
            @Implementation
            fun isPresent() = true

            @JvmStatic
            @Resetter
            fun reset() = places.clear()
        }

        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
                places[LatLng(latitude, longitude)]?.let { place ->
                    listOf(Address(place.locale).apply {
                        setAddressLine(0, place.getAddressLine(0))
                        this.latitude = latitude
                        this.longitude = longitude
                    })
                }.orEmpty().take(maxResults)
    }

    /** The stand-in server with Open311 off in its config, so the fourth tab is the feedback feed. */
    class FeedbackServer : ExternalResource() {
        lateinit var server: BoardServer

        override fun before() {
            server = BoardServer.start(0)
            server.setConfigFlag("open311_enabled", false)
            System.setProperty(ApplicationUtil.SERVER_URL_PROPERTY, server.url)
        }

        override fun after() {
            System.clearProperty(ApplicationUtil.SERVER_URL_PROPERTY)
            server.stop()
        }
    }

    @get:Rule
    val standIn = FeedbackServer()

    private lateinit var token: String

    // ---------------------------------------------------------------- jobs

    @Test
    fun feedListShowsTheStoredFeedThenTheServersPagesAndRefreshes() {
        val neighbour = signUp("maija@example.com").tokenHash!!
        for (i in 1..20) createOnServer(neighbour, "Report $i", 1, 60.62 + i / 1000.0, 24.85)
        // What an earlier session stored: a feedback the server has since dropped.
        RepositoryFactory.getLocalFeedbackRepository().saveFeed(Feed().apply {
            content = mutableListOf(storedFeedback(99, "Stored earlier"))
            totalCount = 1
        })
        val main = openApp("ann@example.com")

        synchronized(standIn.server) {
            // The server waits: the tab shows the stored feed first.
            clickTab(main.get(), R.id.action_fourth_tab)
            waitFor("the stored feed", 3000) { titles(main.get()).isNotEmpty() }
            assertEquals(listOf("Stored earlier"), titles(main.get()))
        }
        waitFor("the server's page") { titles(main.get()).size == 20 }
        // Then the server's first page, newest first, replaces it.
        val firstPage = titles(main.get())
        assertEquals(20, firstPage.size)
        assertEquals("Report 20", firstPage[0])
        assertFalse(firstPage.contains("Stored earlier"))
        assertShows(main.get(), "Report 20")

        // Scrolling to the end loads the next page (the three seed feedbacks).
        val list = main.get().findViewById<RecyclerView>(R.id.incidentList)
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        list.scrollBy(0, 200)
        waitFor("the next page") { titles(main.get()).size == 23 }
        val bothPages = titles(main.get())
        assertEquals(23, bothPages.size)
        assertEquals("Broken bench at the market square", bothPages.last())

        // Pull to refresh brings what was sent meanwhile.
        createOnServer(neighbour, "Report 21", 2, 60.63, 24.86)
        val refresh = main.get().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        refreshListener(refresh).onRefresh()
        waitFor("the refreshed feed") { titles(main.get())[0] == "Report 21" }
        // (as many as were shown: the oldest one drops out)
        assertEquals("Report 21", titles(main.get())[0])
        assertEquals(23, titles(main.get()).size)
        assertFalse(refresh.isRefreshing)

        // A row's share offers the apps that share text, with the feedback's link.
        registerShareApp()
        rowOf(main.get(), "Report 21").findViewById<View>(R.id.share).performClick()
        ShadowLooper.idleMainLooper()
        val shareApps = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(pro.theboard.hyvinka.R.id.recycleView)
        shareApps.measure(0, 0); shareApps.layout(0, 0, 500, 500)
        shareApps.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val shared = shadowOf(main.get()).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, shared.action)
        val id = adapter(main.get()).getItem(0).id
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("Report 21\nfeedback.board-app.example/$id"))
    }

    @Test
    fun categoryFilterAppliesOnlyWhenAppliedAndCancelRestoresTheChecks() {
        val main = openFeedbackTab("ann@example.com")
        assertEquals(3, titles(main.get()).size)

        var dialog = openFilter(main.get())
        // Uncheck "Streets and roads" and "Parks and nature"; only "Public transport" stays.
        clickFilterRow(dialog, 0)
        clickFilterRow(dialog, 1)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the filtered feed") { titles(main.get()) == listOf("Bus stop without a shelter") }

        // Checking a category again and cancelling changes neither the list nor the checks.
        dialog = openFilter(main.get())
        assertEquals(listOf(false, false, true), filterChecks(dialog))
        clickFilterRow(dialog, 0)
        assertEquals(listOf(true, false, true), filterChecks(dialog))
        dialog.cancel()
        settle(500)
        assertEquals(listOf("Bus stop without a shelter"), titles(main.get()))
        dialog = openFilter(main.get())
        assertEquals(listOf(false, false, true), filterChecks(dialog))
    }

    @Test
    fun feedMapShowsClusteredMarkersWhoseListsOpenTheDetails() {
        val neighbour = signUp("maija@example.com").tokenHash!!
        // Two feedbacks at one spot: they stay one cluster at any zoom.
        createOnServer(neighbour, "Lamp out at the station", 1, 60.6400, 24.8700)
        createOnServer(neighbour, "Broken ticket machine at the station", 3, 60.6400, 24.8700)
        val main = openFeedbackTab("ann@example.com")
        val act = main.get()

        clickTab(act, 1)
        waitFor("the markers", state = { mapView(act).markers.map { it.position } }) { mapView(act).markers.size == 4 }
        val mapView = mapView(act)
        val markers = mapView.markers
        assertTrue(markers.any { it.position == LatLng(60.6400, 24.8700) })
        val pothole = markers.single { it.position == LatLng(60.6321, 24.8625) }

        // A marker shows its feedback.
        assertTrue(mapView.performMarkerClick(pothole))
        waitFor("the marker's list") { descriptionTitles(act).isNotEmpty() }
        assertEquals(listOf("Pothole on Hämeenkatu"), descriptionTitles(act))

        // The cluster shows its two feedbacks; an item opens its details.
        // (the camera moved to the marker, and the markers were drawn anew)
        assertTrue(mapView.performMarkerClick(mapView.markers.single { it.position == LatLng(60.6400, 24.8700) }))
        waitFor("the cluster's list") { descriptionTitles(act).size == 2 }
        assertEquals(setOf("Lamp out at the station", "Broken ticket machine at the station"), descriptionTitles(act).toSet())
        val descriptions = act.findViewById<RecyclerView>(R.id.descriptionRecycleView)
        val index = descriptionTitles(act).indexOf("Lamp out at the station")
        val camera = mapFragment(act).cameraPosition!!
        descriptions.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        waitFor("the details") { topFragment(act) is FeedbackDetailsFragment && detailsHeader(act).isShown }
        assertEquals("Lamp out at the station", detailsText(act, android.support.v4.R.id.title))

        // Back on the map, the camera is where it was left.
        act.onBackPressed()
        waitFor("the map again") { mapFragment(act).isResumed && mapView(act).markers.isNotEmpty() }
        assertEquals(camera.target, mapFragment(act).cameraPosition!!.target)
        assertEquals(camera.zoom.toInt(), mapFragment(act).cameraPosition!!.zoom.toInt())
    }

    @Test
    fun detailsShowHeaderImagesAndCommentsTakeACommentAndJoin() {
        val neighbour = signUp("maija@example.com").tokenHash!!
        val image = upload(neighbour)
        createOnServer(neighbour, "Graffiti on the library wall", 2, 60.6350, 24.8650, listOf(image))
        val main = openFeedbackTab("ann@example.com")
        val act = main.get()

        // A feedback with an image: its header shows the image pager.
        openRow(act, "Graffiti on the library wall")
        assertEquals("Graffiti on the library wall", detailsText(act, android.support.v4.R.id.title))
        val pager = detailsHeader(act).findViewById<android.support.v4.view.ViewPager>(pro.theboard.hyvinka.R.id.photoList)
        assertTrue(pager.isShown)
        assertEquals(1, pager.adapter!!.count)
        act.onBackPressed()
        waitFor("the list") { topFragment(act) !is FeedbackDetailsFragment }
        settle(1000) // the list takes a tap a second after the last one

        // A feedback without images, with its comments from the server.
        openRow(act, "Bus stop without a shelter")
        assertEquals("Bus stop without a shelter", detailsText(act, android.support.v4.R.id.title))
        assertEquals("The stop on Uudenmaantie has no shelter and is windy in winter.",
                detailsText(act, pro.theboard.hyvinka.R.id.description))
        assertFalse(detailsHeader(act).findViewById<View>(pro.theboard.hyvinka.R.id.photoList).isShown)
        assertEquals(listOf("A shelter is ordered and will be installed in January.", "Agreed, I wait there every morning."),
                shownComments(act))

        // A comment: an empty one is refused, a written one is sent.
        act.findViewById<View>(R.id.addCommentFab).performClick()
        ShadowLooper.idleMainLooper()
        var commentDialog = ShadowDialog.getLatestDialog()
        commentDialog.findViewById<EditText>(R.id.name).setText("Ann")
        commentDialog.findViewById<View>(R.id.okButtonFab).performClick()
        assertNotNull(commentDialog.findViewById<TextInputLayout>(R.id.commentInputLayout).error)
        assertTrue(commentDialog.isShowing)
        commentDialog.findViewById<EditText>(R.id.comment).setText("Me too, every day.")
        commentDialog.findViewById<View>(R.id.okButtonFab).performClick()
        assertFalse(commentDialog.isShowing)
        waitFor("the comment on the server") { view(2).get("comments_count").asInt == 3 }
        assertEquals("Me too, every day.", shownComments(act).first())
        assertEquals(3, view(2).get("comments_count").asInt)

        // Join asks for an email first; a wrong one is refused.
        detailsHeader(act).findViewById<View>(R.id.join).performClick()
        ShadowLooper.idleMainLooper()
        val prompt = ShadowDialog.getLatestDialog()
        prompt.findViewById<EditText>(R.id.replyView).setText("not an email")
        prompt.findViewById<View>(R.id.okButton).performClick()
        assertNotNull(prompt.findViewById<TextInputLayout>(pro.theboard.hyvinka.R.id.emailInputLayout).error)
        assertFalse(view(2).get("is_joined").asBoolean)
        prompt.findViewById<EditText>(R.id.replyView).setText("ann.k@example.com")
        prompt.findViewById<View>(R.id.okButton).performClick()
        assertEquals("ann.k@example.com", Account.getCurrentAcount().feedbackEmail)
        waitFor("the join") { detailsHeader(act).findViewById<TextView>(R.id.joinCounter).text.toString() == "8" }
        assertTrue(view(2).get("is_joined").asBoolean)
        assertEquals("8", detailsHeader(act).findViewById<TextView>(R.id.joinCounter).text.toString())

        // Unjoin goes without the prompt.
        detailsHeader(act).findViewById<View>(R.id.join).performClick()
        waitFor("the unjoin") { detailsHeader(act).findViewById<TextView>(R.id.joinCounter).text.toString() == "7" }
        assertFalse(view(2).get("is_joined").asBoolean)
        assertEquals("7", detailsHeader(act).findViewById<TextView>(R.id.joinCounter).text.toString())
    }

    @Test
    fun createdFeedbackWithPhotoAndPickedLocationShowsInTheFeed() {
        val main = openFeedbackTab("ann@example.com")
        val act = main.get()

        act.findViewById<View>(R.id.fab).performClick()
        waitFor("the form") { topFragment(act) is FeedbackCreationFragment }
        val form = topFragment(act) as FeedbackCreationFragment
        fillForm(act, form, category = 2, description = "Fallen tree on the path", pick = LatLng(60.6290, 24.8580))
        addPhoto(main, form)
        assertEquals(1, uploadCount())

        act.findViewById<View>(R.id.submit).performClick()
        waitFor("the form to close") { topFragment(act) !is FeedbackCreationFragment }
        val created = lastFeedbackOnServer()
        assertEquals("Fallen tree on the path", created.get("description").asString)
        assertEquals(2, created.getAsJsonArray("category")[0].asInt)
        assertEquals(60.6290, created.getAsJsonObject("location").get("lat").asDouble, 1e-6)
        assertEquals("Polkutie 4, Hyvinkää", created.getAsJsonObject("location").get("address").asString)
        assertTrue(created.getAsJsonArray("images")[0].asJsonObject.get("link").asString.endsWith("/uploads/1"))

        // The feed shows the new feedback first.
        waitFor("the new feedback in the feed") { titles(act)[0] == "Fallen tree on the path" }
    }

    @Test
    fun feedbackIsCreatedFromTheMapsButtonAndFromTheHomeHub() {
        val main = openApp("ann@example.com")
        val act = main.get()

        // From the home hub: the form opens over the home tab, and sending it opens the feed.
        val home = act.findViewById<RecyclerView>(R.id.recycleView)
        scrollToView(home, R.id.btnSubmitFeedback).performClick()
        waitFor("the form") { topFragment(act) is FeedbackCreationFragment }
        var form = topFragment(act) as FeedbackCreationFragment
        fillForm(act, form, category = 1, description = "Ice on the stairs", pick = LatLng(60.6301, 24.8611))
        act.findViewById<View>(R.id.submit).performClick()
        waitFor("the feed with it") { titles(act).contains("Ice on the stairs") }
        assertEquals("Ice on the stairs", lastFeedbackOnServer().get("description").asString)

        // From the map's button.
        clickTab(act, 1)
        waitFor("the map") { mapFragment(act).isResumed }
        act.findViewById<View>(R.id.locationFab).performClick()
        waitFor("the form") { topFragment(act) is FeedbackCreationFragment }
        form = topFragment(act) as FeedbackCreationFragment
        fillForm(act, form, category = 3, description = "Timetable missing", pick = LatLng(60.6275, 24.8695))
        act.findViewById<View>(R.id.submit).performClick()
        waitFor("its marker") { mapView(act).markers.any { it.position == LatLng(60.6275, 24.8695) } }
        assertEquals("Timetable missing", lastFeedbackOnServer().get("description").asString)
    }

    @Test
    fun sharedFeedbackLinkOpensItsDetailsAtStartAndWhileTheTabIsOpen() {
        // The link's id as the launch screen hands it on.
        val main = openApp("ann@example.com", Bundle().apply { putInt("pro.theboard.hyvinka_feedback_shared_id", 2) })
        val act = main.get()
        waitFor("the details") { topFragment(act) is FeedbackDetailsFragment && detailsHeader(act).isShown }
        assertEquals("Bus stop without a shelter", detailsText(act, android.support.v4.R.id.title))
        assertEquals("Agreed, I wait there every morning.", shownComments(act).last())

        act.onBackPressed()
        waitFor("the feed") { topFragment(act) !is FeedbackDetailsFragment && titles(act).isNotEmpty() }
        main.newIntent(Intent(act, MainActivity::class.java)
                .putExtra("pro.theboard.hyvinka_feedback_shared_id", 3))
        waitFor("the details") { topFragment(act) is FeedbackDetailsFragment && detailsHeader(act).isShown }
        assertEquals("Pothole on Hämeenkatu", detailsText(act, android.support.v4.R.id.title))
    }

    // ---------------------------------------------------------------- rules

    @Test
    fun aNewCommentRaisesTheCountOfItsFeedbackOnly() {
        val main = openFeedbackTab("ann@example.com")
        val act = main.get()
        assertEquals(mapOf(3 to 0, 2 to 2, 1 to 0), commentCounts(act))

        openRow(act, "Bus stop without a shelter")
        act.findViewById<View>(R.id.addCommentFab).performClick()
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.name).setText("Ann")
        dialog.findViewById<EditText>(R.id.comment).setText("Still no shelter.")
        dialog.findViewById<View>(R.id.okButtonFab).performClick()
        waitFor("the comment delivered") { toastText() == "Your comment was sent" }
        act.onBackPressed()
        waitFor("the feed") { topFragment(act) !is FeedbackDetailsFragment }

        assertEquals(mapOf(3 to 0, 2 to 3, 1 to 0), commentCounts(act))
        assertEquals(3, FeedRealmDAO().getSingleFeedback(2).commentsCount)
        assertEquals(3, view(2).get("comments_count").asInt)
    }

    @Test
    fun joinedStateIsKeptInTheStoredFeed() {
        val main = openFeedbackTab("ann@example.com")
        val act = main.get()

        // Joining from the row asks for the email, then the row shows the user joined.
        val row = rowOf(act, "Pothole on Hämeenkatu")
        row.findViewById<View>(R.id.join).performClick()
        ShadowLooper.idleMainLooper()
        val prompt = ShadowDialog.getLatestDialog()
        prompt.findViewById<EditText>(R.id.replyView).setText("ann.k@example.com")
        prompt.findViewById<View>(R.id.okButton).performClick()
        waitFor("the join") { feedbackIn(act, 3).isJoined }
        assertTrue(view(3).get("is_joined").asBoolean)
        assertTrue(feedbackIn(act, 3).isJoined)
        assertEquals(2, feedbackIn(act, 3).joinCount)

        // The stored feed keeps it: a new main screen shows it before the server answers.
        main.pause().stop().destroy()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup()
        synchronized(standIn.server) {
            clickTab(again.get(), R.id.action_fourth_tab)
            waitFor("the stored feed", 3000) { titles(again.get()).size == 3 }
            assertTrue(feedbackIn(again.get(), 3).isJoined)
            assertEquals(2, feedbackIn(again.get(), 3).joinCount)
            assertShows(again.get(), "2 people joined")
        }
    }

    @Test
    fun theFormRefusesAMissingCategoryLocationOrDescription() {
        val main = openFeedbackTab("ann@example.com")
        val act = main.get()
        act.findViewById<View>(R.id.fab).performClick()
        waitFor("the form") { topFragment(act) is FeedbackCreationFragment }
        val form = topFragment(act) as FeedbackCreationFragment
        val before = feedbackCountOnServer()

        act.findViewById<View>(R.id.submit).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("Please choose a category", toastText())

        act.findViewById<Spinner>(R.id.categorySpinner).setSelection(1)
        ShadowLooper.idleMainLooper()
        act.findViewById<View>(R.id.submit).performClick()
        ShadowLooper.idleMainLooper()
        assertNotNull(act.findViewById<TextInputLayout>(R.id.locationInputLay).error)

        pickLocation(act, LatLng(60.6290, 24.8580))
        act.findViewById<View>(R.id.submit).performClick()
        settle(500)
        assertNull(act.findViewById<TextInputLayout>(R.id.locationInputLay).error)
        assertNotNull(act.findViewById<TextInputLayout>(R.id.descriptionInputLay).error)

        assertTrue(topFragment(act) === form)
        assertEquals(before, feedbackCountOnServer())
    }

    // ---------------------------------------------------------------- the app

    /** A signed-up account with the config from the server, then the main screen. */
    @org.junit.Before
    fun startTheProcess() {
        // As Android does at the process start, the manifest's content providers are created
        // (Picasso's keeps the context its images load with); the app's store starts empty.
        RuntimeEnvironment.getApplication().contentResolver
                .acquireContentProviderClient("com.lapioworks.cards.com.squareup.picasso")
        Realm.getDefaultInstance().deleteAll()
    }

    /** Lets the app run (as settle does) until the condition holds; fails after about [millis]. */
    private fun waitFor(what: String, millis: Long = 8000, state: () -> Any? = { null }, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!runCatching(condition).getOrDefault(false)) {
            assertTrue("gave up waiting for $what (${runCatching(state).getOrNull()})", System.currentTimeMillis() < end)
            settle(100)
        }
    }

    private fun openApp(email: String, extras: Bundle? = null): ActivityController<MainActivity> {
        token = signUp(email).tokenHash!!
        Account.getUserProfile().setUserStatusInSystem(Account.UserLogStatus.LOG_IN)
        val config = ApplicationConfigRepositoryImpl(ApplicationConfigDataSourceImpl(ApplicationConfigApiService(connectivity())))
        awaitCall { config.fetchApplicationConfig(Bundle()) }.settled()
        waitFor("the stored config") {
            Account.getAccountSettings().isFeedbackPermitted && !Account.getAccountSettings().isOpen311Permitted()
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        extras?.let { intent.putExtras(it) }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun openFeedbackTab(email: String): ActivityController<MainActivity> {
        val main = openApp(email)
        clickTab(main.get(), R.id.action_fourth_tab)
        waitFor("the feed") { titles(main.get()).size >= 3 }
        return main
    }

    /** A bottom bar item by its id, or the feed's list (0) / map (1) tab. */
    private fun clickTab(act: Activity, id: Int) {
        if (id == 0 || id == 1) {
            val tabs = act.findViewById<android.support.design.widget.TabLayout>(pro.theboard.hyvinka.R.id.tabs)
            tabs.getTabAt(id)!!.select()
        } else {
            act.findViewById<View>(id).performClick()
        }
    }

    private fun adapter(act: Activity) = act.findViewById<RecyclerView>(R.id.incidentList).adapter as FeedbackAdapter

    private fun titles(act: Activity): List<String> = adapter(act).let { a -> (0 until a.count).map { a.getItem(it).title } }

    private fun feedbackIn(act: Activity, id: Int): Feedback = adapter(act).let { a -> (0 until a.count).map { a.getItem(it) }.single { it.id == id } }

    private fun commentCounts(act: Activity): Map<Int, Int> =
            adapter(act).let { a -> (0 until a.count).map { a.getItem(it) }.associate { it.id to it.commentsCount } }

    private fun rowOf(act: Activity, title: String): View {
        val list = act.findViewById<RecyclerView>(R.id.incidentList)
        val position = titles(act).indexOf(title)
        list.scrollToPosition(position)
        ShadowLooper.idleMainLooper()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun openRow(act: Activity, title: String) {
        rowOf(act, title).findViewById<View>(R.id.detailsLabel).performClick()
        waitFor("the details of $title") { topFragment(act) is FeedbackDetailsFragment && detailsHeader(act).isShown }
    }

    private fun topFragment(act: MainActivity): Fragment? = act.supportFragmentManager.findFragmentById(R.id.fr_container)

    private fun topFragment(act: Activity): Fragment? = topFragment(act as MainActivity)

    private fun fragments(act: Activity): String =
            (act as MainActivity).supportFragmentManager.fragments.map { "${it.javaClass.simpleName}(${it.isVisible})" }.toString()

    private fun mapView(act: Activity) = mapFragment(act).view!!.findViewById<MapView>(pro.theboard.hyvinka.R.id.mapview)

    private fun mapFragment(act: Activity) =
            (act as MainActivity).supportFragmentManager.findFragmentByTag("feedback_map_frament") as FeedbackMapFragment

    private fun descriptionTitles(act: Activity): List<String> {
        val list = act.findViewById<RecyclerView>(R.id.descriptionRecycleView)
        assertEquals(View.VISIBLE, list.visibility)
        return (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(android.support.v4.R.id.title).text.toString()
        }
    }

    private fun openFilter(act: Activity): AlertDialog {
        waitFor("the filter item") { shadowOf(act).optionsMenu.findItem(R.id.filter_item).isVisible }
        shadowOf(act).clickMenuItem(R.id.filter_item)
        waitFor("the filter dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun clickFilterRow(dialog: AlertDialog, position: Int) {
        val list = dialog.listView
        list.performItemClick(list.getChildAt(position), position, position.toLong())
    }

    private fun filterChecks(dialog: AlertDialog): List<Boolean> {
        val list = dialog.listView
        return (0 until list.adapter.count).map {
            list.adapter.getView(it, null, list).findViewById<android.widget.CompoundButton>(R.id.checkbox).isChecked
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun refreshListener(layout: SwipeRefreshLayout): SwipeRefreshLayout.OnRefreshListener {
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        field.isAccessible = true
        return field.get(layout) as SwipeRefreshLayout.OnRefreshListener
    }

    /** A messaging app that takes shared text, as a phone has. */
    private fun registerShareApp() {
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.example.messages"
                name = "com.example.messages.Share"
                applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "com.example.messages" }
            }
            nonLocalizedLabel = "Messages"
            icon = android.R.drawable.ic_menu_share
        }
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
                .addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), info)
    }

    /** Category (its position in the spinner's list), description and a location picked on the map. */
    private fun fillForm(act: Activity, form: FeedbackCreationFragment, category: Int, description: String, pick: LatLng) {
        act.findViewById<Spinner>(R.id.categorySpinner).setSelection(category)
        act.findViewById<EditText>(R.id.description).setText(description)
        pickLocation(act, pick)
        assertTrue(topFragment(act) === form)
    }

    /** The map opened from the form: a tap places the pin at the geocoded address, done takes it back. */
    private fun pickLocation(act: Activity, at: LatLng) {
        act.findViewById<View>(R.id.locationField).performClick()
        waitFor("the location map") { topFragment(act) is LocationFeedbackMapFragment && topFragment(act)!!.isResumed }
        val address = Address(java.util.Locale.getDefault()).apply { setAddressLine(0, "Polkutie 4, Hyvinkää") }
        GeocoderWithPlaces.places[at] = address
        topFragment(act)!!.view!!.findViewById<MapView>(pro.theboard.hyvinka.R.id.mapview).performMapClick(at)
        waitFor("the address of the pin") { actionItem(act, R.id.done_item).isShown }
        actionItem(act, R.id.done_item).performClick()
        waitFor("the form") { topFragment(act) is FeedbackCreationFragment && act.findViewById<TextView>(R.id.locationField).text.isNotEmpty() }
    }

    /** The item of the action bar (or action mode) with this menu id. */
    private fun actionItem(act: Activity, id: Int): View {
        fun find(v: View): View? {
            if (v is android.support.v7.view.menu.ActionMenuItemView && v.itemData?.itemId == id && v.isShown) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
            return null
        }
        return find(act.window.decorView) ?: throw AssertionError("no action item ${act.resources.getResourceEntryName(id)}")
    }

    /** A photo picked from the gallery: the app asks for it with code 3 and gets a file back. */
    private fun addPhoto(main: ActivityController<MainActivity>, form: FeedbackCreationFragment) {
        val act = main.get()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA)
        val photos = form.requireView().findViewById<RecyclerView>(pro.theboard.hyvinka.R.id.photoList)
        photos.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.emptyViewContainer).performClick()
        ShadowLooper.idleMainLooper()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.imagebutton_Gallery_DialogSelectPhotoSource).performClick()
        ShadowLooper.idleMainLooper()
        val request = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val photo = File(act.cacheDir, "tree.jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        shadowOf(act).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitFor("the upload") { uploadCount() == 1 }
    }

    private fun scrollToView(list: RecyclerView, id: Int): View {
        waitFor("the home hub") { list.adapter!!.itemCount > 1 }
        for (position in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(position)
            ShadowLooper.idleMainLooper()
            list.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<View>(id)?.let { return it }
        }
        throw AssertionError("no view ${list.resources.getResourceEntryName(id)} in the list")
    }

    private fun screenTexts(act: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView && v.isShown && v.text.isNotEmpty()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(act.window.decorView)
        return out
    }

    /** The header (title, description, join) of the open details screen, scrolled to. */
    private fun detailsHeader(act: Activity): View {
        val list = topFragment(act)!!.view!!.findViewById<RecyclerView>(R.id.commentsRecyclerView)
        list.scrollToPosition(0)
        ShadowLooper.idleMainLooper()
        return list.findViewHolderForAdapterPosition(0)!!.itemView
    }

    private fun detailsText(act: Activity, id: Int) = detailsHeader(act).findViewById<TextView>(id).text.toString()

    /** The comments of the open details screen, scrolled through. */
    private fun shownComments(act: Activity): List<String> {
        val list = topFragment(act)!!.view!!.findViewById<RecyclerView>(R.id.commentsRecyclerView)
        val out = mutableListOf<String>()
        for (position in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(position)
            ShadowLooper.idleMainLooper()
            list.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<TextView>(R.id.comment)
                    ?.let { out.add(it.text.toString()) }
        }
        return out
    }

    private fun assertShows(act: Activity, text: String) {
        val texts = screenTexts(act)
        assertTrue("\"$text\" not in $texts (${(act as MainActivity).supportFragmentManager.fragments.map { it.javaClass.simpleName }})",
                texts.contains(text))
    }

    private fun toastText(): String? =
            ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.message)?.text?.toString()

    private fun storedFeedback(id: Int, title: String) = Feedback().apply {
        this.id = id
        this.title = title
        setCategories(intArrayOf(1))
        addLocation(Location().apply { lat = 60.60; lon = 24.80; address = "Asemankatu 1, Hyvinkää" })
        createdAt = 1_700_000_000
        updatedAt = 1_700_000_000
        setImages(emptyList())
    }

    // ---------------------------------------------------------------- the server's state

    private fun call(method: String, path: String, authToken: String = token, body: String? = null): String {
        val connection = URL(standIn.server.url + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "CUSTOMER $authToken")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    private fun view(id: Int): JsonObject = JsonParser.parseString(call("GET", "feedback/view?id=$id")).asJsonObject

    private fun createOnServer(authToken: String, title: String, category: Int, lat: Double, lon: Double,
                               images: List<JsonObject> = emptyList()): Int {
        val body = JsonObject().apply {
            addProperty("title", title)
            addProperty("description", "$title.")
            add("category", com.google.gson.JsonArray().apply { add(category) })
            add("location", JsonObject().apply { addProperty("lat", lat); addProperty("lon", lon) })
            add("images", com.google.gson.JsonArray().apply { images.forEach { add(it) } })
        }
        return JsonParser.parseString(call("POST", "feedback/create", authToken, body.toString())).asJsonObject.get("id").asInt
    }

    private fun upload(authToken: String): JsonObject {
        val boundary = "----board"
        val connection = URL(standIn.server.url + "image/upload").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "CUSTOMER $authToken")
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        connection.outputStream.use {
            it.write(("--$boundary\r\nContent-Disposition: form-data; name=\"image\"; filename=\"a.jpg\"\r\n" +
                    "Content-Type: image/jpeg\r\n\r\n").toByteArray())
            it.write(ByteArray(512) { b -> b.toByte() })
            it.write("\r\n--$boundary--\r\n".toByteArray())
        }
        return JsonParser.parseString(connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }).asJsonObject
    }

    private fun feedbackPage(): JsonObject = JsonParser.parseString(call("GET", "feedback/list-pagination?limit=100&offset=0")).asJsonObject

    private fun feedbackCountOnServer(): Int = feedbackPage().get("total_count").asInt

    private fun lastFeedbackOnServer(): JsonObject = feedbackPage().getAsJsonArray("content")[0].asJsonObject

    private fun uploadCount(): Int {
        var count = 0
        while (true) {
            val connection = URL(standIn.server.url + "uploads/${count + 1}").openConnection() as HttpURLConnection
            if (connection.responseCode != 200) return count
            count++
        }
    }
}
