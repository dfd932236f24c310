/*
 * Drives the app under Robolectric from the launcher through sign-in into the profile setup
 * activity, then checks both the screens it shows and what ends up on the server. Each test first
 * registers an account on the server held by the StandInServer rule, then signs in through signIn.
 * signIn types the credentials into the sign-in fragment and returns the intent the app starts
 * next, and signInToSetup follows that intent into ConfigureAuthorizationActivity. Page views are
 * looked up through setupView. Steps after a click wait on a condition through until, or through
 * settle, before anything is checked. Results are read back from the server with profileOnServer
 * and from the locally stored Account.
 */
package pro.theboard.setupflow

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.lapioworks.cards.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pro.theboard.authorization.accountOnServer
import pro.theboard.authorization.awaitDialog
import pro.theboard.authorization.awaitFragment
import pro.theboard.authorization.awaitStarted
import pro.theboard.authorization.click
import pro.theboard.authorization.follow
import pro.theboard.authorization.launchApp
import pro.theboard.authorization.message
import pro.theboard.authorization.textView
import pro.theboard.authorization.profileOnServer
import pro.theboard.authorization.tapOnOnboarding
import pro.theboard.network.until
import pro.theboard.authorization.visibleFragment
import pro.theboard.common.MainActivity
import pro.theboard.common.authorization.signin.SignInFragment
import pro.theboard.common.setupflow.ConfigureAuthorizationActivity
import pro.theboard.common.setupflow.ProfileSetupFragment
import pro.theboard.common.setupflow.forceupdate.ForceUpdateFragment
import pro.theboard.common.setupflow.pages.BirthdayPageFragment
import pro.theboard.common.setupflow.pages.NamePageFragment
import pro.theboard.common.setupflow.pages.zip.PostalCodeMapFragment
import pro.theboard.common.setupflow.pages.zip.ZipPageFragment
import pro.theboard.network.StandInServer
import pro.theboard.network.data.models.profile.Gender
import pro.theboard.network.settle
import pro.theboard.storage.Account
import standin.server.BoardServer
import pro.theboard.utils.ApplicationUtil

/** Profile setup, the zip code on the map and the forced update, reached from the launcher. */
@RunWith(RobolectricTestRunner::class)
class SetupFlowTest {

    @get:Rule
    val server = StandInServer()

    /**
     * The Robolectric application, used here only to read expected strings and the package name.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** Signs in from the launcher; the activity the app starts after it. */
    private fun signIn(email: String, password: String): Intent {
        // Taps LogIn on the onboarding of the launched activity, fills in the sign-in fragment and
        // submits it.
        val auth = launchApp().get()
        auth.tapOnOnboarding(R.id.LogIn)
        val signIn = auth.awaitFragment<SignInFragment>().requireView()
        signIn.findViewById<EditText>(R.id.emailField).setText(email)
        signIn.findViewById<EditText>(R.id.passwordField).setText(password)
        signIn.findViewById<View>(R.id.login).performClick()
        // The result is the intent of the activity started after sign-in, so callers can either
        // check where sign-in routed the user or follow the intent.
        return auth.awaitStarted()
    }

    /**
     * Used for accounts that the app routes into setup; tests that check the route itself call
     * signIn and inspect its intent instead.
     */
    private fun signInToSetup(email: String, password: String): ConfigureAuthorizationActivity =
            follow(signIn(email, password), ConfigureAuthorizationActivity::class.java).get()

    /**
     * Each call waits for the ProfileSetupFragment and then searches its view, so a lookup works
     * whether or not the fragment was already attached.
     */
    private fun <T : View> ConfigureAuthorizationActivity.setupView(id: Int): T =
            awaitFragment<ProfileSetupFragment>().requireView().findViewById<T>(id)

