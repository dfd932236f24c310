/*
 * Drives MainActivity end to end under Robolectric against the StandInServer rule: every test
 * first runs startMain, which stores an account, loads the server's config and card statistics and
 * launches the activity, then works the real views and checks both the screen and the server's
 * state. The private token field ties the two sides together: startMain sets it, and
 * profileOnServer, post, profileStatus and serverUser send or look it up, so none of them may run
 * before startMain. Network work finishes off the test thread, so every user action is followed by
 * a settle or looper idle before anything is asserted. Extension helpers on MainActivity (frames,
 * openDrawer, openPage, tabRoot, bar) and the texts walker keep each test as a sequence of user
 * steps.
 */
package pro.theboard.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lapioworks.cards.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import pro.theboard.common.base.BaseActivity
import pro.theboard.network.StandInServer
import pro.theboard.network.resolvePicassoProvider
import pro.theboard.network.accounts
import pro.theboard.network.field
import pro.theboard.network.authRepository
import pro.theboard.network.awaitCall
import pro.theboard.network.connectivity
import pro.theboard.network.data.api.ApplicationConfigApiService
import pro.theboard.network.data.api.BoardCardsApiService
import pro.theboard.network.data.models.settings.ForceVersion
import pro.theboard.network.data.repositories.ApplicationConfigRepositoryImpl
import pro.theboard.network.data.repositories.CardsRepositoryImpl
import pro.theboard.network.data.store.ApplicationConfigDataSourceImpl
import pro.theboard.network.data.store.CardsDataSourceImpl
import pro.theboard.network.settle
import pro.theboard.network.settled
import pro.theboard.network.signUp
import pro.theboard.storage.Account
import pro.theboard.utils.ApplicationUtil
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI
import java.net.URL
import java.time.Duration

