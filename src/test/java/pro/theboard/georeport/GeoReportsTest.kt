/*
 * Drives the Open311 reports slot of the main screen end to end under Robolectric. Each test opens
 * the app as a user without an account, works the list, map, details, favourites, form and contact
 * screens by tapping views, and checks the UI, the server's reports and the Realm store. Other
 * residents' reports go straight to the server over OkHttp and are read back the same way. The
 * tests start from the two reports the server seeds: #100001 (Street lighting) and #100002 (Street
 * damage). After every tap the helpers pump the main looper with settle or until, so that
 * asynchronous loads and rebinds finish before anything is asserted.
 */
package pro.theboard.georeport

import android.Manifest
import android.app.Activity
import android.content.*
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.*
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.*
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.gson.*
import com.lapioworks.cards.R
import io.realm.Realm
import okhttp3.*
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import pro.theboard.authorization.*
import pro.theboard.common.MainActivity
import pro.theboard.common.fragments.feedback.georeport.details.GeoReportDescriptionFragment
import pro.theboard.common.fragments.feedback.georeport.feed.*
import pro.theboard.common.preview.ImageViewActivity
import pro.theboard.common.setupflow.ConfigureAuthorizationActivity
import pro.theboard.common.setupflow.ProfileSetupFragment
import pro.theboard.network.*
import pro.theboard.network.data.api.ApplicationConfigApiService
import pro.theboard.network.data.models.feedback.geo_reports.ServiceList
import pro.theboard.network.data.repositories.ApplicationConfigRepositoryImpl
import pro.theboard.network.data.store.ApplicationConfigDataSourceImpl
import pro.theboard.network.domain.executors.DefaultSubscriber
import pro.theboard.network.domain.interactors.InteractorUseCaseFabric
import pro.theboard.network.domain.interactors.UseCase
import pro.theboard.storage.Account
import pro.theboard.utils.ApplicationUtil
import java.io.File
import java.util.Random