    @Test
    fun setupAsksForTheMissingFieldsAndDonePostsTheProfile() {
        // The account has no profile fields, so setup expects four pages (gender, name, birthday,
        // zip); the status bar reads position over count, starting at 1/4.
        val token = accountOnServer("anna@example.fi", "secret-1")
        val setup = signInToSetup("anna@example.fi", "secret-1")
        val pager = setup.setupView<ViewPager>(R.id.viewPager)
        val next = setup.setupView<TextView>(R.id.nextBtn)
        val title = setup.setupView<TextView>(R.id.navigationTitleBar)
        assertEquals(4, pager.adapter!!.count)
        assertEquals("1/4", setup.setupView<TextView>(R.id.navigationStatusBar).text.toString())
        assertEquals(app.getString(R.string.profile_info_gender_hint), title.text.toString())

        // Gender options are matched by their shown label, so the translated name is searched for
        // in the pager, not the enum name.
        val male = Gender.Male.translatedName
        until("the gender options") { pager.textView(male) != null }
        pager.textView(male)!!.performClick()
        next.performClick()
        // Each until waits for the pager index to change before that page's views are used.
        until("the name page") { pager.currentItem == 1 }
        assertEquals(app.getString(R.string.new_login_name_input_scene_title), title.text.toString())
        // Every page is its own fragment in the activity's fragment manager; single() fails if the
        // page fragment is missing or present twice.
        val names = setup.supportFragmentManager.fragments.filterIsInstance<NamePageFragment>().single().requireView()
        names.findViewById<EditText>(R.id.firstNameField).setText("Anna")
        names.findViewById<EditText>(R.id.lastNameField).setText("Virtanen")
        // Both pages with typed text get a settle before Next is pressed; the gender and birthday
        // pages are answered by clicks.
        settle(400)
        next.performClick()
        until("the birthday page") { pager.currentItem == 2 }
        setup.supportFragmentManager.fragments.filterIsInstance<BirthdayPageFragment>().single().requireView()
                .findViewById<View>(R.id.birthdayField).performClick()
        // The birthday field opens a DatePickerDialog. updateDate takes a zero-based month, so
        // (1990, 2, 7) is 7 March 1990, which the server stores as 1990-03-07 below.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(1990, 2, 7)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        next.performClick()
        until("the zip page") { pager.currentItem == 3 }
        // On the last page the Next button reads Done.
        assertEquals(app.getString(R.string.done), next.text.toString())
        setup.supportFragmentManager.fragments.filterIsInstance<ZipPageFragment>().single().requireView()
                .findViewById<EditText>(R.id.zipField).setText("05800")
        settle(400)
        next.performClick()

        // Done starts MainActivity and finishes setup. The server profile then holds all fields:
        // Male is sent as gender "1", and the zip is kept as text, so its leading zero stays.
        assertEquals(MainActivity::class.java.name, setup.awaitStarted().component?.className)
        assertTrue(setup.isFinishing)
        val profile = profileOnServer(token)
        assertEquals("1", profile.get("gender").asString)
        assertEquals("Anna", profile.get("first_name").asString)
        assertEquals("Virtanen", profile.get("last_name").asString)
        assertEquals("1990-03-07", profile.get("birthday_date").asString)
        assertEquals("05800", profile.get("zipcode").asString)
    }

    @Test
    fun skipAsksFirstWhenSomethingWasEnteredAndDontSaveLeavesNothing() {
        val token = accountOnServer("anna@example.fi", "secret-1")
        val setup = signInToSetup("anna@example.fi", "secret-1")
        val pager = setup.setupView<ViewPager>(R.id.viewPager)
        val male = Gender.Male.translatedName
        until("the gender options") { pager.textView(male) != null }
        pager.textView(male)!!.performClick()

        // The skip dialog is expected because a gender was already chosen on the first page.
        setup.setupView<View>(R.id.skipBtn).performClick()
        val dialog = awaitDialog()
        assertEquals(app.getString(R.string.new_login_skip_save_profile_dialog_text), dialog.message)
        dialog.click(DialogInterface.BUTTON_NEUTRAL) // cancel: stays on the setup
        // After cancel the activity keeps running, so skip can be pressed a second time.
        assertFalse(setup.isFinishing)

        setup.setupView<View>(R.id.skipBtn).performClick()
        awaitDialog().click(DialogInterface.BUTTON_NEGATIVE) // don't save
        // Don't save starts MainActivity and drops the chosen gender, both locally (Not_selected)
        // and on the server (JSON null).
        assertEquals(MainActivity::class.java.name, setup.awaitStarted().component?.className)
        assertTrue(setup.isFinishing)
        assertEquals(Gender.Not_selected, Account.getUserProfile().gender)
        assertTrue(profileOnServer(token).get("gender").isJsonNull)
    }