/** MainActivity's own jobs, from the main screen as the app opens it after sign-in, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * As a JUnit rule it wraps every test; the tests reach its state through server.server and
     * accounts(), and its base URL through the board.server.url system property.
     */
    @get:Rule
    val server = StandInServer()

    /**
     * The account's token hash, kept for raw HTTP calls as "CUSTOMER <token>"; lateinit, so
     * reading it before startMain throws UninitializedPropertyAccessException.
     */
    private lateinit var token: String

    // ---- starting the main screen as the app does ----

    /**
     * A signed-up (or anonymous) account stored as the sign-in screens store it, the server's config and the
     * card statistics loaded as AuthActivity loads them, then MainActivity started as AuthActivity starts it.
     */
    private fun startMain(anonymous: Boolean = false, beforeStart: () -> Unit = {}): MainActivity {
        // Runs before any account or activity work so that every screen built afterwards shares
        // the same image loader setup.
        resolvePicassoProvider()
        val account = Account.getUserProfile()
        // The guest path takes its token from the anonymous sign-in result; the two !! make the
        // test fail right here if the call never settles or returns no value.
        if (anonymous) {
            val anon = awaitCall { authRepository().authentificateAnonimusly(Bundle()) }.settled()!!.value!!
            // The onboarding screen stores the guest a second later, once the old user is reset.
            settle(1_000)
            account.setUserStatusInSystem(Account.UserLogStatus.ANONIMUS)
            account.saveUserHash(anon.tokenHash)
            account.saveUserID(anon.id)
            token = anon.tokenHash!!
        } else {
            // The signed-up path stores only the LOG_IN status and the user id; the token is kept
            // in the field for this test's own HTTP calls.
            val signed = signUp("anna@example.fi")
            account.setUserStatusInSystem(Account.UserLogStatus.LOG_IN)
            account.saveUserID(signed.id)
            token = signed.tokenHash!!
        }
        // Runs after the account exists and the token is known but before the config and
        // statistics are fetched, so server-side changes made here are what the main screen loads.
        beforeStart()
        loadConfig()
        return launchMain()
    }

    /**
     * Fetches the application config and the card statistics the way the sign-in flow does; it is
     * safe to call twice, and the second call waits for the newly stored config, not the old one.
     */
    private fun loadConfig() {
        val settings = Account.getAccountSettings()
        // The version is stored last: cleared first, it tells when the whole config is stored.
        settings.saveSupportedVersion(ForceVersion().apply { action = ""; url = "" })
        val config = ApplicationConfigRepositoryImpl(ApplicationConfigDataSourceImpl(ApplicationConfigApiService(connectivity())))
        assertTrue(awaitCall { config.fetchApplicationConfig(Bundle()) }.settled()!!.isSuccessful)
        // The config is stored on the IO dispatcher, the version last.
        val end = System.currentTimeMillis() + 5_000
        // Ends as soon as an action is stored or after 5 s; a timeout fails nothing here, only the
        // later assertions. Example: a store that lands after 120 ms is seen on the third 50 ms
        // round.
        while (settings.supportedVersion.action.isEmpty() && System.currentTimeMillis() < end) settle(50)
        val cards = CardsRepositoryImpl(CardsDataSourceImpl(BoardCardsApiService(connectivity())))
        // The statistics result is not asserted; it is awaited only so the drawer header's
        // counters have data to show.
        awaitCall { cards.fetchCardsStatistic() }.settled()
    }

    /**
     * setup() runs the activity through create, start and resume; the 600 ms settle lets its
     * start-up requests finish before the caller looks at the screen.
     */
    private fun launchMain(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().get()
        settle(600)
        return main
    }

    /** Animation frames while the main looper runs, so the drawer slides as on a phone. */
    private fun MainActivity.frames(count: Int = 14) {
        val drawer = findViewById<DrawerLayout>(R.id.drawerLayout)
        // With the default 14 frames the looper advances 700 ms in 50 ms steps, and computeScroll
        // before each step moves the drawer on by its own scroller.
        repeat(count) {
            drawer.computeScroll()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun MainActivity.openDrawer(): NavigationView {
        // The drawer opens from the custom action bar view's homeAsUp button, not from a standard
        // home item; the assertion fails the test if the slide did not complete.
        supportActionBar!!.customView.findViewById<View>(R.id.homeAsUp).performClick()
        frames()
        assertTrue(findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(GravityCompat.START))
        return findViewById(R.id.nav_view)
    }

    private fun MainActivity.openPage(itemId: Int): View {
        // performIdentifierAction with flags 0 sends the item to the navigation view's listener as
        // a tap would; the frames let the drawer slide shut and the 500 ms settle lets the new
        // page load its data.
        openDrawer().menu.performIdentifierAction(itemId, 0)
        frames()
        settle(500)
        return findViewById(R.id.fr_container)
    }

    /** A dialog button pressed; its click reaches the listener through the main looper. */
    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns the simple class name of the fragment now in the container, or null when the
     * container is empty.
     */
    private fun MainActivity.tabRoot() = supportFragmentManager.findFragmentById(R.id.fr_container)?.javaClass?.simpleName

    private fun MainActivity.bar() = findViewById<BottomNavBar>(R.id.bottomNavigationView)

    /**
     * Resolves the string through the application's resources, so expected texts follow the same
     * locale as the screen.
     */
    private fun text(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /** The texts shown in a view tree, by view id name. */
    private fun texts(view: View?, out: MutableMap<String, String> = linkedMapOf()): Map<String, String> {
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
        } else if (view is TextView && view.visibility == View.VISIBLE && view.id != View.NO_ID) {
            out[view.resources.getResourceEntryName(view.id)] = view.text.toString()
        }
        return out
    }

    /**
     * Joins every visible text in the latest toast's view with spaces, so a one-line toast
     * compares equal to its string resource.
     */
    private fun toastText() = texts(ShadowToast.getLatestToast().view).values.joinToString(" ")

    // ---- the stand-in server's state ----

    private fun profileOnServer(): JsonObject {
        // A GET of the profile with the account's token; HttpURLConnection throws IOException from
        // inputStream on an error status, so this only suits a signed-in token.
        val connection = URL(System.getProperty("board.server.url") + "profile").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "CUSTOMER $token")
        return JsonParser.parseString(connection.inputStream.bufferedReader().readText()).asJsonObject
    }


    /**
     * Looks the user record up in the accounts' byToken map; getValue throws
     * NoSuchElementException if the token has no entry.
     */
    private fun serverUser(): Any = server.accounts().field<Map<String, Any>>("byToken").getValue(token)

    // ---- the jobs ----

    @Test
    fun bottomBarStartsOnHomeSwitchesTabsAndMarksNewCards() {
        // A fresh signed-up user with every config flag left as the server has it.
        val main = startMain()
        val bar = main.bar()
        val tabs = (0 until bar.menu.size()).map { bar.menu.getItem(it) }
        // The stand-in's config permits every tab.
        assertTrue(tabs.all { it.isVisible })
        assertEquals("HomeFragment", main.tabRoot())
        assertEquals(R.id.action_first_tab, bar.selectedItemId)
        // A new user has unseen cards: the cards tab carries the badge, the others none.
        assertTrue(badge(bar, R.id.action_second_tab))
        assertFalse(badge(bar, R.id.action_first_tab))

        // Visits the fourth, third and first tabs in that order so the loop ends back on home;
        // each click gets 700 ms for the fragment swap before both the fragment and the selected
        // item are checked.
        for ((tab, root) in listOf(R.id.action_fourth_tab to "MainGeoReportFragment",
                R.id.action_third_tab to "EventListFragment", R.id.action_first_tab to "HomeFragment")) {
            bar.findViewById<View>(tab).performClick()
            settle(700)
            assertEquals(root, main.tabRoot())
            assertEquals(tab, bar.selectedItemId)
        }
    }

    @Test
    fun tabsFollowTheConfigAndASharedItemPicksTheStartTab() {
        // The server's config with home, cards, Open311 and the leaderboard off.
        for (flag in listOf("home_enabled", "cards_enabled", "open311_enabled", "gamelayer_enabled")) {
            // The flags must be set before startMain, because loadConfig reads the config that
            // decides which tabs exist.
            server.server.setConfigFlag(flag, false)
        }
        val main = startMain()
        val bar = main.bar()
        // Only the visible items' ids, in menu order; with four flags off only the third and
        // fourth tabs remain.
        val visible = (0 until bar.menu.size()).map { bar.menu.getItem(it) }.filter { it.isVisible }.map { it.itemId }
        assertEquals(listOf(R.id.action_third_tab, R.id.action_fourth_tab), visible)
        // Home off: the first permitted tab opens.
        assertEquals("EventListFragment", main.tabRoot())
        // Without Open311 the fourth tab is the feedback feed.
        bar.findViewById<View>(R.id.action_fourth_tab).performClick()
        settle(700)
        assertEquals("MainPageFeedFragment", main.tabRoot())

        // All on again, started from a pushed event: its tab opens first, not home.
        for (flag in listOf("home_enabled", "cards_enabled", "open311_enabled", "gamelayer_enabled")) {
            server.server.setConfigFlag(flag, true)
        }
        loadConfig()
        // The extras action "new_event" with object_id "1" are what choose the events tab over
        // home; the 1 s settle covers loading that event's details.
        val pushed = Robolectric.buildActivity(MainActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
                        .putExtra("action", "new_event").putExtra("object_id", "1")).setup().get()
        settle(1_000)
        // The events tab, with the pushed event's details opened over its list.
        assertEquals("SingleEventDetailsFragment", pushed.tabRoot())
        assertEquals(R.id.action_third_tab, pushed.bar().selectedItemId)
    }

    /**
     * The badge is found by its tag inside the item's view; a missing badge yields null, which is
     * not VISIBLE, so it counts as no badge.
     */
    private fun badge(bar: BottomNavBar, itemId: Int) =
            bar.findViewById<ViewGroup>(itemId).findViewWithTag<View>("bottom_bar_badge")?.visibility == View.VISIBLE

    /**
     * Back is handled in layers: an open drawer first, then an opened drawer page, and only on
     * home the exit, which takes two presses.
     */
    @Test
    fun backClosesTheDrawerThenThePageThenExitsOnTheSecondPress() {
        val main = startMain()
        main.openDrawer()
        // The first press only closes the drawer; the frames let the slide finish before its state
        // is read.
        main.onBackPressed()
        main.frames()
        assertFalse(main.findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(GravityCompat.START))

        main.openPage(R.id.nav_support)
        assertEquals("SupportFragment", main.tabRoot())
        // From a drawer page, back returns to the home tab instead of leaving the activity.
        main.onBackPressed()
        settle(300)
        assertEquals("HomeFragment", main.tabRoot())

        // The first press on home only warns with a toast; the second follows straight away, with
        // no settle in between, and finishes the activity.
        main.onBackPressed()
        assertEquals(text(R.string.toast_press_once_again), toastText())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun drawerShowsTheSignedInUserSharesTheAppOpensThePolicyAndLogsOut() {
        // A first name and a card seen on another device: the header shows what the server has.
        val main = startMain {
            post("profile", """{"first_name": "Anna"}""")
            post("cards/event", """{"card_id": "101", "event": "seen"}""")
        }
        val nav = main.openDrawer()
        // Each opening refreshes the card statistics, then the header.
        settle(500)
        val menu = nav.menu
        assertTrue(menu.findItem(R.id.nav_my_groups).isVisible)
        assertFalse(menu.findItem(R.id.nav_sync_acc).isVisible)
        val header = texts(nav.getHeaderView(0))
        assertEquals("Anna", header["userName"])
        // One card marked seen gives the cards counter "1"; no answers were posted, so the answer
        // counter stays "0".
        assertEquals("1", header["cardsCounter"])
        assertEquals("0", header["answerCounter"])
        assertTrue("logoutBtn" in header)
        assertFalse("loginBtn" in header)
        // The footer's views sit outside the header, so the whole drawer layout is walked.
        val footer = texts(main.findViewById(R.id.drawerLayout))
        assertFalse("wipeData" in footer)
        assertEquals(text(R.string.profile_settings_app_version_hint) + " 2.8.1", footer["appVersion"])

        val app = shadowOf(RuntimeEnvironment.getApplication())
        main.findViewById<View>(R.id.privacyPolicy).performClick()
        // The policy link opens as an activity whose data is the policy URL.
        assertEquals("https://www.hyvinkaa.example/privacy", shadowOf(main).nextStartedActivity.dataString)

        nav.getHeaderView(0).findViewById<View>(R.id.shareBtn).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Dismissed so it does not stay on top of the logout that follows.
        ShadowDialog.getLatestDialog().dismiss()

        // A pushed card still unread: it goes with the account.
        Account.getUserProfile().saveUnreadNotifications(listOf("102"))
        // Logging out signs the token out on the server, clears the stored hash and unread list,
        // and goes back to sign-in.
        nav.getHeaderView(0).findViewById<View>(R.id.logoutBtn).performClick()
        settle(500)
        // Signed out on the server: the token no longer opens the profile.
        assertEquals(401, profileStatus())
        // A hash that is either null or empty passes, through the ?: "".
        assertEquals("", Account.getUserProfile().userHash ?: "")
        assertEquals(emptyList<String>(), Account.getUserProfile().unreadNotifications.toList())
        val next = shadowOf(main).nextStartedActivity
        assertEquals("pro.theboard.common.authorization.AuthActivity", next.component!!.className)
        // The default true makes this fail unless the login extra is present and false.
        assertFalse(next.getBooleanExtra("pro.theboard.hyvinka_action_login", true))
        assertTrue(main.isFinishing)
    }

    @Test
    fun drawerOfAGuestOffersLoginAndWipesTheData() {
        // A guest account: the drawer offers sync and login in place of groups and logout.
        val main = startMain(anonymous = true)
        val nav = main.openDrawer()
        assertFalse(nav.menu.findItem(R.id.nav_my_groups).isVisible)
        assertTrue(nav.menu.findItem(R.id.nav_sync_acc).isVisible)
        val header = texts(nav.getHeaderView(0))
        assertEquals(text(R.string.new_login_guest_button_title), header["userName"])
        assertTrue("loginBtn" in header)
        assertFalse("logoutBtn" in header)
        // This build has the wipe button (SIGN_OUT_BUTTON): shown to an anonymous user.
        assertTrue("wipeData" in texts(main.findViewById(R.id.drawerLayout)))

        // The login button starts AuthActivity with the login extra set to true; the default false
        // makes its absence fail.
        nav.getHeaderView(0).findViewById<View>(R.id.loginBtn).performClick()
        val login = shadowOf(main).nextStartedActivity
        assertEquals("pro.theboard.common.authorization.AuthActivity", login.component!!.className)
        assertTrue(login.getBooleanExtra("pro.theboard.hyvinka_action_login", false))
        // AuthActivity is built from the very intent MainActivity started, to check that the login
        // extra opens the sign-up fragment.
        val auth = Robolectric.buildActivity(pro.theboard.common.authorization.AuthActivity::class.java, login).setup().get()
        settle(300)
        assertEquals("SignUpFragment", auth.supportFragmentManager.fragments.last().javaClass.simpleName)

        // Kept to show that wiping the data gives the device a new id.
        val deviceId = Account.getUserProfile().deviceID
        main.findViewById<View>(R.id.wipeData).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).press(AlertDialog.BUTTON_POSITIVE)
        settle(500)
        assertEquals(401, profileStatus())
        assertFalse(deviceId == Account.getUserProfile().deviceID)
        assertEquals("pro.theboard.common.authorization.AuthActivity", shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun profilePageSavesNamesGenderBirthdayAndZip() {
        val main = startMain()
        val page = main.openPage(R.id.nav_profile)
        assertEquals("UserInfoFragment", main.tabRoot())
        assertEquals("anna@example.fi", texts(page)["email"])
        page.findViewById<TextView>(R.id.firstName).text = "Anna"
        page.findViewById<TextView>(R.id.lastName).text = "Virtanen"
        page.findViewById<TextView>(R.id.zipcode).text = "05800"
        page.findViewById<View>(R.id.genderView).performClick()
        val gender = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 2 of the gender list is what shows as "Female" and reaches the server as gender
        // "2".
        gender.listView.performItemClick(null, 2, 2)
        gender.press(AlertDialog.BUTTON_POSITIVE)
        page.findViewById<View>(R.id.birthdayView).performClick()
        val birthday = ShadowDialog.getLatestDialog() as android.app.DatePickerDialog
        // DatePicker months start at 0, so month 4 is May: the field shows "May 01, 1990" and the
        // server stores "1990-05-01".
        birthday.updateDate(1990, 4, 1)
        birthday.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The date button's click reaches its listener only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Female", texts(page)["genderView"])
        assertEquals("May 01, 1990", texts(page)["birthdayView"])

        page.findViewById<View>(R.id.saveButton).performClick()
        // The 1 s settle covers the profile request; the server's copy, the toast and the locally
        // stored account are then all checked.
        settle(1_000)
        val saved = profileOnServer()
        assertEquals("Anna", saved["first_name"].asString)
        assertEquals("Virtanen", saved["last_name"].asString)
        assertEquals("05800", saved["zipcode"].asString)
        assertEquals("1990-05-01", saved["birthday_date"].asString)
        assertEquals("2", saved["gender"].asString)
        assertEquals(text(R.string.done), toastText())
        assertEquals("Virtanen", Account.getCurrentAcount().lastName)
    }

    @Test
    fun accessGroupsJoinWithAPinRefuseUnknownAndJoinedPinsAndDetach() {
        val main = startMain()
        val page = main.openPage(R.id.nav_my_groups)
        assertEquals("AccessGroupFragment", main.tabRoot())
        val container = page.findViewById<ViewGroup>(R.id.accessGroupContainer)
        // The row for entering a PIN is always the container's last child, below the joined
        // groups.
        val joinRow = container.getChildAt(container.childCount - 1)
        val pin = joinRow.findViewById<TextView>(R.id.groupField)
        val pinLayout = joinRow.findViewById<android.support.design.widget.TextInputLayout>(R.id.groupInputLayout)
        // The row's unjoin button submits the PIN; each attempt gets 800 ms for the server round
        // trip.
        fun join(code: String) {
            pin.text = code
            joinRow.findViewById<View>(R.id.unjoin).performClick()
            settle(800)
        }

        // PIN 4321 joins group 1; the new row takes the group id as its view id, which is how it
        // is found here.
        join("4321")
        assertEquals(listOf(1), groupsOnServer())
        assertEquals("City council", container.findViewById<View>(1).findViewById<TextView>(R.id.groupField).text.toString())
        // A successful join empties the PIN field for the next entry.
        assertEquals("", pin.text.toString())

        // Each refused PIN shows its error on the PIN field's layout, and the server's group list
        // stays at group 1 throughout.
        join("4321")
        assertEquals(text(R.string.settings_profile_promo_group_already_join_error), pinLayout.error.toString())
        join("0000")
        assertEquals(text(R.string.settings_profile_promo_group_not_found), pinLayout.error.toString())
        // A blank PIN is refused at its own field, with a group already listed above it.
        join("   ")
        assertEquals(text(R.string.settings_profile_promo_group_pin_min_char), pinLayout.error.toString())
        assertEquals(listOf(1), groupsOnServer())

        // A joined group's row uses the same unjoin button for leaving it, behind a confirmation
        // dialog.
        container.findViewById<View>(1).findViewById<View>(R.id.unjoin).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).press(AlertDialog.BUTTON_POSITIVE)
        settle(800)
        // The frames let the removed row's animation end before the container is searched.
        main.frames()
        assertEquals(emptyList<Int>(), groupsOnServer())
        assertEquals(null, container.findViewById<View>(1))
        // Leaving also clears the locally stored group list, not only the server's.
        assertTrue(Account.getUserProfile().accessGroups.isEmpty())
    }

    @Test
    fun aFailedDetachKeepsTheGroup() {
        val main = startMain()
        val page = main.openPage(R.id.nav_my_groups)
        val container = page.findViewById<ViewGroup>(R.id.accessGroupContainer)
        val joinRow = container.getChildAt(container.childCount - 1)
        // PIN 2468 joins group 2, whose row is then found by id 2.
        joinRow.findViewById<TextView>(R.id.groupField).text = "2468"
        joinRow.findViewById<View>(R.id.unjoin).performClick()
        settle(800)
        // Left on another device meanwhile: the server refuses this detach.
        post("access-group/detach-group", """{"id": 2}""")
        container.findViewById<View>(2).findViewById<View>(R.id.unjoin).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).press(AlertDialog.BUTTON_POSITIVE)
        settle(800)
        // After the refused detach both the row and the stored group stay.
        assertNotNull(container.findViewById<View>(2))
        assertEquals(listOf(2), Account.getUserProfile().accessGroups.map { it.id })
    }

    @Test
    fun syncCodeShowsWithItsCountdownAndRefreshesOnceExpired() {
        val main = startMain(anonymous = true)
        val page = main.openPage(R.id.nav_sync_acc)
        assertEquals("SyncFragment", main.tabRoot())
        // The code on screen must match the one the server holds for this guest.
        val first = serverUser().field<String>("syncCode")
        assertEquals(first, texts(page)["code"])
        // Two seconds into a ten-minute code the counter reads between 09:00 and 09:59; the regex
        // escapes the label text and the counter is passed as the message so a failure shows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val countdown = texts(page)["timeCounter"]!!
        assertTrue(countdown, countdown.matches(Regex(Regex.escape(text(R.string.sync_label)) + " 09:[0-5][0-9]")))
        assertEquals(View.GONE, page.findViewById<View>(R.id.refreshButton).visibility)

        // Ten more minutes passes the code's lifetime, so the counter turns into the expired text
        // and the refresh button appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertEquals(text(R.string.code_error_expired), texts(page)["timeCounter"])
        page.findViewById<View>(R.id.refreshButton).performClick()
        settle(800)
        // Refreshing fetches a new code from the server, which must differ from the first.
        val second = serverUser().field<String>("syncCode")
        assertFalse(first == second)
        assertEquals(second, texts(page)["code"])
    }

    @Test
    fun syncCodeOfAnUnreachableServerOffersToRefresh() {
        val main = startMain(anonymous = true)
        // The server can't be reached: the request fails with no HTTP status.
        val closedPort = ServerSocket(0).use { it.localPort }
        // Only the port in the server URL is swapped, e.g. ":41234/" becomes ":<closedPort>/";
        // requests made from now on, including the sync page's, go to the closed port.
        System.setProperty(ApplicationUtil.SERVER_URL_PROPERTY, server.server.url.replace(":${URI(server.server.url).port}/", ":$closedPort/"))
        val page = main.openPage(R.id.nav_sync_acc)
        settle(800)
        // With no status code the page stops its progress bar and offers refresh, showing the
        // server error text in place of a code.
        assertEquals(View.GONE, page.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.refreshButton).visibility)
        assertEquals(text(R.string.login_error_500), texts(page)["code"])
    }

    @Test
    fun supportSendsTheIssueOnceEveryFieldIsValid() {
        val main = startMain()
        val page = main.openPage(R.id.nav_support)
        val send = page.findViewById<View>(R.id.sendReportButton)
        // The email is pre-filled from the account, yet sending stays disabled until the report
        // text and a reason are also given.
        assertEquals("anna@example.fi", texts(page)["emailEditText"])
        assertFalse(send.isEnabled)

        page.findViewById<TextView>(R.id.reportField).text = "The map does not load."
        assertFalse(send.isEnabled)
        page.findViewById<View>(R.id.reasonField).performClick()
        val reasons = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 1 of the reasons list is the crash reason, which the field then shows.
        reasons.listView.performItemClick(null, 1, 1)
        reasons.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(text(R.string.settings_crash), texts(page)["reasonField"])
        assertTrue(send.isEnabled)
        // An incomplete address disables sending again; a complete one enables it.
        page.findViewById<TextView>(R.id.emailEditText).text = "anna@"
        assertFalse(send.isEnabled)
        page.findViewById<TextView>(R.id.emailEditText).text = "anna@example.fi"
        assertTrue(send.isEnabled)

        send.performClick()
        settle(1_000)
        // single() also fails if the server received no issue or more than one.
        val issue = server.accounts().field<List<JsonObject>>("issues").single()
        assertEquals("anna@example.fi", issue["email"].asString)
        assertTrue(issue.toString(), issue.toString().contains("The map does not load."))
        assertTrue(issue.toString(), issue.toString().contains(text(R.string.settings_crash)))
        assertEquals(text(R.string.settings_report_successful_sent), toastText())
        // After a successful send the page closes back to the home tab.
        assertEquals("HomeFragment", main.tabRoot())
    }

    @Test
    fun settingsAskForLocationAndOpenTheNotificationSettings() {
        val main = startMain()
        val page = main.openPage(R.id.nav_settings)
        val location = page.findViewById<android.widget.CompoundButton>(R.id.csEnableLocation)
        // Location starts unchecked because the permission is not yet granted, while notifications
        // start enabled.
        assertFalse(location.isChecked)
        assertTrue(page.findViewById<android.widget.CompoundButton>(R.id.csEnableNotification).isChecked)

        page.findViewById<View>(R.id.locationRoot).performClick()
        val fine = android.Manifest.permission.ACCESS_FINE_LOCATION
        // Tapping the row asks for fine location alone.
        assertEquals(fine, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        shadowOf(main).nextStartedActivity // the system's permission dialog
        // The system's dialog grants precise and approximate location together.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(fine, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        // The permission result is delivered by hand with the location request code, as the system
        // would after its dialog.
        main.onRequestPermissionsResult(BaseActivity.LOCATION_PERMISSION_REQUEST_CODE, arrayOf(fine), intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED))
        settle(300)
        assertTrue(location.isChecked)
        // Granted: the row now opens the app's system settings, where it can be taken back.
        page.findViewById<View>(R.id.locationRoot).performClick()
        // Once granted, the same row opens the app's details page in system settings.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(main).nextStartedActivity.action)

        page.findViewById<View>(R.id.notificationRoot).performClick()
        val notifications = shadowOf(main).nextStartedActivity
        // Either form of notification settings intent passes: the package may come as an extra or
        // as the data URI's scheme-specific part.
        assertTrue(notifications.action, notifications.action!!.endsWith("SETTINGS"))
        assertEquals("com.lapioworks.cards", notifications.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE)
                ?: notifications.data!!.schemeSpecificPart)
    }

    @Test
    fun softUpdateShowsItsSnackbarOncePerVersion() {
        // The server has published version 12; the app is 11.
        server.server.setAppVersions(10, 12)
        val main = startMain()
        // The stored action shows that the config load recognised a soft update.
        assertEquals(ForceVersion.SOFT_UPDATE_ACTION, Account.getAccountSettings().supportedVersion.action)
        val bar = main.window.decorView.findViewById<TextView>(R.id.snackbar_text)
        assertEquals(text(R.string.minor_update_new_update_title), bar.text.toString())
        val view = bar.parent as View
        val now = android.os.SystemClock.uptimeMillis()
        // A down and an up event 500 ms apart are dispatched to the snackbar's parent layout,
        // which leads to the app's store page opening.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 479f, 5f, 0))
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 500, android.view.MotionEvent.ACTION_UP, 479f, 5f, 0))
        assertEquals("market://details?id=com.lapioworks.cards", shadowOf(main).nextStartedActivity.dataString)

        // Started again with the same version on offer: no second snackbar.
        val again = launchMain()
        assertEquals(null, again.window.decorView.findViewById<View>(R.id.snackbar_text))
    }

    @Test
    fun pushTokenIsRegisteredWithTheServer() {
        startMain()
        settle(500)
        // The !! fails the test if the push token task has no result yet.
        val pushToken = com.google.firebase.iid.FirebaseInstanceId.getInstance().instanceId.result!!.token
        // The server's devices for this user must be exactly the one current push token.
        assertEquals(setOf(pushToken), serverUser().field<Map<String, String>>("devices").keys)
    }

    /**
     * POSTs JSON with the account's token and returns the status without reading the body; the
     * callers here ignore the status.
     */
    private fun post(path: String, json: String): Int {
        val connection = URL(System.getProperty("board.server.url") + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "CUSTOMER $token")
        connection.outputStream.use { it.write(json.toByteArray()) }
        return connection.responseCode
    }

    /**
     * Reading only responseCode does not throw on 401, so this can tell a signed-out token from a
     * valid one.
     */
    private fun profileStatus(): Int {
        val connection = URL(System.getProperty("board.server.url") + "profile").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "CUSTOMER $token")
        return connection.responseCode
    }

    /**
     * The ids of the user's access groups as the server lists them, in the server's order.
     */
    private fun groupsOnServer() = profileOnServer().getAsJsonArray("access_groups").map { it.asJsonObject["id"].asInt }
}