/** The Open311 reports tab (the feedback slot of the main screen) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class GeoReportsTest {

    /**
     * JUnit creates a new test instance for each test, so each test gets its own server rule. The
     * annotation goes on the getter because JUnit cannot read a Kotlin property's private backing
     * field.
     */
    @get:Rule
    val server = StandInServer()

    /** A fresh install: nothing stored on the device (the store stand-in lives as long as the process). */
    @Before
    fun emptyStore() {
        // This clears the favourites, own reports and stored config left by an earlier test in the
        // same process, so every flag starts false.
        Realm.getDefaultInstance().deleteAll()
    }

    /**
     * This test covers the list, the map, a refresh and then an offline refresh.
     */
    @Test
    fun listAndMapShowTheServersReportsOnlineAndTheStoredOnesOffline() {
        val activity = openReportsTab()
        // The list is newest first: #100002 (Street damage) comes before #100001 (Street
        // lighting).
        assertEquals(listOf("Street damage", "Street lighting"), rows(activity.reportList()).map { it.title })

        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        tabs.getTabAt(1)!!.select()
        // Tab 1 holds the map, whose fragment is found by its TAG and has no view until the tab
        // has been selected and laid out.
        until("the map tab") { activity.supportFragmentManager.findFragmentByTag(MapGeoReportsFragment.TAG)?.view != null }
        val mapFragment = activity.supportFragmentManager.findFragmentByTag(MapGeoReportsFragment.TAG)!!
        val map = mapFragment.view!!.findViewById<MapView>(pro.theboard.hyvinka.R.id.mapview)
        // The markers are added only after the reports load, one for each seeded report.
        until("the markers") { map.markers.size == 2 }
        // The positions are compared as a set because the order of the markers is not checked.
        assertEquals(setOf(LatLng(60.6333, 24.86), LatLng(60.6301, 24.8588)), map.markers.map { it.position }.toSet())
        map.performMarkerClick(map.markers.first { it.position == LatLng(60.6301, 24.8588) })
        settle(300)
        val bar = mapFragment.view!!.findViewById<RecyclerView>(R.id.descriptionRecycleView)
        assertEquals(View.VISIBLE, bar.visibility)
        // After a marker click the bar under the map holds only the clicked report.
        assertEquals(1, bar.adapter!!.itemCount)

        tabs.getTabAt(0)!!.select()
        settle(500)
        // Another resident reports; pulling the list down fetches it.
        postReport("103", "Overflowing bin at the market square.")
        // The list sits directly inside its SwipeRefreshLayout, so its parent is the layout to
        // pull.
        pullToRefresh(activity.reportList().parent as SwipeRefreshLayout)
        until("the new report listed") { rows(activity.reportList()).size == 3 }
        // The new report (#100003, service 103) is on top because the list is newest first.
        assertEquals(listOf("Litter and graffiti", "Street damage", "Street lighting"), rows(activity.reportList()).map { it.title })

        // Offline the list comes from the reports stored on the device: the one reported meanwhile is not there.
        postReport("101", "Pothole on Hämeenkatu.")
        // Resetting the count makes the wait below end only on the offline notice.
        ShadowToast.reset()
        goOffline()
        until("the offline notice") { ShadowToast.shownToastCount() > 0 }
        pullToRefresh(activity.reportList().parent as SwipeRefreshLayout)
        settle(1000)
        // The server now holds four reports, but offline the list still shows three, so it came
        // from the store and not from the server.
        assertEquals(listOf("Litter and graffiti", "Street damage", "Street lighting"), rows(activity.reportList()).map { it.title })
        assertEquals(4, serverReports().size())
    }

    @Test
    fun reportDetailsShowStatusNotesAndImagesAndTheStarKeepsAFavourite() {
        // These are 20,000 random bytes under a .jpg name; the server only has to keep the file
        // and return its media_url.
        val photo = photoFile("bench.jpg", 20_000)
        postReport("101", "Broken bench in the park.", photo)
        // Index 0 is the report just posted, because serverReports is newest first.
        val mediaUrl = serverReports()[0].asJsonObject["media_url"].asString
        val activity = openReportsTab()

        openDetails(activity, "Street lighting")
        // The bar title carries the report's id.
        assertEquals("Report #100001", activity.barTitle())
        val header = activity.detailsList().getChildAt(0)
        assertEquals(View.VISIBLE, header.findViewById<View>(R.id.mapContainer).visibility)
        assertEquals("Closed", header.findViewById<TextView>(R.id.status).text.toString())
        assertEquals("Street lamp out at the school crossing.", header.findViewById<TextView>(pro.theboard.hyvinka.R.id.description).text.toString())
        val notes = activity.detailsList()
        // The last note's holder is null until the RecyclerView has scrolled to it and laid it
        // out.
        notes.scrollToPosition(notes.adapter!!.itemCount - 1)
        ShadowLooper.idleMainLooper()
        assertEquals("Lamp replaced.", notes.findViewHolderForAdapterPosition(notes.adapter!!.itemCount - 1)!!.itemView
                .findViewById<TextView>(pro.theboard.hyvinka.R.id.description).text.toString())

        // The star menu item toggles the favourite flag of the open report.
        activity.menu(R.id.star_rate)
        back(activity)
        // The list rebinds after going back, so the test waits until a starred row appears.
        until("the star in the list") { rows(activity.reportList()).any { it.starred } }
        assertEquals(listOf(true), rows(activity.reportList()).filter { it.title == "Street lighting" }.map { it.starred })
        // The favourite is kept in Realm under the report's id.
        assertEquals(listOf("100001"), favouritesStored())

        openDetails(activity, "Street lighting")
        // A second tap on the star clears the flag.
        activity.menu(R.id.star_rate)
        back(activity)
        until("no star in the list") { rows(activity.reportList()).none { it.starred } }
        assertEquals(emptyList<String>(), favouritesStored())

        // Two rows are now titled Street damage (seeded #100002 and the one just posted with
        // service 101), so the description picks the right one.
        openDetails(activity, "Street damage", "Broken bench in the park.")
        val pager = activity.detailsList().getChildAt(0).findViewById<ViewPager>(pro.theboard.hyvinka.R.id.photoList)
        // The pager holds one page per photo of the report.
        assertEquals(1, pager.adapter!!.count)
        pager.getChildAt(0).performClick()
        val preview = shadowOf(activity).nextStartedActivity
        assertEquals(ImageViewActivity::class.java.name, preview.component!!.className)
        // The preview receives the server's media_url as given.
        assertEquals(mediaUrl, preview.getStringExtra(ImageViewActivity.IMAGE_LINK))
    }

    @Test
    fun favouritesListRemovesOneAndClearsAll() {
        val activity = openReportsTab()
        // Two reports starred before (the star itself is in the details test).
        for (id in listOf("100001", "100002")) run<Any>(UseCase.GEO_REPORTS_FAVOURITE, bundle("service_list_id" to id, "pro.theboard.hyvinka_favourite" to true))
        activity.menu(R.id.favourite_item)
        // The connectivity broadcast is sent again so that the newly shown fragment gets it too.
        reportConnectivity()
        val favourites = activity.fragmentView(FavouriteGeoReportsFragment::class.java).findViewById<RecyclerView>(R.id.reportList)
        until("the saved reports") { favourites.adapter!!.itemCount == 2 }
        assertEquals("Saved reports", activity.barTitle())
        // Newest first: #100002 is above #100001.
        assertEquals(listOf("Street damage", "Street lighting"), rows(favourites).map { it.title })

        favourites.scrollToPosition(0)
        ShadowLooper.idleMainLooper()
        // Tapping the star on row 0 (#100002) asks for a confirmation before anything is removed.
        tap(favourites.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.starRate), 200)
        confirm()
        until("one saved report") { favourites.adapter!!.itemCount == 1 }
        assertEquals(listOf("Street lighting"), rows(favourites).map { it.title })
        // Only #100001 remains starred, both in the list and in the store.
        assertEquals(listOf("100001"), favouritesStored())

        activity.menu(R.id.remove_item, 200)
        confirm()
        // No wait is needed here, because confirm already settled for 500 ms.
        assertEquals(0, favourites.adapter!!.itemCount)
        assertEquals(emptyList<String>(), favouritesStored())
        back(activity)
        assertEquals("Reports", activity.barTitle())
    }

    @Test
    fun newReportPlacedOnTheMapIsPostedStoredAsOwnAndListed() {
        val activity = openReportsTab()
        val form = openForm(activity, "Street lighting")

        // The location image opens a map picker, which becomes the last fragment.
        tap(form.findViewById<View>(R.id.locationImage), 500)
        val map = activity.supportFragmentManager.fragments.last().view!!.findViewById<MapView>(pro.theboard.hyvinka.R.id.mapview)
        map.performMapClick(LatLng(60.6337, 24.8592))
        // The done item appears only once the pin's address is known.
        until("the address of the pin") { activity.findViewById<View>(R.id.done_item) != null }
        tap(activity.findViewById<View>(R.id.done_item), 500)
        assertEquals("Asemankatu 1, 05800 Hyvinkää, Finland", form.findViewById<TextView>(R.id.place).text.toString())

        enterContact(activity, form, "Olli", "Virtanen", "olli@example.fi")
        // The contact row shows first name, last name and e-mail, joined by ", ".
        assertEquals("Olli, Virtanen, olli@example.fi", form.findViewById<TextView>(R.id.userInfo).text.toString())
        val photo = photoFile("lamp.jpg", 30_000)
        addPhoto(activity, form, photo)
        form.findViewById<EditText>(pro.theboard.hyvinka.R.id.description).setText("The lamp by the station is out.")
        form.findViewById<View>(R.id.submit).performClick()
        until("the report on the server") { serverReports().size() == 3 }
        // After sending, the app returns to the list, which now holds three reports.
        until("the report listed") { activity.barTitle() == "Reports" && rows(activity.reportList()).size == 3 }

        val posted = serverReports()[0].asJsonObject
        // Street lighting is service code 102.
        assertEquals("102", posted["service_code"].asString)
        assertEquals("The lamp by the station is out.", posted["description"].asString)
        assertEquals("Asemankatu 1, 05800 Hyvinkää, Finland", posted["address"].asString)
        assertEquals(60.6337, posted["lat"].asDouble, 1e-9)
        assertEquals(24.8592, posted["long"].asDouble, 1e-9)
        // One attached photo gives one media URL.
        assertEquals(1, posted["metadata"].asJsonObject["media_urls"].asJsonArray.size())
        // This id is checked later against the reports stored as own.
        val id = posted["service_request_id"].asString

        // Both the form and the service picker are left.
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        // The new report is row 0 (newest first) and is not starred.
        assertEquals(Row("Street lighting", "The lamp by the station is out.", false), rows(activity.reportList())[0])

        // The saved item opens My reports, the reports the user created.
        activity.menu(R.id.saved_item)
        reportConnectivity()
        assertEquals("My reports", activity.barTitle())
        val own = activity.fragmentView(OwnerGeoReportsFragment::class.java).findViewById<RecyclerView>(R.id.reportList)
        until("my reports") { own.adapter!!.itemCount == 1 }
        assertEquals(listOf("The lamp by the station is out."), rows(own).map { it.description })
        // The id of the report sent from the form is stored as own.
        assertTrue(ownStored().contains(id))
    }

    @Test
    fun theFormShowsWhatIsMissingAndKeepsPhotosWithinTheSizeLimits() {
        // One service configured: the FAB opens its form at once, and a sent report leaves it for the list.
        val services = server.accounts().field<JsonObject>("seed")
                .getAsJsonObject("config").getAsJsonObject("open311_setup").getAsJsonArray("services_allowed_to_submit")
        // Removing index 1 until one service remains leaves only Street damage, so the FAB opens
        // its form without the picker.
        while (services.size() > 1) services.remove(1)
        val activity = openReportsTab()
        tap(activity.fragmentView(ListGeoFeedbacksFragment::class.java).findViewById<View>(R.id.fab))
        assertEquals("Street damage", activity.barTitle())
        val form = activity.supportFragmentManager.fragments.last().view!!
        val submit = form.findViewById<View>(R.id.submit)
        tap(submit, 200)
        // The fields are listed as location, contact, description. Only one error shows at a time:
        // with all three missing, only the location is flagged.
        assertEquals(listOf("Please choose a location", null, null), errors(form))

        // The place by search: the picked suggestion's coordinates come with it.
        val place = form.findViewById<AutoCompleteTextView>(R.id.place)
        // Focus and typed text start the suggestion lookup.
        place.requestFocus()
        place.setText("rautatieasema")
        until("suggestions") { place.adapter.count > 0 }
        place.onItemClickListener.onItemClick(null, null, 0, 0)
        settle(300)
        // The picked suggestion's full label fills the field, and its coordinates satisfy the
        // location rule.
        assertEquals("Hyvinkään rautatieasema, Asemankatu 1, 05800 Hyvinkää, Finland", place.text.toString())
        tap(submit, 200)
        assertEquals(listOf(null, "Please add your contact information", null), errors(form))

        // Contact details need both names and a well-formed e-mail, if one is given.
        tap(form.findViewById<View>(R.id.userInfo))
        // An empty last name is flagged first. The same contact view is read again on the next
        // call, because the screen stays open while its input is invalid.
        assertNotNull(fillContact(activity, "Olli", "", "olli-at-example").findViewById<TextInputLayout>(R.id.lastNameInputLayout).error)
        assertNotNull(fillContact(activity, "Olli", "Virtanen", "olli-at-example").findViewById<TextInputLayout>(R.id.emailInputLayout).error)
        // An empty e-mail is accepted, which leaves a trailing ", " in the contact row.
        fillContact(activity, "Olli", "Virtanen", "")
        assertEquals("Olli, Virtanen, ", form.findViewById<TextView>(R.id.userInfo).text.toString())
        tap(submit, 200)
        assertEquals(listOf(null, null, "Please describe the issue"), errors(form))
        form.findViewById<EditText>(pro.theboard.hyvinka.R.id.description).setText("Loose kerb stones.")

        // A photo over 2 MB is encoded again before it is added; with the third the add cell goes away.
        val big = pngFile("big.png", 1400)
        // 2,097,152 bytes is 2 MiB. The 1400 x 1400 random pixels need 5,880,000 bytes before PNG
        // encoding.
        assertTrue(big.length() > 2_097_152)
        addPhoto(activity, form, big)
        // The encoded copy's path replaces the original's and lands within 1..2,097,152 bytes.
        assertTrue(File(photoSources(form).single()).length() in 1..2_097_152)
        // Files of 1,900,000 bytes are under 2 MiB and are added as they are.
        addPhoto(activity, form, photoFile("a.jpg", 1_900_000))
        addPhoto(activity, form, photoFile("b.jpg", 1_900_000))
        val photos = form.findViewById<RecyclerView>(pro.theboard.hyvinka.R.id.photoList)
        assertEquals(3, photos.adapter!!.itemCount)
        // With three photos no add cell is visible, so three is the most a report takes.
        assertTrue((0 until photos.childCount).none { photos.getChildAt(it).findViewById<View>(R.id.emptyViewContainer).visibility == View.VISIBLE })

        // Together the photos must stay under 4 MB: nothing is sent until one is removed.
        ShadowToast.reset()
        // The two 1,900,000-byte files alone come to 3,800,000 bytes, and the test expects the
        // re-encoded PNG to push the total past the limit.
        submit.performClick()
        until("the notice") { ShadowToast.shownToastCount() > 0 }
        assertEquals("The images are too large", latestToast())
        // Nothing was posted: the server still holds its two seeded reports.
        assertEquals(2, serverReports().size())
        // Tapping the third photo opens a screen with a remove item.
        tap(photos.getChildAt(2).findViewById<View>(R.id.imageItem), 200)
        tap(activity.findViewById<View>(R.id.remove_item), 200)
        assertEquals(2, photoSources(form).size)
        submit.performClick()
        until("the report on the server") { serverReports().size() == 3 }
        // The report is sent with the two remaining photos.
        assertEquals(2, serverReports()[0].asJsonObject["metadata"].asJsonObject["media_urls"].asJsonArray.size())
        until("the report listed") { activity.barTitle() == "Reports" && rows(activity.reportList()).size == 3 }
        // Both the form and the list's back stack are gone.
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        assertEquals("Your report was sent", latestToast())
    }

    @Test
    fun favouriteAndOwnFlagsAreKeptAcrossRefreshes() {
        signUp("olli@example.fi")
        fetchConfig()
        // Each report is formatted as "id:favourite:own" and sorted by id, so the result doesn't
        // depend on the order the use case delivers.
        fun flags(online: Boolean) = run<List<ServiceList>>(UseCase.GET_GEO_REPORTS,
                bundle("pro.theboard.hyvinka_jurisdiction_id" to "hyvinkaa.example", "is_network_broken" to online))!!
                .sortedBy { it.id }.map { "${it.id}:${it.isFavourite}:${it.isOwnerCreated}" }

        assertEquals(listOf("100001:false:false", "100002:false:false"), flags(true))
        run<Any>(UseCase.GEO_REPORTS_FAVOURITE, bundle("service_list_id" to "100002", "pro.theboard.hyvinka_favourite" to true))
        // The third report posted gets id 100003.
        postReport("103", "Graffiti under the bridge.")
        // The report is marked as own through the use case, which needs the service name.
        run<Any>(UseCase.GEO_REPORTS_OWN, bundle("service_list_id" to "100003", "pro.theboard.hyvinka_stored" to true,
                "pro.theboard.hyvinka_service_name" to "Litter and graffiti"))
        val expected = listOf("100001:false:false", "100002:true:false", "100003:false:true")
        assertEquals(expected, flags(true))
        assertEquals(expected, flags(true))
        // Repeated loads, and a load with the other flag value, all merge the stored flags into
        // the reports.
        assertEquals(expected, flags(false))

        // Clearing the favourites leaves the own flag and the own store untouched.
        run<Any>(UseCase.GEO_REPORTS_CLEAR_FAVOURITE, Bundle.EMPTY)
        assertEquals(listOf("100001:false:false", "100002:false:false", "100003:false:true"), flags(true))
        assertEquals(listOf("100003"), ownStored())
    }

    // ---- the app as a resident uses it ----

    private fun fetchConfig() {
        // The config repository is wired up by hand, because no screen fetches it in this test.
        val config = ApplicationConfigRepositoryImpl(ApplicationConfigDataSourceImpl(ApplicationConfigApiService(connectivity())))
        awaitCall { config.fetchApplicationConfig(Bundle()) }.settled()
        // The fetched config is stored off the main thread.
        until("the stored config") { Account.getAccountSettings().getOpen311ReportSettings().getURL() == serverUrl() + "open311" }
        Thread.sleep(100)
    }

    /** A user without an account as the app takes one to the board (onboarding, continue without an account, setup skipped), then the feedback slot. */
    private fun openReportsTab(): MainActivity {
        resolvePicassoProvider()
        val auth = launchApp().get()
        auth.tapOnOnboarding(R.id.AnonimusSign)
        awaitDialog().click(DialogInterface.BUTTON_POSITIVE) // the privacy policy
        val setup = follow(auth.awaitStarted(), ConfigureAuthorizationActivity::class.java).get()
        setup.awaitFragment<ProfileSetupFragment>().requireView().findViewById<View>(R.id.skipBtn).performClick()
        val activity = follow(setup.awaitStarted(), MainActivity::class.java).get()
        // Skipping setup leaves the profile in the ANONIMUS state.
        assertEquals(Account.UserLogStatus.ANONIMUS, Account.getUserProfile().userStatusInSystem)
        settle(300)
        // The fourth bottom tab is the feedback slot that holds the reports list.
        activity.findViewById<View>(R.id.action_fourth_tab).performClick()
        // The test waits until the list has rows.
        until("the reports") { activity.reportList().adapter!!.itemCount > 0 }
        reportConnectivity()
        assertEquals("Reports", activity.barTitle())
        return activity
    }

    /** The platform's sticky connectivity broadcast, which Robolectric delivers before the screen's onCreate has ended. */
    private fun reportConnectivity() {
        // Receivers of CONNECTIVITY_ACTION read the active network from the ConnectivityManager,
        // which goOffline changes first.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        settle(600)
    }

    private fun goOffline() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network info the device reads as offline.
        shadowOf(manager).setActiveNetworkInfo(null)
        reportConnectivity()
    }

    private fun openDetails(activity: MainActivity, title: String, description: String? = null) {
        val list = activity.reportList()
        // If no row matches, the index is -1, the holder below is null and the !! fails the test.
        val position = rows(list).indexOfFirst { it.title == title && (description == null || it.description == description) }
        list.scrollToPosition(position)
        // A resident's taps are further apart than the list's two-second guard against double taps.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        tap(list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.container))
        // The details screen is pushed as the last fragment.
        assertTrue(activity.supportFragmentManager.fragments.last() is GeoReportDescriptionFragment)
    }

    /** The FAB, the service picker (the config has three services), then the form of the service. */
    private fun openForm(activity: MainActivity, service: String): View {
        tap(activity.fragmentView(ListGeoFeedbacksFragment::class.java).findViewById<View>(R.id.fab))
        assertEquals("New report", activity.barTitle())
        val services = activity.findViewById<RecyclerView>(R.id.serviceList)
        val names = (0 until services.childCount).map { services.getChildAt(it).findViewById<TextView>(R.id.serviceName) }
        // Three services are configured, in this order.
        assertEquals(listOf("Street damage", "Street lighting", "Litter and graffiti"), names.map { it.text.toString() })
        tap(names.first { it.text.toString() == service })
        assertEquals(service, activity.barTitle())
        return activity.supportFragmentManager.fragments.last().view!!
    }

    private fun enterContact(activity: MainActivity, form: View, first: String, last: String, email: String) {
        tap(form.findViewById<View>(R.id.userInfo))
        assertEquals("Contact information", activity.barTitle())
        fillContact(activity, first, last, email)
    }

    /** Fills the open contact screen and submits it; gives the screen's view. */
    private fun fillContact(activity: MainActivity, first: String, last: String, email: String): View {
        // The contact screen is the last fragment shown.
        val contact = activity.supportFragmentManager.fragments.last().view!!
        contact.findViewById<EditText>(R.id.firstName).setText(first)
        contact.findViewById<EditText>(R.id.lastName).setText(last)
        contact.findViewById<EditText>(R.id.email).setText(email)
        tap(contact.findViewById<View>(R.id.submit))
        return contact
    }

    /** The add cell, the gallery in the chooser, and the gallery's answer. */
    private fun addPhoto(activity: MainActivity, form: View, photo: File) {
        // The permission is granted first, so the gallery opens without asking for it.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val photos = form.findViewById<RecyclerView>(pro.theboard.hyvinka.R.id.photoList)
        // This taps the first visible add cell. After three photos there is none, and first()
        // throws.
        tap((0 until photos.childCount).map { photos.getChildAt(it).findViewById<View>(R.id.emptyViewContainer) }.first { it.visibility == View.VISIBLE }, 100)
        // The most recent dialog is the photo source chooser.
        tap(ShadowDialog.getLatestDialog().findViewById<View>(R.id.imagebutton_Gallery_DialogSelectPhotoSource), 100)
        val gallery = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.intent.action)
        // The photo count before the answer is what the loop below waits to see change.
        val before = photoSources(form).size
        // Resetting the count lets a rejection notice end the wait.
        ShadowToast.reset()
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // A large photo is encoded again off the main thread first.
        val end = System.currentTimeMillis() + 20_000
        // Polling stops when a photo is added, when a notice is shown or after 20 seconds.
        do settle(200) while (photoSources(form).size == before && ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < end)
    }

    /**
     * These are the file sources of the form's photos, in adapter order.
     */
    private fun photoSources(form: View): List<String> = (form.findViewById<RecyclerView>(pro.theboard.hyvinka.R.id.photoList).adapter
            as pro.theboard.common.fragments.adapter.FeedPhotoAdapter).collection.map { it.source }

    /**
     * The toast uses a custom view, whose message TextView holds the text.
     */
    private fun latestToast() = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.message).text.toString()

    @Suppress("UNCHECKED_CAST")

    private fun confirm() =
            tap((ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE), 500)

    private fun back(activity: MainActivity) = activity.onBackPressed().also { settle(500) }

    /**
     * Each entry is null when its field has no error.
     */
    private fun errors(form: View) = listOf(R.id.locationInputLay, R.id.userInfoInputLay, R.id.descriptionInputLay)
            .map { form.findViewById<TextInputLayout>(it).error?.toString() }

    private fun MainActivity.barTitle() = findViewById<TextView>(R.id.activityTitle).text.toString()
    /**
     * performIdentifierAction runs the menu item as a tap on it would.
     */
    private fun MainActivity.menu(item: Int, millis: Long = 300) =
            findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(item, 0).also { settle(millis) }
    private fun tap(view: View, millis: Long = 300) = view.performClick().also { settle(millis) }
    /**
     * The fragments are tagged with their canonical class name.
     */
    private fun MainActivity.fragmentView(type: Class<out Fragment>): View =
            supportFragmentManager.findFragmentByTag(type.canonicalName)!!.view!!
    private fun MainActivity.reportList(): RecyclerView =
            fragmentView(ListGeoFeedbacksFragment::class.java).findViewById(R.id.reportList)
    private fun MainActivity.detailsList(): RecyclerView =
            supportFragmentManager.fragments.last().view!!.findViewById(R.id.reportRecyclerView)

    private data class Row(val title: String, val description: String, val starred: Boolean)

    /** What each row of the list shows, scrolled to in turn. */
    private fun rows(list: RecyclerView): List<Row> = (0 until list.adapter!!.itemCount).map {
        // A row's holder exists only after the list has scrolled to it and the looper has run.
        list.scrollToPosition(it)
        ShadowLooper.idleMainLooper()
        val row = list.findViewHolderForAdapterPosition(it)!!.itemView
        Row(row.findViewById<TextView>(android.support.v4.R.id.title).text.toString(),
                row.findViewById<TextView>(pro.theboard.hyvinka.R.id.description).text.toString(),
                row.findViewById<View>(R.id.starRate).visibility == View.VISIBLE)
    }

    /**
     * The ids are sorted so that assertions don't depend on the store's order.
     */
    private fun favouritesStored() = pro.theboard.storage.db.dao.ReportRealmDAO().getGeoFavouriteReportsList().map { it.id }.sorted()
    private fun ownStored() = pro.theboard.storage.db.dao.ReportRealmDAO().getGeoStoredReportList().map { it.id }.sorted()

    /** Runs one of the app's report use cases and gives what it delivered. */
    private fun <T> run(useCase: Int, data: Bundle): T? {
        val delivered = mutableListOf<T>()
        var done = false
        var error: Throwable? = null
        // The subscriber only records what it receives. The wait below ends on completion or on an
        // error.
        InteractorUseCaseFabric.getGeoReportsUseCase().execute(useCase, data, object : DefaultSubscriber<T>() {
            override fun onNext(t: T) { delivered += t }
            override fun onCompleted() { done = true }
            override fun onError(e: Throwable) { error = e }
        })
        until("use case $useCase") { done || error != null }
        // An error from the use case fails the test right away.
        error?.let { throw it }
        // The result is the first delivered value, or null if nothing was delivered.
        return delivered.firstOrNull()
    }

    private fun bundle(vararg pairs: Pair<String, Any>) =
            Bundle().apply { for ((k, v) in pairs) if (v is Boolean) putBoolean(k, v) else putString(k, v as String) }

    // ---- what others send to the server, and what it holds ----

    private fun serverUrl() = System.getProperty(ApplicationUtil.SERVER_URL_PROPERTY)

    /** A report as another resident's app sends it. */
    private fun postReport(serviceCode: String, description: String, photo: File? = null) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        // These are the form fields of an Open311 request post, sent as multipart.
        for ((k, v) in listOf("jurisdiction_id" to "hyvinkaa.example", "api_key" to "open311-demo-key", "service_code" to serviceCode,
                "address_string" to "Kankurinkatu 4, Hyvinkää", "lat" to "60.6320", "long" to "24.8621", "description" to description)) {
            body.addFormDataPart(k, v)
        }
        // The photo goes as the part media1 with type image/jpeg.
        photo?.let { body.addFormDataPart("media1", it.name, RequestBody.create(MediaType.parse("image/jpeg"), it)) }
        // Any response that is not 2xx fails the test.
        OkHttpClient().newCall(Request.Builder().url(serverUrl() + "open311/requests.json").post(body.build()).build())
                .execute().use { assertTrue(it.isSuccessful) }
    }

    /** Newest first. */
    private fun serverReports(): JsonArray =
            OkHttpClient().newCall(Request.Builder().url(serverUrl() + "open311/requests.json?extensions=true").build()).execute().use {
                // With extensions=true each report carries metadata, which includes its
                // media_urls.
                JsonParser.parseString(it.body()!!.string()).asJsonArray
            }

    private fun photoFile(name: String, size: Int) = File(RuntimeEnvironment.getApplication().cacheDir, name)
            .apply { writeBytes(ByteArray(size).also { Random(size.toLong()).nextBytes(it) }) }

    /** A real PNG of random pixels, which does not compress: side x side x 3 bytes. */
    private fun pngFile(name: String, side: Int): File {
        val image = java.awt.image.BufferedImage(side, side, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val random = Random(1)
        // The bound of nextInt is exclusive, so every pixel gets any RGB value below 0xFFFFFF.
        for (x in 0 until side) for (y in 0 until side) image.setRGB(x, y, random.nextInt(0xFFFFFF))
        return File(RuntimeEnvironment.getApplication().cacheDir, name).also { javax.imageio.ImageIO.write(image, "png", it) }
    }
}
