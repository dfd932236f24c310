/*
 * Drives the app's gamification screens end to end under Robolectric. Each test signs up or reuses
 * an account, loads the app config, starts MainActivity and opens the fifth tab, then clicks
 * through home, leaderboard, ranking, achievements, candidate, new-meeting and history screens.
 * Assertions check both what the views show and, through plain HTTP calls made by the private
 * helpers at the bottom, what the server stored. Stored account state lives in process-wide
 * singletons, so it is reset before each test. userHash and main are set by sign-up and
 * openLeaderboardTab and read by later helpers, which fixes the order in which a test may call
 * them.
 */
package pro.theboard.gamification

import android.content.DialogInterface
import android.os.Bundle
import android.os.SystemClock
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lapioworks.cards.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import pro.theboard.common.MainActivity
import pro.theboard.common.custom_views.dialogs.FieldConfirmDialog
import pro.theboard.common.sdp_leaderboard.GamificationMainFragment
import pro.theboard.common.sdp_leaderboard.achievements.AchievementsFragment
import pro.theboard.common.sdp_leaderboard.leaderboard.LeaderboardFragment
import pro.theboard.common.sdp_leaderboard.meeting_history.MainMeetingsHistoryFragment
import pro.theboard.common.sdp_leaderboard.meeting_history.list.ListMeetingsFragment
import pro.theboard.common.sdp_leaderboard.meeting_history.map.MeetingsMapFragment
import pro.theboard.common.sdp_leaderboard.new_meeting.NewSDPMeetingFragment
import pro.theboard.common.sdp_leaderboard.popup.AchievementsDialogFragment
import pro.theboard.common.sdp_leaderboard.ranking.RankingFragment
import pro.theboard.common.sdp_leaderboard.user_candidates.UserCandidateFragment
import pro.theboard.network.*
import pro.theboard.network.data.api.ApplicationConfigApiService
import pro.theboard.network.data.models.gamification.player.Player
import pro.theboard.network.data.repositories.ApplicationConfigRepositoryImpl
import pro.theboard.network.data.store.ApplicationConfigDataSourceImpl
import pro.theboard.storage.Account
import pro.theboard.storage.SdpGamificationStorage
import pro.theboard.utils.ApplicationUtil
import java.net.HttpURLConnection
import java.net.URL

/**
 * The leaderboard tab: each job from the tab as MainActivity opens it for a signed-up
 * account, against the stand-in server; then the rules the screens rest on.
 */
@RunWith(RobolectricTestRunner::class)
class GamificationTest {
    @get:Rule val server = StandInServer()

    /**
     * Both are getters, so they are evaluated on each use, after Robolectric has set up the
     * application for the current test.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * The label the app shows for a player who never set a name; the account a test signs up in is
     * that player until it posts a name.
     */
    private val anonymous get() = context.getString(R.string.leaderboard_home_leaderboard_list_anonymous_player)

    /**
     * Set by openLeaderboardTab or directly from signUp; gamificationConfig() reads it as its
     * default argument, so reading it first throws UninitializedPropertyAccessException.
     */
    private lateinit var userHash: String
    /**
     * Assigned only in openLeaderboardTab; waitForFragment, addMeeting and the dialog checks read
     * it, so every test must open the tab before using them.
     */
    private lateinit var main: MainActivity

    @Before
    fun startPicassoProvider() = resolvePicassoProvider()

    /** The app's storage objects live as long as the process: a test starts with no gamification data stored. */
    @Before
    fun resetStoredGamification() {
        // Empty strings and an empty Player stand for "not stored yet", so each test's first
        // server call runs without an api key and takes the config-fetching path.
        Account.getAccountSettings().apply {
            saveGamificationAccountId("")
            saveGamificationToken("")
            savePlayerId("")
            saveRegionName("")
            saveGamificationProfile(Player())
        }
        // A refresh time of 0 counts as "never refreshed", which lets a 400 fetch the config
        // again; false makes the app treat the candidate question as not yet asked.
        SdpGamificationStorage.instance.apply {
            saveTokenRefreshTime(0)
            saveIsCandidateAsked(false)
        }
    }