    @Test
    fun theZipCodeIsPickedOnTheMapBySearchOrByPin() {
        // Name, gender and birthday are already set, so only the zip is missing and the pager has
        // a single page.
        val token = accountOnServer("anna@example.fi", "secret-1",
                """{"first_name":"Anna","gender":"2","birthday_date":"1990-03-07"}""")
        val setup = signInToSetup("anna@example.fi", "secret-1")
        assertEquals(1, setup.setupView<ViewPager>(R.id.viewPager).adapter!!.count)
        val zipPage = setup.supportFragmentManager.fragments.filterIsInstance<ZipPageFragment>().single().requireView()
        val zipField = zipPage.findViewById<EditText>(R.id.zipField)

        // Search a place.
        zipPage.findViewById<View>(R.id.mapBtn).performClick()
        // The map button opens PostalCodeMapFragment; its search field has to be shown before text
        // is typed into it.
        var map = setup.awaitFragment<PostalCodeMapFragment>().requireView()
        val search = map.findViewById<AutoCompleteTextView>(R.id.searchView)
        assertTrue(search.isShown)
        search.requestFocus()
        search.setText("rautatiemuseo")
        // Waits for search suggestions, then picks the first one through the item listener; after
        // that, the done action appears in the window decor.
        until("a place found") { search.adapter.count > 0 }
        search.onItemClickListener.onItemClick(null, null, 0, 0)
        until("the done action") { setup.window.decorView.findViewById<View>(R.id.done_item) != null }
        setup.window.decorView.findViewById<View>(R.id.done_item).performClick()
        until("back on the zip page") { setup.visibleFragment<PostalCodeMapFragment>() == null }
        // Done closes the map fragment and writes the chosen place's zip into the zip field.
        assertEquals("05800", zipField.text.toString())

        // Drop the pin: the address comes from the reverse geocoding of the server.
        zipPage.findViewById<View>(R.id.mapBtn).performClick()
        map = setup.awaitFragment<PostalCodeMapFragment>().requireView()
        settle(200)
        // The map view id comes from the pro.theboard.hyvinka R class, not the app's. The server
        // reverse geocodes a click at these coordinates, and the test expects 05850 followed by a
        // comma and the rest of the address in the search field.
        map.findViewById<MapView>(pro.theboard.hyvinka.R.id.mapview).performMapClick(LatLng(60.6249, 24.8452))
        until("the done action") { setup.window.decorView.findViewById<View>(R.id.done_item) != null }
        assertTrue(map.findViewById<AutoCompleteTextView>(R.id.searchView).text.startsWith("05850, "))
        setup.window.decorView.findViewById<View>(R.id.done_item).performClick()
        until("back on the zip page") { setup.visibleFragment<PostalCodeMapFragment>() == null }
        assertEquals("05850", zipField.text.toString())

        settle(400)
        // Next on this single page finishes setup and posts the zip picked by the pin, not the
        // earlier search result.
        setup.setupView<View>(R.id.nextBtn).performClick()
        assertEquals(MainActivity::class.java.name, setup.awaitStarted().component?.className)
        assertEquals("05850", profileOnServer(token).get("zipcode").asString)
    }

    @Test
    fun aHardUpdateOffersUpdateWhatsNewAndLater() {
        // A separate BoardServer whose url replaces the app's server address through the system
        // property; stopping it in finally keeps it from outliving the test.
        val released = BoardServer.start(0)
        try {
            System.setProperty(ApplicationUtil.SERVER_URL_PROPERTY, released.url)
            released.setAppVersions(12, 12) // this app is version 11
            val token = accountOnServer("olli@example.fi", "secret-1")
            // Storing the token and the LOG_IN status lets the launch skip sign-in, so the first
            // started activity comes straight from the launcher.
            Account.getUserProfile().saveUserHash(token)
            Account.getUserProfile().setUserStatusInSystem(Account.UserLogStatus.LOG_IN)

            val auth = launchApp().get()
            val setup = follow(auth.awaitStarted(), ConfigureAuthorizationActivity::class.java).get()
            // The server reports versions above this app's, so setup opens ForceUpdateFragment
            // first.
            val update = setup.awaitFragment<ForceUpdateFragment>().requireView()

            update.findViewById<View>(R.id.updateBtn).performClick()
            // Update opens this package's store entry through a market: URI. Robolectric records
            // the intent instead of starting it, and nextStartedActivity takes the intent off that
            // record.
            assertEquals("market://details?id=${app.packageName}", shadowOf(setup).nextStartedActivity.dataString)
            val news = update.findViewById<TextView>(R.id.newsBtn)
            assertFalse(news.compoundDrawables[0]!!.bounds.isEmpty) // its arrow is drawn
            news.performClick()
            assertEquals("https://www.hyvinkaa.example/app/whats-new", shadowOf(setup).nextStartedActivity.dataString)
            // What's new opens the web page. Later closes the update screen, and profile setup
            // follows it.
            update.findViewById<View>(R.id.laterBtn).performClick()
            setup.awaitFragment<ProfileSetupFragment>()
            assertTrue(setup.visibleFragment<ForceUpdateFragment>() == null)
        } finally {
            released.stop()
        }
    }

    @Test
    fun signInRoutesAFinishedProfileToTheBoardThroughSetupOnlyWhenInterestsAreMissing() {
        // An account with every profile field and at least one interest goes from sign-in straight
        // to MainActivity.
        accountOnServer("olli@example.fi", "secret-1",
                """{"first_name":"Olli","gender":"1","birthday_date":"1985-05-01","zipcode":"05800","interests":[1]}""")
        assertEquals(MainActivity::class.java.name, signIn("olli@example.fi", "secret-1").component?.className)

        // Resets the stored login status, so the second account goes through sign-in from the
        // onboarding again.
        Account.getUserProfile().setUserStatusInSystem(Account.UserLogStatus.NONE)
        // This profile has every field but no interests, so sign-in still opens setup, which then
        // starts MainActivity on its own and finishes.
        accountOnServer("anna@example.fi", "secret-1",
                """{"first_name":"Anna","gender":"2","birthday_date":"1990-03-07","zipcode":"05800"}""")
        val setup = signInToSetup("anna@example.fi", "secret-1")
        assertEquals(MainActivity::class.java.name, setup.awaitStarted().component?.className)
        assertTrue(setup.isFinishing)
    }
}