    @Test
    fun homeShowsTheProfileMissionsAndLeaderboardSetsTheNameAndRefreshes() {
        val home = openLeaderboardTab("home@example.com")
        val view = home.requireView()
        // Read after the tab opens, because the config the server returns is only complete once
        // the app has registered this player.
        val cfg = gamificationConfig()
        // The first call had no api key: the 400 fetched the gamification config and the profile came.
        assertEquals(cfg["player_id"].asString, Account.getAccountSettings().getPlayerId())
        assertEquals("Bronze Level", view.text(R.id.userStatus))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.userNameAlert).visibility)
        assertEquals(context.getString(R.string.leaderboard_home_candidate_not_selected), view.text(R.id.candidatesName))
        // Missions: the region's global mission and the player's challenges.
        waitFor("missions") { view.findViewById<View>(R.id.mission_1).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.globalMissionBlock).visibility)
        // endsWith, because the label starts with localized text before the "current/target"
        // figures.
        assertTrue(view.text(R.id.globalMissionTotalCount).endsWith("21/100"))
        assertEquals("Five meetings", view.findViewById<View>(R.id.mission_1).text(R.id.titleChallengeItem))
        assertEquals("Twenty meetings", view.findViewById<View>(R.id.mission_2).text(R.id.titleChallengeItem))
        // The leaderboard preview: the region's players by points, then the filter by candidates.
        waitFor("individual leaderboard") { leaderboardRows(view) == listOf("Maija M.", "Pekka P.", "Liisa L.", anonymous) }
        assertEquals("Uusimaa", view.findViewById<View>(R.id.leaderboard_1).text(R.id.team))
        assertEquals("11", view.findViewById<View>(R.id.leaderboard_1).text(R.id.meetingCount))
        // Index 2 of the dropdown switches the preview from individual players to candidates, and
        // the rows are reloaded from the server.
        view.findViewById<AppCompatSpinner>(R.id.leaderboardDropDown).setSelection(2)
        waitFor("candidate leaderboard") { leaderboardRows(view) == listOf("Aino Virtanen", "Mikko Korhonen") }

        // The name prompt: the name is sent to the server and shown on the card.
        view.findViewById<View>(R.id.userNameAlert).performClick()
        // Gives the click time to show the dialog before the latest dialog is read.
        settle(200)
        val dialog = ShadowDialog.getLatestDialog() as FieldConfirmDialog
        dialog.findViewById<EditText>(R.id.replyView).setText("Ville V.")
        dialog.findViewById<View>(R.id.okButton).performClick()
        waitFor("name on the card") { view.text(R.id.userName) == "Ville V." }
        // Checks the server's copy as well, so a name shown only locally would fail the test.
        assertEquals("Ville V.", player(cfg)["name"].asString)
        assertFalse(dialog.isShowing)
        // The alert hides once a name is stored, so it cannot ask twice.
        assertEquals(View.GONE, view.findViewById<View>(R.id.userNameAlert).visibility)

        // Pull to refresh: meetings registered meanwhile show in the card.
        submitMeeting(cfg, 6)
        pullToRefresh(view.findViewById(R.id.swiperefresh))
        waitFor("refreshed card") { view.text(R.id.userStatus) == "Silver Level" }
        assertTrue(view.text(R.id.meetingCount).startsWith("6 "))
        assertFalse(view.findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isRefreshing)
    }

    @Test
    fun fullLeaderboardIsPaged() {
        // Seven more players in the region make eleven with the seed players and this one: two pages.
        val extra = listOf(1, 3, 4, 5, 6, 7, 9).mapIndexed { i, meetings ->
            val token = awaitCall { authRepository().initiateSignUp(credentials("extra$i@example.com", "secret-1")) }.settled()!!.value!!
            val cfg = gamificationConfig(token.tokenHash!!)
            // Named players so they can be told apart from the anonymous row.
            call("POST", "/gamification/players/${cfg["player_id"].asString}/name", apiKey(cfg),
                    json("name" to "Extra $meetings", "account" to cfg["account_id"].asString))
            submitMeeting(cfg, meetings)
            "Extra $meetings"
        }
        val home = openLeaderboardTab("board@example.com")
        val view = home.requireView()
        // The filter's first selection reloads the preview and hides "more" until the rows are back.
        waitFor("preview with more") { leaderboardRows(view).size == 5 && view.findViewById<View>(R.id.leaderboardMoreBtn).visibility == View.VISIBLE }
        view.findViewById<View>(R.id.leaderboardMoreBtn).performClick()
        val board = waitForFragment<LeaderboardFragment>()
        val recycler = board.requireView().findViewById<RecyclerView>(R.id.leaderboardRecycler)
        waitFor("first page") { recycler.adapter?.itemCount ?: 0 >= 10 }
        // Scrolling past the end is what asks the board for its next page.
        recycler.scrollBy(0, 10_000)
        waitFor("second page") { recycler.adapter!!.itemCount == 11 }
        // After a pause the count must still be 11, so a second, empty page adds nothing and no
        // row is loaded twice.
        settle(500)
        assertEquals(11, recycler.adapter!!.itemCount)
        // rowTexts reads only attached rows, so the view is scrolled to the last position before
        // reading.
        recycler.scrollToPosition(10)
        settle(300)
        val shown = recycler.rowTexts(R.id.name)
        // The account opened here has no meetings and no name, so it ranks last.
        assertTrue(shown.toString(), shown.last() == anonymous)
        assertTrue(extra.first() in shown && "Liisa L." in shown)
    }

    @Test
    fun rankingShowsTheLevelsFilledByThePlayersPoints() {
        // The sign-up happens first so submitMeeting can credit this player before the screen
        // loads; openLeaderboardTab(null) then skips signing up.
        userHash = signUp("rank@example.com").tokenHash!!
        submitMeeting(gamificationConfig(), 6)
        val home = openLeaderboardTab(null)
        assertEquals("Silver Level", home.requireView().text(R.id.userStatus))
        home.requireView().findViewById<View>(R.id.userStatus).performClick()
        val ranking = waitForFragment<RankingFragment>()
        val recycler = ranking.requireView().findViewById<RecyclerView>(R.id.rankingRecycler)
        // Four levels in all: Bronze, Silver, Gold and Platinum.
        waitFor("levels") { recycler.adapter?.itemCount == 4 }
        settle(300)
        // Only the first three are compared, because the fourth row may not be laid out yet.
        assertEquals(listOf("Bronze Level", "Silver Level", "Gold Level"), recycler.rowTexts(android.support.v4.R.id.title).take(3))
        // Gold, the level in progress: 6 of its 15 meetings; Silver passed (full); Platinum not reached (dimmed).
        val gold = recycler.getChildAt(2)
        assertEquals("15 " + context.getString(R.string.leaderboard_home_meetings_hint_text), gold.text(R.id.description))
        val goldBar = gold.findViewById<ProgressBar>(R.id.userProgress)
        assertEquals(6, goldBar.progress)
        assertEquals(15, goldBar.max)
        val silverBar = recycler.getChildAt(1).findViewById<ProgressBar>(R.id.userProgress)
        // A passed level shows a full bar: its progress equals its max.
        assertEquals(silverBar.max, silverBar.progress)
        recycler.scrollToPosition(3)
        settle(300)
        // After scrolling, child indexes shift, so the row is looked up by its adapter position.
        val platinum = recycler.findViewHolderForAdapterPosition(3)!!.itemView
        assertEquals("Platinum Level", platinum.text(android.support.v4.R.id.title))
        // Levels not yet reached are drawn at half opacity.
        assertEquals(0.5f, platinum.alpha)
    }

    @Test
    fun achievementsListUnlockedThenLocked() {
        userHash = signUp("badge@example.com").tokenHash!!
        submitMeeting(gamificationConfig(), 1)
        val home = openLeaderboardTab(null)
        home.requireView().findViewById<View>(R.id.achievementsBtn).performClick()
        val achievements = waitForFragment<AchievementsFragment>()
        val recycler = achievements.requireView().findViewById<RecyclerView>(R.id.achievementsRecycler)
        // Four items: two section headings and one achievement under each.
        waitFor("achievements") { recycler.adapter?.itemCount == 4 }
        settle(300)
        // The hidden "Marathon" is not listed until it is completed.
        assertEquals(listOf(context.getString(R.string.leaderboard_achievements_section_title_unlocked), "First meeting",
                context.getString(R.string.leaderboard_achievements_section_title_locked), "Keep Calm & Campaign"),
                recycler.rowTexts(R.id.title))
        // Back must return to the gamification home, whose custom toolbar title is checked next.
        main.onBackPressed()
        settle(300)
        assertEquals("gamification", main.supportActionBar!!.customView.text(R.id.activityTitle))
    }

    @Test
    fun candidateIsSearchedChosenConfirmedAndShownAtHome() {
        val home = openLeaderboardTab("candidate@example.com")
        val cfg = gamificationConfig()
        home.requireView().findViewById<View>(R.id.candidateContainerView).performClick()
        val candidates = waitForFragment<UserCandidateFragment>()
        val view = candidates.requireView()
        val recycler = view.findViewById<RecyclerView>(R.id.candidateRecycler)
        // The region has three candidates before any search.
        waitFor("candidates of the region") { recycler.adapter?.itemCount == 3 }
        view.findViewById<EditText>(R.id.searchView).setText("sanna")
        // Searching in lower case still finds the candidate, so the match ignores case.
        waitFor("search") { recycler.adapter?.itemCount == 1 }
        settle(300)
        assertEquals(listOf("Sanna Nieminen"), recycler.rowTexts(R.id.candidateName))
        recycler.getChildAt(0).performClick()
        settle(300)
        // The done action only appears once a candidate is picked.
        assertTrue(main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.done_item).isVisible)
        shadowOf(main).clickMenuItem(R.id.done_item)
        settle(200)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until the latest dialog is a new one, not the confirmation just answered.
        val success = waitFor("success dialog") { (ShadowDialog.getLatestDialog() as AlertDialog).takeIf { it !== confirm } }
        assertEquals(context.getString(R.string.leaderboard_select_candidate_select_success), success.message())
        // The choice is stored on the server as the player's team id.
        assertEquals("team-red", player(cfg)["team"].asJsonObject["id"].asString)
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The candidate screen is gone once its tag no longer resolves in the activity's fragment
        // manager.
        waitFor("home again") { main.supportFragmentManager.findFragmentByTag(UserCandidateFragment::class.java.canonicalName) == null }
        assertEquals("Sanna Nieminen", home.requireView().text(R.id.candidatesName))
        assertEquals("Sanna Nieminen", home.requireView().text(R.id.teamName))
    }

    @Test
    fun meetingIsPlacedCountedSubmittedAndRewarded() {
        userHash = signUp("meeting@example.com").tokenHash!!
        val cfg = gamificationConfig()
        call("POST", "/gamification/players/${cfg["player_id"].asString}/name", apiKey(cfg),
                json("name" to "Meri M.", "account" to cfg["account_id"].asString))
        val home = openLeaderboardTab(null)

        // First meeting, five participants, sent with a token that expired meanwhile: the 400 fetches
        // the config and the meeting is sent again, still with five; the server grants "First meeting"
        // and the level reached, Silver.
        Account.getAccountSettings().saveGamificationToken("expired")
        SdpGamificationStorage.instance.saveTokenRefreshTime(0)
        addMeeting(home, LatLng(60.6336, 24.8590), participants = 5)
        // The reward dialog is a child of the meeting screen, so it is looked up through that
        // fragment's own manager.
        val rewards = waitFor("rewards") {
            main.supportFragmentManager.findFragmentByTag(NewSDPMeetingFragment::class.java.canonicalName)
                    ?.childFragmentManager?.findFragmentByTag(AchievementsDialogFragment.TAG)?.view
        }
        settle(300)
        // Headings and items alternate: the achievement granted, then the level reached.
        assertEquals(listOf(context.getString(R.string.leaderboard_reward_achievement_granted_hint), "First meeting",
                context.getString(R.string.leaderboard_reward_new_level_hint), "Silver Level"),
                rewards.findViewById<RecyclerView>(R.id.rewardsRecycler).rowTexts(android.support.v4.R.id.title))
        rewards.findViewById<View>(R.id.contunieBtn).performClick()
        waitFor("meeting screen closed") { main.supportFragmentManager.findFragmentByTag(NewSDPMeetingFragment::class.java.canonicalName) == null }
        waitFor("home's count") { home.requireView().text(R.id.meetingCount).startsWith("5 ") }
        // Lists this player's stored events tagged as meetings.
        val meetings = call("GET", "/gamification/events?account=${cfg["account_id"].asString}&tag=had-meeting&player=${cfg["player_id"].asString}", apiKey(cfg)).asJsonArray
        assertEquals(1, meetings.size())
        val meeting = meetings[0].asJsonObject
        // The app sent the address resolved from the tapped point, not the raw coordinates.
        assertEquals("Asemankatu 1, 05800 Hyvinkää, Finland", meeting["data"].asJsonObject["address"].asString)
        // The first tag is the postcode part of that address.
        assertEquals("05800", meeting["tags"].asJsonArray[0].asString)
        // Points equal participants: five for this meeting.
        assertEquals(5, player(cfg)["points"].asInt)
        // After the retry the stored token is the config's api key.
        assertEquals(cfg["api_key"].asString, Account.getAccountSettings().getGamificationToken())

        // Second meeting, one participant: nothing granted, a plain confirmation; the home follows.
        val count = addMeeting(home, LatLng(60.6298, 24.8566), participants = 1)
        val confirmation = waitFor("confirmation") { (ShadowDialog.getLatestDialog() as AlertDialog).takeIf { it !== count } }
        assertEquals(context.getString(R.string.leaderboard_add_meeting_confirm_success_message), confirmation.message())
        // No rewards dialog this time: one more point reaches no new level or achievement.
        assertNull(main.supportFragmentManager.findFragmentByTag(NewSDPMeetingFragment::class.java.canonicalName)
                ?.childFragmentManager?.findFragmentByTag(AchievementsDialogFragment.TAG))
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("home's count") { home.requireView().text(R.id.meetingCount).startsWith("6 ") }
        // Points add up: 5 from the first meeting plus 1.
        assertEquals(6, player(cfg)["points"].asInt)
    }

    @Test
    fun meetingsHistoryListIsPagedAndTheMapSearchesInTheArea() {
        userHash = signUp("history@example.com").tokenHash!!
        val cfg = gamificationConfig()
        // Coordinates are "longitude,latitude"; this is the only meeting north of latitude 61,
        // which lets the map checks tell it apart.
        submitMeeting(cfg, 1, lonLat = "23.7610,61.4981", address = "Tampere")
        // Eleven more at the default point, submitted after it, so they are newer.
        for (i in 1..11) submitMeeting(cfg, 1, address = "Street $i")
        val home = openLeaderboardTab(null)
        home.requireView().findViewById<View>(R.id.meetingsHistoryBtn).performClick()
        val history = waitForFragment<MainMeetingsHistoryFragment>()

        // The list: the player's meetings, newest first under their day, ten a page.
        val list = waitForFragment<ListMeetingsFragment>(ListMeetingsFragment.TAG)
        val recycler = list.requireView().findViewById<RecyclerView>(R.id.meetingsRecyclerView)
        // Eleven items: ten meetings plus the heading of their day.
        waitFor("first page") { recycler.adapter?.itemCount == 11 }
        settle(300)
        assertEquals("Street 11", recycler.rowTexts(R.id.location).first())
        recycler.scrollBy(0, 10_000)
        // The second page brings the two oldest meetings, 13 items in all, with no new heading.
        waitFor("second page") { recycler.adapter?.itemCount == 13 }
        recycler.scrollToPosition(12)
        settle(300)
        // Newest first, so the first one submitted is last.
        assertEquals(listOf("Street 1", "Tampere"), recycler.rowTexts(R.id.location).takeLast(2))

        // The map: all the meetings, then only those in the area the camera moved to.
        history.requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        val map = waitForFragment<MeetingsMapFragment>(MeetingsMapFragment.TAG)
        val mapView = map.requireView().findViewById<MapView>(pro.theboard.hyvinka.R.id.mapview)
        // Waits until the northern meeting's marker is on the map, which shows that all meetings
        // were loaded.
        waitFor("markers") { mapView.markers.any { it.position.latitude > 61 } }
        val button = map.requireView().findViewById<View>(R.id.searchInThisLocation)
        // The area search button is hidden until the camera moves.
        assertFalse(button.isShown)
        // Clicking a southern marker moves the camera, and that brings up the button.
        mapView.performMarkerClick(mapView.markers.first { it.position.latitude < 61 })
        waitFor("search in this area") { button.isShown }
        button.performClick()
        // The area search must drop the northern marker and keep at least one.
        waitFor("markers of the area") { mapView.markers.isNotEmpty() && mapView.markers.none { it.position.latitude > 61 } }
    }

    @Test
    fun aStaleTokenFetchesTheConfigOnlyWhenTheRefreshTimeIsOld() {
        // Stores a token the server rejects, with valid ids; the refresh time stays 0 from the
        // reset.
        userHash = signUp("token@example.com").tokenHash!!
        val cfg = gamificationConfig()
        Account.getAccountSettings().apply {
            saveGamificationToken("stale")
            savePlayerId(cfg["player_id"].asString)
            saveGamificationAccountId(cfg["account_id"].asString)
        }
        // Never refreshed: the 400 fetches the config, then the profile loads.
        val home = openLeaderboardTab(null)
        // The rejected token was replaced by the config's api key.
        assertEquals(cfg["api_key"].asString, Account.getAccountSettings().getGamificationToken())

        // Refreshed a moment ago: a 400 only stops the spinner, the config is not fetched again.
        Account.getAccountSettings().saveGamificationToken("stale")
        // Marks the token as just refreshed, so the next 400 must not fetch the config.
        Account.getAccountSettings().saveGamificationTokenRefreshTime()
        submitMeeting(cfg, 6)
        pullToRefresh(home.requireView().findViewById(R.id.swiperefresh))
        waitFor("spinner stopped") { !home.requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isRefreshing }
        // Leaves time for any config fetch to happen; the token must still be the stale one.
        settle(1000)
        assertEquals("stale", Account.getAccountSettings().getGamificationToken())
        // The six meetings are not shown, because the refresh failed and was not retried.
        assertEquals("Bronze Level", home.requireView().text(R.id.userStatus))
    }

    /**
     * Signs up (unless [email] is null: then an account made before), loads the config as the splash
     * does, starts MainActivity and opens the leaderboard tab; returns its screen once the profile shows.
     */
    private fun openLeaderboardTab(email: String?): GamificationMainFragment {
        // With null, the caller has set userHash already.
        if (email != null) userHash = signUp(email).tokenHash!!
        Account.getUserProfile().setUserStatusInSystem(Account.UserLogStatus.LOG_IN)
        val repository = ApplicationConfigRepositoryImpl(ApplicationConfigDataSourceImpl(ApplicationConfigApiService(connectivity())))
        // Same as the splash: without a stored config, the fifth tab is not offered.
        assertTrue(awaitCall { repository.fetchApplicationConfig(Bundle()) }.settled()!!.isSuccessful)
        // The fetch completes before storage is updated, so the permission flag is polled.
        waitFor("config stored") { Account.getAccountSettings().isLeaderboardScreenPermitted }
        // setup() moves the activity through create, start and resume, so its views exist.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle(300)
        // The fifth bottom tab opens the gamification screen; it must be shown to be clickable.
        val tab = main.findViewById<View>(R.id.action_fifth_tab)
        assertTrue(tab.isShown)
        tab.performClick()
        val home = waitForFragment<GamificationMainFragment>()
        // The profile layout only appears once the player data has loaded.
        waitFor("profile") { home.requireView().findViewById<View>(R.id.contentProfileLayout).visibility == View.VISIBLE }
        return home
    }

    /** Places a meeting on the map and submits it; returns the participants dialog. */
    private fun addMeeting(home: GamificationMainFragment, point: LatLng, participants: Int): AlertDialog {
        home.requireView().findViewById<View>(R.id.newMeetingBtn).performClick()
        val screen = waitForFragment<NewSDPMeetingFragment>()
        val mapView = screen.requireView().findViewById<MapView>(pro.theboard.hyvinka.R.id.mapview)
        // The map needs the fragment resumed before a click on it is handled.
        waitFor("map") { screen.isResumed }
        settle(300)
        mapView.performMapClick(point)
        waitFor("place") { screen.location != null }
        // The done action is found by its visible text, searching only views that are shown.
        val done = waitFor("done action") { main.window.decorView.findShown { it is TextView && it.text == context.getString(R.string.done) } }
        done.performClick()
        settle(200)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val plus = dialog.findViewById<View>(R.id.rightToggleButton)!!
        // The count starts at 1, so five participants take four presses.
        repeat(participants - 1) {
            // The plus button is driven by touch down and up with the looper run in between, not
            // by performClick.
            plus.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0f, 0f, 0))
            ShadowLooper.idleMainLooper()
            plus.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0f, 0f, 0))
        }
        // The dialog shows the chosen number before it is confirmed.
        assertEquals(participants.toString(), dialog.findViewById<TextView>(R.id.infoView)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return dialog
    }

    /**
     * Null when the dialog has no message view.
     */
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Tag defaults to the class's canonical name; the fragment counts only once resumed with a
     * view.
     */
    private inline fun <reified F : Fragment> waitForFragment(tag: String = F::class.java.canonicalName!!): F =
            waitFor(F::class.java.simpleName) {
                (main.supportFragmentManager.findFragmentByTag(tag) as? F)?.takeIf { it.isResumed && it.view != null }
            }

    /** Lets the app run (as [until]) until [value] gives something other than null or false, and gives it. */
    private fun <T : Any> waitFor(what: String, value: () -> T?): T {
        var found: T? = null
        // Keeps the last value, so the caller gets what the condition saw.
        until(what) { found = value(); found != null && found != false }
        return found!!
    }

    /**
     * Reads the preview rows in order, skipping hidden ones, so an empty slot shortens the list.
     */
    private fun leaderboardRows(view: View): List<String> =
            listOf(R.id.leaderboard_1, R.id.leaderboard_2, R.id.leaderboard_3, R.id.leaderboard_4, R.id.leaderboard_5)
                    .map { view.findViewById<View>(it) }.filter { it.visibility == View.VISIBLE }.map { it.text(R.id.name) }

    private fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /**
     * Only attached rows are read, not the whole adapter; mapNotNull drops rows without that view,
     * such as headings.
     */
    private fun RecyclerView.rowTexts(id: Int): List<String> =
            (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    /**
     * Depth-first; a hidden parent prunes its whole subtree, so a match is always on screen.
     */
    private fun View.findShown(match: (View) -> Boolean): View? {
        if (!isShown) return null
        if (match(this)) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).findShown(match)?.let { return it }
        return null
    }

    /**
     * Puts the unexpected value in the failure message.
     */
    private fun assertNull(value: Any?) = assertTrue("expected nothing, got $value", value == null)

    // ---- the stand-in server, over HTTP ----

    private fun gamificationConfig(hash: String = userHash): JsonObject =
            call("GET", "/settings/gamification-config", mapOf("Authorization" to "CUSTOMER $hash")).asJsonObject

    private fun apiKey(cfg: JsonObject) = mapOf("api-key" to cfg["api_key"].asString)

    /**
     * Reads the player as the server stores it, keyed by the ids from the config.
     */
    private fun player(cfg: JsonObject): JsonObject =
            call("GET", "/gamification/players/${cfg["player_id"].asString}?account=${cfg["account_id"].asString}", apiKey(cfg))
                    .asJsonObject["player"].asJsonObject

    /**
     * Coordinates are "longitude,latitude"; the address is sent as a JSON string inside the body,
     * and visibility as an array.
     */
    private fun submitMeeting(cfg: JsonObject, count: Int, lonLat: String = "24.8590,60.6336", address: String = "Asemankatu 1") {
        val visibility = JsonArray().apply { add("05800") }
        call("POST", "/gamification/events", apiKey(cfg), json("account" to cfg["account_id"].asString,
                "player" to cfg["player_id"].asString, "address" to "{\"address\":\"$address\"}", "count" to count,
                "coordinates" to lonLat).apply { add("visibility", visibility) })
    }

    /**
     * Numbers stay JSON numbers; everything else is written as its string form.
     */
    private fun json(vararg pairs: Pair<String, Any>) = JsonObject().apply {
        pairs.forEach { (k, v) -> if (v is Number) addProperty(k, v) else addProperty(k, v.toString()) }
    }

    private fun call(method: String, path: String, headers: Map<String, String> = emptyMap(), body: JsonObject? = null): JsonElement {
        // The server's base URL comes from a system property; trimming a trailing slash stops it
        // doubling with the path.
        val connection = URL(System.getProperty(ApplicationUtil.SERVER_URL_PROPERTY).trimEnd('/') + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        headers.forEach { (k, v) -> connection.setRequestProperty(k, v) }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // Writing the body before reading responseCode is required, since reading the code
            // sends the request.
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = connection.responseCode
        // For codes of 400 and up, the body is only readable from errorStream; it goes into the
        // assertion message.
        val text = (if (code < 400) connection.inputStream else connection.errorStream).bufferedReader().readText()
        assertTrue("$method $path: $code $text", code < 400)
        // The body must be JSON; a parse failure throws.
        return JsonParser.parseString(text)
    }
}
