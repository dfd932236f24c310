/*
 * Drives the gamification home screen: a profile card with level progress, the chosen team, a
 * global mission, up to five challenge missions and a top-five leaderboard, plus buttons that push
 * detail screens. initializeViews builds the view holders, draws the locally saved profile and
 * calls bindProfile. A successful profile response saves the player, redraws the card and then
 * starts the mission and leaderboard loads, whose results arrive through updateMissionView and
 * updateLeaderboardView. Network results come back as LiveData observed against this fragment, and
 * failures go through doOnError, which either fetches settings again and retries or only stops the
 * refresh spinner. The saved account profile is shared state: local edits such as a new name or an
 * extra meeting are written to it before the server copy replaces it.
 */
package pro.theboard.common.sdp_leaderboard

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.button.MaterialButton
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.AppCompatSpinner
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.threeten.bp.LocalDate
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.temporal.ChronoUnit

import pro.theboard.common.base.BaseFragment
import pro.theboard.common.custom_views.dialogs.FieldConfirmDialog
import pro.theboard.common.sdp_leaderboard.achievements.AchievementsFragment
import pro.theboard.common.sdp_leaderboard.leaderboard.LeaderboardFragment
import pro.theboard.common.sdp_leaderboard.meeting_history.MainMeetingsHistoryFragment
import pro.theboard.common.sdp_leaderboard.meeting_history.list.ListMeetingsFragment
import pro.theboard.common.sdp_leaderboard.new_meeting.NewSDPMeetingFragment
import pro.theboard.common.sdp_leaderboard.ranking.RankingFragment
import pro.theboard.common.sdp_leaderboard.user_candidates.UserCandidateFragment
import pro.theboard.network.data.api.ApplicationConfigApiService
import pro.theboard.network.data.api.GamificationApiService
import pro.theboard.network.data.models.gamification.leaderboard.LeaderData
import pro.theboard.network.data.models.gamification.leaderboard.Scores
import pro.theboard.network.data.models.gamification.meeting.Meeting
import pro.theboard.network.data.models.gamification.mission.Mission
import pro.theboard.network.data.models.gamification.mission.MissionProgressValue
import pro.theboard.network.data.models.gamification.player.Path
import pro.theboard.network.data.models.gamification.player.Player
import pro.theboard.network.data.models.gamification.player.Team
import pro.theboard.network.data.repositories.ApplicationConfigRepositoryImpl
import pro.theboard.network.data.repositories.GamificationRepositoryImpl
import pro.theboard.network.data.store.ApplicationConfigDataSourceImpl
import pro.theboard.network.data.store.GamificationDataSourceImpl
import pro.theboard.network.internal.interceptors.ConnectivityInterceprorImpl
import pro.theboard.storage.Account
import pro.theboard.utils.extensions.addFragment
import pro.theboard.utils.extensions.beginViewVisibilityTransition
import pro.theboard.utils.extensions.showActionBar

/**
 * The view holders are lateinit, so the setup calls in initializeViews must run before any fill,
 * handle or update method touches them; otherwise the access throws
 * UninitializedPropertyAccessException.
 */
class GamificationMainFragment : BaseFragment() {

    override fun getLayoutId(): Int = R.layout.fragment_sdp_leaderboard
    /**
     * Despite its name, this holds the view model factory. It is built in onAttach and read in
     * onActivityCreated, so attach must have had a non-null context by then.
     */
    private lateinit var gamificationRepository: ViewModelProvider.NewInstanceFactory
    /**
     * The profile, name and settings coroutine blocks all await calls on this, so none of them may
     * run before onActivityCreated assigns it. It is internal, so code in the same module that
     * receives this fragment can read it.
     */
    internal lateinit var viewModel: MainGamificationViewModel

    // Data Assemble
    private lateinit var globalChallengeViewHolder: GlobalChalengeViewHolder
    /**
     * Profile card views. setupProfileView builds it, and it is read by fillProfile,
     * handleCandidate, handleNewMeeting and the name dialog flow.
     */
    private lateinit var profileViewHolder: ProfileViewHolder
    /**
     * Team name label and the tappable team card. It is built first in initializeViews because
     * setupProfileView and fillProfile write to it.
     */
    private lateinit var candidateViewHolder: CandidateViewHolder
    /**
     * Leaderboard views. The spinner listener, updateLeaderboardView and assembleLeaderboard
     * toggle its list, progress bar and more button.
     */
    internal lateinit var leaderboardViewHolder: LeaderboardViewHolder
    /**
     * Challenge views. updateChallenges switches its progress bar and list, while the rows
     * themselves are filled through fresh lookups in assembleMissions.
     */
    internal lateinit var missionsViewHolder: MissionsViewHolder

    /**
     * Name of the path in the last non-empty leaderboard. It is printed in every row's team column
     * and passed to LeaderboardFragment by the more button. It stays null until a leaderboard with
     * entries arrives.
     */
    private var companyNameIndividual: String? = null
    /**
     * Spinner index shared by the leaderboard listener, bindLeaderboard, applyLeaderboardItem and
     * the more button. The value 0 means personal, 1 region and 2 candidate; any other value falls
     * back to the personal handling.
     */
    private var leaderboardSelectedPosition = 0

    // Data Storage
    private var globalMissionProgress: MissionProgressValue? = null

    // UI
    private var nameConfirmDialog: FieldConfirmDialog? = null
    /**
     * Team last returned through receiveResult. It is handed to the meetings history screen and
     * stays null until a team result arrives.
     */
    private var candidates: Team? = null

    /**
     * Creates one data source and repository for application config and one for gamification, then
     * wraps both in the factory. If context is null, nothing is assigned.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (null != context) {
            // Each API service gets its own connectivity interceptor, both built from the same
            // context.
            val applicationService = ApplicationConfigDataSourceImpl(ApplicationConfigApiService.invoke(ConnectivityInterceprorImpl(context)))
            val gamificationDataSource = GamificationDataSourceImpl(GamificationApiService.invoke(ConnectivityInterceprorImpl(context)))
            gamificationRepository = GamificationViewModelFactory(ApplicationConfigRepositoryImpl(applicationService), GamificationRepositoryImpl(gamificationDataSource))
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so the factory only creates a new MainGamificationViewModel
        // when the fragment does not already hold one.
        viewModel = ViewModelProviders.of(this, gamificationRepository).get(MainGamificationViewModel::class.java)
    }

    /**
     * Sets up the action bar and every card's views and click handlers, then starts the first load
     * with the refresh spinner already showing.
     */
    override fun initializeViews() {
        setTitle("gamification")
        activity?.showActionBar()

        // Must come before setupProfileView, which shows or hides candidateViewHolder's container
        // while it sets up the profile card.
        setupCandidateView()
        setupGlobalChallengeView()
        setupProfileView()
        setupRankingView()
        setupLeaderboardView()
        setupMissionsView()
        setupAchievementsView()
        setupMeetingsHistoryView()
        setupNewMeetingView()

        // Pull-to-refresh reloads only the profile. A successful profile load then chains to the
        // missions and the leaderboard.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)?.setOnRefreshListener {
            bindProfile()
        }

        // The spinner is shown before the first request. It is cleared by a successful profile
        // load, or by doOnError when no retry is started.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)?.isRefreshing = true

        bindProfile()
    }

    /**
     * Wraps the global mission views. The whole block starts GONE and is only shown by
     * updateGlobalMission once it has progress data.
     */
    private fun setupGlobalChallengeView() {
        globalChallengeViewHolder = GlobalChalengeViewHolder(view?.findViewById(R.id.globalMissionTitle),
            view?.findViewById(R.id.globalMissionRegionName),
            view?.findViewById(R.id.globalMissionRemainder),
            view?.findViewById(R.id.globalMissionTotalCount),
            view?.findViewById(R.id.globalMissionProgress),
            view?.findViewById(R.id.globalMissionLayout))

        requireView().findViewById<FrameLayout>(R.id.globalMissionBlock)?.visibility = View.GONE

    }

    /**
     * Wraps the challenge views and gives the filter spinner its challenge names. No selection
     * listener is attached to that spinner.
     */
    private fun setupMissionsView() {
        missionsViewHolder = MissionsViewHolder(view?.findViewById(R.id.missionTitle),
            view?.findViewById(R.id.missionProgressBar),
            view?.findViewById(R.id.contentMissionContainer),
            view?.findViewById(R.id.missionDropDown),
            view?.findViewById(R.id.contentMissionLayout),
            view?.findViewById(R.id.contentContainerMissionsLayout),
            view?.findViewById(R.id.missionMoreBtn),
            view?.findViewById(R.id.mission_1),
            view?.findViewById(R.id.mission_2),
            view?.findViewById(R.id.mission_3),
            view?.findViewById(R.id.mission_4),
            view?.findViewById(R.id.mission_5))

        // Nothing else in this class makes these two views visible again.
        missionsViewHolder.moreBtn?.visibility = View.GONE
        missionsViewHolder.missionDropDown?.visibility = View.INVISIBLE

        val adapter = ArrayAdapter(activity, R.layout.spinner_selected_textview, android.R.id.text1,
            Sydalio.getStringArray(resources, R.array.sdp_gamification_challenges))
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        missionsViewHolder.missionDropDown?.setAdapter(adapter)
    }

    /**
     * Builds the leaderboard holder and a three-entry filter spinner. Picking an entry reloads the
     * rows, and the more button opens the full leaderboard.
     */
    private fun setupLeaderboardView() {
        leaderboardViewHolder = LeaderboardViewHolder(view?.findViewById(R.id.leaderboardDropDown),
            view?.findViewById(R.id.leaderboardMoreBtn),
            view?.findViewById(R.id.contentLeaderboardContainer),
            view?.findViewById(R.id.contentContainerLeaderboardLayout),
            view?.findViewById(R.id.contentLeaderboardLayout),
            view?.findViewById(R.id.leaderboardProgressBar),
            view?.findViewById(R.id.leaderboard_1),
            view?.findViewById(R.id.leaderboard_2),
            view?.findViewById(R.id.leaderboard_3),
            view?.findViewById(R.id.leaderboard_4),
            view?.findViewById(R.id.leaderboard_5))

        // Entry order fixes the position codes used everywhere else: 0 personal, 1 region, 2
        // candidate. Reordering this array would break the scoreType mapping and the own-row
        // highlighting in applyLeaderboardItem.
        val spinnersArray = arrayOf(Sydalio.getString(R.string.leaderboard_meetings_history_filter_personal, ""),
            Sydalio.getString(R.string.leaderboard_meetings_history_filter_region, ""),
            Sydalio.getString(R.string.leaderboard_home_filter_candidate, ""))

        val adapter = ArrayAdapter(activity, R.layout.spinner_selected_textview, android.R.id.text1, spinnersArray)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        leaderboardViewHolder.leaderboardDropDown?.setAdapter(adapter)

        // Position 0 is selected without animation before the listener is attached.
        leaderboardViewHolder.leaderboardDropDown?.setSelection(0, false)
        leaderboardViewHolder.leaderboardDropDown?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            // Stores the new position and swaps the list for the progress bar while the request
            // runs. updateLeaderboardView hides the bar again, and assembleLeaderboard shows the
            // list when rows arrive.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                leaderboardSelectedPosition = position
                leaderboardViewHolder.moreBtn?.visibility = View.INVISIBLE
                leaderboardViewHolder.contentContainerLeaderboardLayout?.beginViewVisibilityTransition(leaderboardViewHolder.contentLeaderboardContainer,
                    visibility = View.INVISIBLE)
                leaderboardViewHolder.contentContainerLeaderboardLayout?.beginViewVisibilityTransition(leaderboardViewHolder.leaderboardProgressBar,
                    visibility = View.VISIBLE)
                val args = Bundle()
                // Uses the same mapping as bindLeaderboard: position 1 gives Scores.REGION.
                // Because Path.TAG is put here, bindLeaderboard does not derive it a second time.
                val scoreType: String = when (leaderboardSelectedPosition) {
                    0 -> Scores.INDIVIDUAL
                    1 -> Scores.REGION
                    2 -> Scores.CANDIDATE
                    else -> Scores.INDIVIDUAL
                }
                args.putString(Path.TAG, scoreType)
                bindLeaderboard(args)
            }
        }

        // Hands the full leaderboard screen the path name of the last loaded list and the current
        // filter index, so it can open on the same filter.
        leaderboardViewHolder.moreBtn?.setOnClickListener {
            val arguments = Bundle()
            arguments.putString(Team.TAG, companyNameIndividual)
            arguments.putInt(Scores.TAG, leaderboardSelectedPosition)
            activity?.addFragment(LeaderboardFragment.newInstance(arguments), LeaderboardFragment::class.java.canonicalName,
                true)
        }
    }

    /**
     * Wraps the profile views, wires the missing-name prompt, and draws the saved profile before
     * any network result arrives.
     */
    private fun setupProfileView() {
        profileViewHolder = ProfileViewHolder(view?.findViewById(R.id.userName),
            view?.findViewById(R.id.userNameAlert),
            view?.findViewById(R.id.userStatus),
            view?.findViewById(R.id.teamName),
            view?.findViewById(R.id.meetingCount),
            view?.findViewById(R.id.remainder),
            view?.findViewById(R.id.totalCount),
            view?.findViewById(R.id.userProgress),
            view?.findViewById(R.id.contentProfileLayout))

        profileViewHolder.userNameAlert?.setOnClickListener {
            showNameDialog()
        }

        // The saved profile must exist at this point, or the !! throws NullPointerException.
        val playerProfile = Account.getAccountSettings().getGamificationProfile()!!
        fillProfile(playerProfile)

        // A profile without an id shows the two placeholder images in place of the profile and
        // team cards. bindProfileBlock switches them back after a successful load.
        if (playerProfile.id.isNullOrEmpty()) {
            requireView().findViewById<ImageView>(R.id.profileLayoutHolder)?.visibility = View.VISIBLE
            profileViewHolder.contentProfileLayout?.visibility = View.INVISIBLE
            requireView().findViewById<ImageView>(R.id.candidateLayoutHolder)?.visibility = View.VISIBLE
            candidateViewHolder.candidateContainerView?.visibility = View.INVISIBLE
        } else {
            profileViewHolder.contentProfileLayout?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.profileLayoutHolder)?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.candidateLayoutHolder)?.visibility = View.GONE
            candidateViewHolder.candidateContainerView?.visibility = View.VISIBLE
        }
    }

    /**
     * Looks the views up inside the scroll container. Tapping the team card opens the team picker.
     */
    private fun setupCandidateView() {
        val scrollLayout: ConstraintLayout = requireView().findViewById(R.id.scrollLeaderboardContainer)
        candidateViewHolder = CandidateViewHolder(scrollLayout.findViewById(R.id.candidatesName),
            scrollLayout.findViewById(R.id.candidateContainerView))

        candidateViewHolder.candidateContainerView?.setOnClickListener {
            activity?.addFragment(UserCandidateFragment(), UserCandidateFragment::class.java.canonicalName,
                true)
        }
    }

    /**
     * Tapping the level status text opens the ranking screen.
     */
    private fun setupRankingView() {
        val scrollLayout: ConstraintLayout = requireView().findViewById(R.id.scrollLeaderboardContainer)
        scrollLayout.findViewById<TextView>(R.id.userStatus)?.setOnClickListener {
            activity?.addFragment(RankingFragment(), RankingFragment::class.java.canonicalName,
                true)
        }
    }

    /**
     * Opens the achievements screen on top of this one.
     */
    private fun setupAchievementsView() {
        val scrollLayout: ConstraintLayout = requireView().findViewById(R.id.scrollLeaderboardContainer)
        scrollLayout.findViewById<MaterialButton>(R.id.achievementsBtn)?.setOnClickListener {
            activity?.addFragment(AchievementsFragment(), AchievementsFragment::class.java.canonicalName,
                true)
        }
    }

    /**
     * Passes the last returned team, which may still be null, to the meetings history screen under
     * Team.TAG.
     */
    private fun setupMeetingsHistoryView() {
        val scrollLayout: ConstraintLayout = requireView().findViewById(R.id.scrollLeaderboardContainer)
        scrollLayout.findViewById<MaterialButton>(R.id.meetingsHistoryBtn)?.setOnClickListener {
            val fragmentBundle = Bundle()
            fragmentBundle.putParcelable(Team.TAG, candidates)
            activity?.addFragment(MainMeetingsHistoryFragment.newInstance(fragmentBundle),
                MainMeetingsHistoryFragment::class.java.canonicalName,
                true)
        }
    }

    /**
     * Goes through openNewMeetingScreen, so a player with no name is asked for one before the form
     * opens.
     */
    private fun setupNewMeetingView() {
        requireView().findViewById<MaterialButton>(R.id.newMeetingBtn)?.setOnClickListener {
            openNewMeetingScreen()
        }
    }

    /**
     * Dispatches results from the pushed screens by bundle key. The first matching branch wins, so
     * a bundle holding both Team.TAG and Meeting.TAG is treated only as a team result. A null
     * bundle or one with none of these keys is ignored.
     */
    override fun receiveResult(bndl: Bundle?) {
        if (null != bndl) {
            when {
                bndl.containsKey(UserCandidateFragment::class.java.canonicalName) -> askUserCandidate()
                bndl.containsKey(Team.TAG) -> handleCandidate(bndl)
                bndl.containsKey(Meeting.TAG) -> handleNewMeeting(bndl)
                // Goes back one step before opening the new meeting form.
                bndl.containsKey(ListMeetingsFragment.NEW_MEETING) -> {
                    activity?.onBackPressed()
                    openNewMeetingScreen(bndl)
                }
            }
        }
    }

    /**
     * Opens the new meeting form only when the saved profile has a name, and otherwise shows the
     * name dialog instead.
     */
    private fun openNewMeetingScreen(bndl: Bundle = Bundle.EMPTY) {
        // A missing profile also counts as no name: ?.name gives null, and isNullOrEmpty is true
        // for null.
        val isUserNamePresent = !Account.getAccountSettings().getGamificationProfile()?.name.isNullOrEmpty()
        if (isUserNamePresent) {
            activity?.addFragment(NewSDPMeetingFragment(), NewSDPMeetingFragment::class.java.canonicalName, true)
        } else {
            showNameDialog()
        }
    }

    /**
     * Only shown while the fragment is resumed, so a call made in the background shows nothing.
     * The dialog cannot be cancelled and is only dismissed from updatePlayerBlock after the server
     * accepts the player.
     */
    private fun showNameDialog() {
        if (isResumed) {
            nameConfirmDialog = FieldConfirmDialog(activity as Context, false).also { nDialog ->
                nDialog.setCancelable(false)
                nDialog.setHint(Sydalio.getString(R.string.settings_name, ""))
                nDialog.setInputType(InputType.TYPE_CLASS_TEXT)
                nDialog.setTitle(Sydalio.getString(R.string.leaderboard_home_provide_name_popup_title, ""))
                nDialog.setDescription(Sydalio.getString(R.string.leaderboard_home_provide_name_popup_message, ""))
                nDialog.setConfirmationCallback(object : FieldConfirmDialog.OnReplyConfirmation {
                    override fun onReplyConfirmation(result: String?) {
                        // An empty or null reply does nothing here, so the dialog stays until a
                        // name is given and saved.
                        if (!result.isNullOrEmpty()) {
                            // The name must be saved locally first, because updatePlayer sends the
                            // locally saved profile.
                            updateAccName(result)
                            updatePlayer()
                        }
                    }
                })
                nDialog.setOnDismissListener { }
                nDialog.show()
            }
        }
    }

    /**
     * Writes the name into the saved profile and stores it. The profile must exist, or the !!
     * throws NullPointerException.
     */
    internal fun updateAccName(name: String) {
        val gamificationProfile = Account.getAccountSettings().getGamificationProfile()!!
        gamificationProfile.name = name
        Account.getAccountSettings().saveGamificationProfile(gamificationProfile)
    }

    /**
     * Starts the name upload. Its observer retries by calling this method again.
     */
    private fun updatePlayer() {
        launch(block = updatePlayerBlock())
    }

    /* Simple candidate handling */

    internal fun askUserCandidate() {
        // A missing profile or team both count as having no team.
        val accountSettings = Account.getAccountSettings()
        val hasNoCandidate = accountSettings.getGamificationProfile()?.team?.name.isNullOrEmpty()
        // once asked - ignore
        if (!accountSettings.isUserCandidateAsk() && hasNoCandidate) {
            activity?.addFragment(UserCandidateFragment(), UserCandidateFragment::class.java.canonicalName,
                true)
            // The flag is saved after opening, so later calls skip the picker even if the player
            // left it without choosing.
            Account.getAccountSettings().saveAskUserCandidate(true)
        }
    }

    /**
     * Shows the team from the result, or the "not selected" text when the bundle holds none, in
     * both the team card and the profile card. It then reloads the leaderboard under the current
     * filter.
     */
    private fun handleCandidate(bndl: Bundle) {
        val candidateName = Sydalio.getString(R.string.leaderboard_home_candidate_not_selected, "")
        candidates = bndl.getParcelable(Team.TAG)
        candidateViewHolder.candidatesName?.apply {
            Sydalio.setText(this, candidates?.name ?: candidateName)
        }
        profileViewHolder.teamName?.apply {
            Sydalio.setText(this, candidates?.name ?: candidateName)
        }
        // Uses the current position's score type, because the default fresh Bundle has no
        // Path.TAG.
        bindLeaderboard()
    }

    /* ~~~~ HANDLE NEW MEETING ~~~~ */

    private fun handleNewMeeting(bndl: Bundle) {
        // Counts the new meeting locally for immediate feedback, then reloads the profile from the
        // server. The saved profile must exist, or the !! throws NullPointerException.
        val player = Account.getAccountSettings().getGamificationProfile()!!

        // For example, 12 points become 13, shown as "13" followed by the total-meetings hint.
        val points = player.points + 1
        player.points = points

        val nextLevel = player.nextLevel

        nextLevel?.requirement?.let {
            it.currentPoints++
        }

        // Saved before drawing, so the stored copy matches the screen until bindProfile replaces
        // both with the server's player.
        Account.getAccountSettings().saveGamificationProfile(player)

        val totalHintText = Sydalio.getString(R.string.leaderboard_home_total_meeting_hint_text, "")
        val meetingsHintText = Sydalio.getString(R.string.leaderboard_home_meetings_hint_text, "")
        val remainderHintText = Sydalio.getString(R.string.leaderboard_home_remaining_meeting_hint_text, "")

        profileViewHolder.meetingCount?.apply {
            Sydalio.setText(this, player.points.toString() + " $totalHintText")
        }

        player.nextLevel?.let { level ->
            level.requirement?.let {
                val pointCount = it.currentPoints
                // currentPoints was already incremented above. E.g. currentPoints 3 of 10 becomes
                // 4, shown as "4/10" with 6 remaining, as the bar shows it.
                profileViewHolder.totalCount?.apply {
                    Sydalio.setText(this, "$meetingsHintText $pointCount/${it.points}")
                }
                profileViewHolder.remainder?.apply {
                    Sydalio.setText(this, "$remainderHintText ${it.points - pointCount}")
                }
                // The max is set before the progress so the value is measured against the new
                // requirement.
                profileViewHolder.userProgress?.max = it.points
                profileViewHolder.userProgress?.progress = it.currentPoints
            }
        }
        // The server's answer overwrites these local increments through fillProfile and saves its
        // own copy.
        bindProfile()
    }

    /* ~~~~~~~~~ UPDATE GAMIFICATION CHAIN ~~~~~~~~~ */

    internal fun bindMissions(bndl: Bundle = Bundle.EMPTY) {
        // The challenges block is shown before the request. updateMissionView hides it again when
        // no GLOBAL mission comes back.
        requireView().findViewById<FrameLayout>(R.id.challengesBlock)?.visibility = View.VISIBLE
        launch(block = bindMissionsBlock(bndl))
    }

    /**
     * The bundle is passed to getGamificationProfile. Bundle.EMPTY cannot be written to, which is
     * fine here because nothing is put into it.
     */
    internal fun bindProfile(bndl: Bundle = Bundle.EMPTY) {
        launch(block = bindProfileBlock(bndl))
    }

    /**
     * Redraws the whole profile card from a player, and is used for both the saved copy and each
     * server reply. The name label and the missing-name prompt are toggled so that exactly one of
     * them is shown.
     */
    internal fun fillProfile(user: Player) {
        if (!user.name.isNullOrEmpty()) {
            profileViewHolder.userNameAlert?.visibility = View.GONE
            profileViewHolder.userName?.apply {
                Sydalio.setText(this, user.name)
            }
            profileViewHolder.userName?.visibility = View.VISIBLE
        } else {
            profileViewHolder.userName?.visibility = View.GONE
            profileViewHolder.userNameAlert?.visibility = View.VISIBLE
        }
        val totalHintText = Sydalio.getString(R.string.leaderboard_home_total_meeting_hint_text, "")
        profileViewHolder.meetingCount?.apply {
            Sydalio.setText(this, user.points.toString() + " $totalHintText")
        }
        val level = user.level
        level?.let {
            // The level's color value is applied directly as the status text color.
            profileViewHolder.userStatus?.setTextColor(it.color)
        }

        user.level?.let {
            if (it.name != null) {
                profileViewHolder.userStatus?.apply {
                    Sydalio.setText(this, user.level?.name)
                }
            }
        }
        val team = user.team
        val teamName = team?.name

        // An empty team name shows the "not selected" text in both the team card and the profile
        // card.
        if (teamName.isNullOrEmpty()) {
            val undefineCompanyText = Sydalio.getString(R.string.leaderboard_home_candidate_not_selected, "")
            candidateViewHolder.candidatesName?.apply {
                Sydalio.setText(this, undefineCompanyText)
            }
            profileViewHolder.teamName?.apply {
                Sydalio.setText(this, undefineCompanyText)
            }
        } else {
            candidateViewHolder.candidatesName?.apply {
                Sydalio.setText(this, team?.name)
            }
            profileViewHolder.teamName?.apply {
                Sydalio.setText(this, team?.name)
            }
        }

        // This suffix stays empty when there is no next level. It is only read in the requirement
        // branch below, which also needs a next level.
        val nextLevelTextDivider = StringBuilder()
        user.nextLevel?.let {
            profileViewHolder.userProgress?.apply {
                // Tints the progress bar with the next level's color using LIGHTEN blending.
                progressDrawable?.setColorFilter(it.getColor(), PorterDuff.Mode.LIGHTEN)
            }
            nextLevelTextDivider.apply {
                append(Sydalio.getString(R.string.leaderboard_home_to_next_level_hint, ""))
                append(" ")
                append(it.name)
            }
        }

        // For example, a requirement of 10 with currentPoints 4 shows the meetings hint with
        // "4/10", and a remainder of "6" followed by the to-next-level hint and the level name.
        // Without a requirement, all three progress views are hidden.
        if (null != user.nextLevel?.requirement) {
            profileViewHolder.totalCount?.visibility = View.VISIBLE
            profileViewHolder.remainder?.visibility = View.VISIBLE
            profileViewHolder.userProgress?.visibility = View.VISIBLE
            user.nextLevel?.requirement?.let { requirement ->
                val meetingsHintText = Sydalio.getString(R.string.leaderboard_home_meetings_hint_text, "")
                profileViewHolder.totalCount?.apply {
                    Sydalio.setText(this, "$meetingsHintText ${requirement.currentPoints}/${requirement.points}")
                }
                profileViewHolder.remainder?.apply {
                    Sydalio.setText(this, (requirement.points - requirement.currentPoints).toString() + " $nextLevelTextDivider")
                }
                profileViewHolder.userProgress?.max = requirement.points
                profileViewHolder.userProgress?.progress = requirement.currentPoints
            }
        } else {
            profileViewHolder.totalCount?.visibility = View.GONE
            profileViewHolder.remainder?.visibility = View.GONE
            profileViewHolder.userProgress?.visibility = View.GONE
        }
    }

    /**
     * The default must be a fresh Bundle, because Path.TAG may be put into it below and
     * Bundle.EMPTY rejects writes.
     */
    internal fun bindLeaderboard(bndl: Bundle = Bundle()) {
        requireView().findViewById<FrameLayout>(R.id.leaderboardBlock)?.visibility = View.VISIBLE
        // A caller's own Path.TAG is kept, which is how the spinner listener passes its choice.
        // Otherwise the score type comes from leaderboardSelectedPosition.
        if (!bndl.containsKey(Path.TAG)) {
            val scoreType: String = when (leaderboardSelectedPosition) {
                0 -> Scores.INDIVIDUAL
                1 -> Scores.REGION
                2 -> Scores.CANDIDATE
                else -> Scores.INDIVIDUAL
            }
            bndl.putString(Path.TAG, scoreType)
        }
        launch(block = bindLeaderboardBlock(bndl))
    }

    /**
     * Decides whether a failed request is retried. With the default errCode of -1 nothing at all
     * happens, so the refresh spinner keeps its current state.
     */
    internal fun doOnError(localizrMessage: String = "", errCode: Int = -1, onSuccess: (Bundle) -> Unit) {
        val timeToLive = Account.getAccountSettings().getGamificationTokenRefreshTime()
        if (errCode != -1) {
            when (errCode) {
                // Only code 400 can retry, and only when the saved refresh-time value is above
                // 60,000. For example, 90,000 fetches the settings again and then calls onSuccess,
                // while 30,000 just stops the spinner.
                400 -> if (timeToLive > 60_000L) {
                    launch(block = doOnErrorBlock(onSuccess))
                } else {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)?.isRefreshing = false
                }
                else -> {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)?.isRefreshing = false
                }
            }
        }
    }

    /**
     * Sends the locally saved name to the server. The player it returns is saved and shown.
     */
    private fun updatePlayerBlock(): suspend CoroutineScope.() -> Unit = {
        val data = viewModel.updatePlayer().await()
        if (!data.hasActiveObservers()) data.observe(this@GamificationMainFragment, Observer {
            // A null result goes to doOnError with no code, and code 999 re-sends at once. Other
            // failures get code-based handling, and success saves and shows the player.
            when {
                // With no code passed, doOnError does nothing, so a null result is not retried.
                it == null -> doOnError { updatePlayer() }
                // Code 999 retries straight away, without going through doOnError or its
                // refresh-time check.
                !it.isSuccessful && it.code == 999 -> updatePlayer()
                !it.isSuccessful -> doOnError(it.localizrMessage, it.code) { updatePlayer() }
                else -> it.value?.let { player ->
                    Account.getAccountSettings().saveGamificationProfile(player)
                    fillProfile(player)
                    nameConfirmDialog?.dismiss()
                }
            }
        })
    }

    /**
     * Loads the player's profile, saves and shows it, then loads the missions and the leaderboard.
     */
    private fun bindProfileBlock(bndl: Bundle): suspend CoroutineScope.() -> Unit = {
        val data = viewModel.getGamificationProfile(bndl).await()
        if (!data.hasActiveObservers()) data.observe(this@GamificationMainFragment, Observer {
            // A null result, code 999 and other failures are handled as in updatePlayerBlock,
            // except that the retry is a BindProfileRetryFunction built on this fragment.
            when {
                it == null -> doOnError(onSuccess = BindProfileRetryFunction(this@GamificationMainFragment))
                // Code 999 reloads the profile at once and keeps the spinner running.
                !it.isSuccessful && it.code == 999 -> bindProfile()
                !it.isSuccessful -> doOnError(it.localizrMessage, it.code, BindProfileRetryFunction(this@GamificationMainFragment))
                else -> {
                    it.value?.let { player ->
                        Account.getAccountSettings().saveGamificationProfile(player)
                        fillProfile(player)
                        // Undoes the placeholder state that setupProfileView shows for a profile
                        // without an id.
                        profileViewHolder.contentProfileLayout?.visibility = View.VISIBLE
                        requireView().findViewById<ImageView>(R.id.profileLayoutHolder)?.visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.candidateLayoutHolder)?.visibility = View.GONE
                        candidateViewHolder.candidateContainerView?.visibility = View.VISIBLE
                    }
                    // The spinner stops on any successful result, even one with no player value.
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)?.isRefreshing = false
                    // Missions and the leaderboard load only after a successful profile load,
                    // using default bundles.
                    bindMissions()
                    bindLeaderboard()
                }
            }
        })
    }

    /**
     * Runs bindMissionData with this fragment and the bundle inside the launched coroutine.
     */
    private fun bindMissionsBlock(bndl: Bundle): suspend CoroutineScope.() -> Unit = {
        bindMissionData(this@GamificationMainFragment, bndl)
    }

    /**
     * Runs bindLeaderboardData with this fragment and the bundle inside the launched coroutine.
     */
    private fun bindLeaderboardBlock(bndl: Bundle): suspend CoroutineScope.() -> Unit = {
        bindLeaderboardData(this@GamificationMainFragment, bndl)
    }

    /**
     * Fetches the gamification settings again, which renews the token, saves the refresh time and
     * then runs onSuccess once.
     */
    private fun doOnErrorBlock(onSuccess: (Bundle) -> Unit): suspend CoroutineScope.() -> Unit = {
        val settings = viewModel.getGamificationSettings().await()
        settings.observe(this@GamificationMainFragment, Observer {
            // Any emission counts as success, whatever its content. The refresh time is stored
            // before the retry runs.
            Account.getAccountSettings().saveGamificationTokenRefreshTime()
            onSuccess(Bundle())
            // Removing the observers after the first emission keeps a later emission on the same
            // LiveData from repeating the retry.
            settings.removeObservers(this@GamificationMainFragment)
        })
    }

    /* ~~~~~~~~~ LEADERBOARD UI ~~~~~~~~~ */

    internal fun updateLeaderboardView(leaders: Scores?) {
        // A null result hides the whole list area. Otherwise the rows are filled before the area
        // is shown.
        when (leaders) {
            null -> {
                leaderboardViewHolder.contentLeaderboardLayout?.visibility = View.GONE
            }
            else -> {
                assembleLeaderboard(leaders)
                leaderboardViewHolder.contentLeaderboardLayout?.visibility = View.VISIBLE
            }
        }

        // The progress bar is hidden in both cases, ending the loading state that the spinner
        // listener started.
        leaderboardViewHolder.contentContainerLeaderboardLayout?.beginViewVisibilityTransition(leaderboardViewHolder.leaderboardProgressBar,
            visibility = View.GONE)
    }

    /**
     * Fills one row, or hides it when there is no entry. The text colors mark the row that belongs
     * to the current account under the active filter.
     */
    private fun applyLeaderboardItem(leaderboardItem: View, item: LeaderData?, companyName: String = "") {
        when (item) {
            null -> leaderboardItem.visibility = View.GONE
            else -> {
                leaderboardItem.visibility = View.VISIBLE
                leaderboardItem.findViewById<TextView?>(R.id.leaderBoardPlace).apply {
                    Sydalio.setText(this, item.rank.toString())
                }
                leaderboardItem.findViewById<TextView?>(R.id.name).apply {
                    // A name that is null, empty or only whitespace is shown as the
                    // anonymous-player text.
                    Sydalio.setText(this, if (item.name?.trim().isNullOrEmpty())
                        Sydalio.getString(R.string.leaderboard_home_leaderboard_list_anonymous_player, "")
                    else item.name)
                }
                // Every row shows the same path name, not a per-entry team.
                leaderboardItem.findViewById<TextView?>(R.id.team).apply {
                    Sydalio.setText(this, companyName)
                }
                leaderboardItem.findViewById<TextView?>(R.id.meetingCount).apply {
                    Sydalio.setText(this, item.score.toString())
                }

                val accountCandidate = Account.getAccountSettings().getGamificationProfile()?.team?.name
                // The own row is matched by player id on the personal filter, by entry id against
                // the region name on the region filter, and by entry name against the team name on
                // the candidate filter. Only the candidate match ignores case. Kotlin's nullable
                // equals treats two nulls as equal.
                val isAccount = when (leaderboardSelectedPosition) {
                    0 -> item.player.equals(Account.getAccountSettings().getPlayerId(), false)
                    1 -> item.id.equals(Account.getAccountSettings().getRegionName(), false)
                    2 -> item.name.equals(accountCandidate, true)
                    else -> false
                }

                // Both branches set all five colors, so a reused row view never keeps the
                // highlight from an earlier list.
                if (isAccount) {
                    leaderboardItem.findViewById<TextView?>(R.id.name)?.setTextColor(Color.WHITE)
                    leaderboardItem.findViewById<TextView?>(R.id.leaderBoardPlace)?.setTextColor(Color.WHITE)
                    leaderboardItem.findViewById<TextView?>(R.id.meetingCount)?.setTextColor(Color.WHITE)
                    leaderboardItem.findViewById<TextView?>(R.id.team)?.setTextColor(Color.WHITE)
                    leaderboardItem.findViewById<TextView?>(R.id.meetingTag)?.setTextColor(Color.WHITE)
                } else {
                    // Requires an attached activity, or the !! throws NullPointerException.
                    val colorRes = ContextCompat.getColor(activity!!, R.color.c7c7cc)
                    leaderboardItem.findViewById<TextView?>(R.id.name)?.setTextColor(Color.BLACK)
                    leaderboardItem.findViewById<TextView?>(R.id.leaderBoardPlace)?.setTextColor(Color.BLACK)
                    leaderboardItem.findViewById<TextView?>(R.id.meetingCount)?.setTextColor(Color.BLACK)
                    leaderboardItem.findViewById<TextView?>(R.id.team)?.setTextColor(colorRes)
                    leaderboardItem.findViewById<TextView?>(R.id.meetingTag)?.setTextColor(colorRes)
                }

            }
        }
    }

    /**
     * Fills the five fixed rows from the start of the list and shows the more button only when
     * there are more entries. An empty list, or a fragment without a view, instead hides the rows
     * and the button.
     */
    private fun assembleLeaderboard(leaders: Scores) {
        if (!leaders.leaderboard.isNullOrEmpty() && view != null) {
            // Stored for the more button, and defaults to an empty string when the result has no
            // path.
            companyNameIndividual = leaders.path?.name ?: ""
            for (index in 0..5) {
                // Entries beyond the list end give null, which hides that row. For example, with 3
                // entries, rows 4 and 5 are hidden.
                val item = if (index < leaders.leaderboard.size) leaders.leaderboard[index] else null
                when (index) {
                    0 -> applyLeaderboardItem(requireView().findViewById(R.id.leaderboard_1), item, companyNameIndividual!!)
                    1 -> applyLeaderboardItem(requireView().findViewById(R.id.leaderboard_2), item, companyNameIndividual!!)
                    2 -> applyLeaderboardItem(requireView().findViewById(R.id.leaderboard_3), item, companyNameIndividual!!)
                    3 -> applyLeaderboardItem(requireView().findViewById(R.id.leaderboard_4), item, companyNameIndividual!!)
                    4 -> applyLeaderboardItem(requireView().findViewById(R.id.leaderboard_5), item, companyNameIndividual!!)
                }
            }

            when {
                // With 5 entries, 5 >= 5 holds and the button is hidden. With 6 entries, it is
                // shown.
                5 >= leaders.leaderboard.size -> leaderboardViewHolder.moreBtn?.visibility = View.GONE
                else -> leaderboardViewHolder.moreBtn?.visibility = View.VISIBLE
            }

            leaderboardViewHolder.contentContainerLeaderboardLayout?.beginViewVisibilityTransition(leaderboardViewHolder.contentLeaderboardContainer,
                visibility = View.VISIBLE)
        } else {
            // On the empty path the first row stays INVISIBLE, keeping its space, while rows 2 to
            // 5 are GONE.
            leaderboardViewHolder.moreBtn?.visibility = View.GONE
            for (index in 0..5) {
                when (index) {
                    0 -> requireView().findViewById<View>(R.id.leaderboard_1).visibility = View.INVISIBLE
                    1 -> requireView().findViewById<View>(R.id.leaderboard_2).visibility = View.GONE
                    2 -> requireView().findViewById<View>(R.id.leaderboard_3).visibility = View.GONE
                    3 -> requireView().findViewById<View>(R.id.leaderboard_4).visibility = View.GONE
                    4 -> requireView().findViewById<View>(R.id.leaderboard_5).visibility = View.GONE
                }
            }
        }
    }

    /* ~~~~~~~~~ MISSION UI ~~~~~~~~~ */

    internal fun updateMissionView(missions: List<Mission>?) {
        // Sorts missions by category: GLOBAL goes to the global card, HIDDEN is dropped, and
        // everything else, including a null category, becomes a challenge. Both matches are
        // case-sensitive.
        val globalMission = ArrayList<Mission>()
        val challenges = ArrayList<Mission>()

        missions?.forEach {
            when {
                it.category.equals("GLOBAL", false) -> globalMission.add(it)
                // The GLOBAL check here can never match, because the branch above already takes
                // GLOBAL missions.
                !(it.category.equals("HIDDEN", false) || it.category.equals("GLOBAL", false)) -> {
                    challenges.add(it)
                }
            }
        }

        // With no global mission, globalMissionProgress keeps its previous value, which
        // updateGlobalMission then draws again.
        if (globalMission.isEmpty()) {
            requireView().findViewById<FrameLayout>(R.id.challengesBlock)?.visibility = View.GONE
        } else {
            // Only the first GLOBAL mission's progress is used, and it can be null when that
            // mission has no progress data.
            globalMissionProgress = globalMission[0].progress?.progressData
            requireView().findViewById<FrameLayout>(R.id.challengesBlock)?.visibility = View.VISIBLE
        }
        // The global card is drawn before the challenges, and both run even when missions is null.
        updateGlobalMission()
        updateChallenges(challenges)
    }

    /**
     * With challenges, the rows are filled and the progress bar is swapped for the list. With
     * none, the challenge area is hidden.
     */
    private fun updateChallenges(missions: ArrayList<Mission>) {

        if (missions.isNotEmpty()) {
            assembleMissions(missions)
            missionsViewHolder.contentMissionLayout?.visibility = View.VISIBLE
            missionsViewHolder.contentContainerMissionsLayout?.run {
                beginViewVisibilityTransition(missionsViewHolder.missionProgressBar,
                    visibility = View.INVISIBLE)
                beginViewVisibilityTransition(missionsViewHolder.contentMissionContainer,
                    visibility = View.VISIBLE)
            }
        } else {
            missionsViewHolder.contentMissionLayout?.visibility = View.GONE
        }
    }

    /**
     * Draws the stored global mission progress. With no progress, the bar gets max 1 and the text
     * and layout are left as they were.
     */
    private fun updateGlobalMission() {
        val remainderText = StringBuilder(Sydalio.getString(R.string.leaderboard_home_remaining_meeting_hint_text, ""))
        val totalText = Sydalio.getString(R.string.leaderboard_home_meetings_hint_text, "")
        val max = globalMissionProgress?.required ?: 1
        val completed = globalMissionProgress?.completed ?: 0
        globalChallengeViewHolder.userProgress?.max = max
        // The bar's progress is only set once completed is above 2% of required. For example, with
        // 100 required, 2 completed leaves the bar's earlier value and 3 sets it.
        if (max.toDouble() * 0.02 < completed.toDouble()) {
            globalChallengeViewHolder.userProgress?.progress = completed
        }

        globalMissionProgress?.let {
            globalChallengeViewHolder.globalMissionLayout?.visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.globalMissionBlock)?.visibility = View.VISIBLE
            globalChallengeViewHolder.userProgress?.progressDrawable?.setColorFilter(Color.WHITE,
                PorterDuff.Mode.LIGHTEN)
            globalChallengeViewHolder.totalCount?.apply {
                Sydalio.setText(this, "$totalText ${it.completed}/${it.required}")
            }
            globalChallengeViewHolder.remainder?.apply {
                Sydalio.setText(this, "$remainderText ${it.required - it.completed}")
            }
            // The remaining count is hidden once completed reaches required. For example, 20 of 50
            // shows "20/50" and 30 remaining, while 50 of 50 hides the remainder.
            globalChallengeViewHolder.remainder?.visibility = if (it.required <= it.completed) View.INVISIBLE else View.VISIBLE

        }
    }

    /**
     * Fills the five fixed mission rows in list order, and does nothing when the fragment has no
     * view.
     */
    private fun assembleMissions(missions: List<Mission>?) {
        if (view != null) {
            for (index in 0..5) {
                // A null list or an index past its end gives null, which hides that row.
                val item = if (null == missions || index >= missions.size) null else missions[index]
                when (index) {
                    0 -> applyMissionItem(requireView().findViewById(R.id.mission_1), item)
                    1 -> applyMissionItem(requireView().findViewById(R.id.mission_2), item)

                    2 -> applyMissionItem(requireView().findViewById(R.id.mission_3), item)
                    3 -> applyMissionItem(requireView().findViewById(R.id.mission_4), item)
                    4 -> applyMissionItem(requireView().findViewById(R.id.mission_5), item)
                }
            }
        }
    }

    private fun applyMissionItem(missionItem: View, item: Mission?) {
        // Rows are also hidden whenever the fragment is not resumed, so a result that arrives in
        // the background clears every row.
        if (item == null || !isResumed) {
            missionItem.visibility = View.GONE
        } else {
            missionItem.visibility = View.VISIBLE
            if (!item.name.isNullOrEmpty()) {
                missionItem.findViewById<TextView?>(R.id.titleChallengeItem)?.apply {
                    Sydalio.setText(this, item.name)
                }
            } else {
                missionItem.findViewById<TextView?>(R.id.titleChallengeItem)?.apply {
                    visibility = View.GONE
                }
            }
            missionItem.findViewById<TextView?>(R.id.meetingCount)?.apply {
                // This field shows the mission id.
                Sydalio.setText(this, item.id)
            }

            item.active?.let {
                // The time left is only shown when both ends of the active period are present.
                // Only the end date is used.
                if (!it.from.isNullOrEmpty() && !item.active.to.isNullOrEmpty()) {
                    // The end must be a full ISO date-time with an offset or zone, or parse throws
                    // DateTimeParseException.
                    val to = ZonedDateTime.parse(item.active.to)

                    val localNote = StringBuilder()
                    // Measured from the start of today to the end time, counting whole units only.
                    val months = ChronoUnit.MONTHS.between(LocalDate.now().atStartOfDay(), to)
                    // For example, from January 10 to March 5 is 1 whole month, giving "1" plus
                    // the months text. January 25 gives 0 months, so 15 days is shown. A past end
                    // date gives a negative day count.
                    if (months > 0) {
                        localNote.append(months)
                        localNote.append(" ")
                        localNote.append(Sydalio.getString(R.string.mounts, ""))
                    } else {
                        localNote.append(ChronoUnit.DAYS.between(LocalDate.now().atStartOfDay(), to))
                        localNote.append(" ")
                        localNote.append(Sydalio.getString(R.string.days, ""))
                    }

                    missionItem.findViewById<TextView?>(R.id.daysLeft)?.apply {
                        Sydalio.setText(this, localNote.toString())
                    }

                }
            }

            missionItem.findViewById<View>(R.id.share)?.setOnClickListener { }
            missionItem.findViewById<TextView?>(pro.theboard.hyvinka.R.id.description)?.apply {
                Sydalio.setText(this, item.description)
            }

            val remainderText = StringBuilder(Sydalio.getString(R.string.leaderboard_home_remaining_meeting_hint_text, ""))
            val totalText = Sydalio.getString(R.string.leaderboard_home_meetings_hint_text, "")
            val pBar = missionItem.findViewById<ProgressBar?>(R.id.userMissionProgress)
            pBar?.progressDrawable?.setColorFilter(Color.WHITE, PorterDuff.Mode.LIGHTEN)
            val max = item.progress?.progressData?.required ?: 1
            val completed = item.progress?.progressData?.completed ?: 0
            pBar?.max = max
            // Uses the same 2% rule as updateGlobalMission: with the default max of 1, any
            // completed value of 1 or more sets the bar.
            if (max.toDouble() * 0.02 < completed.toDouble()) {
                pBar?.progress = completed
            }

            item.progress?.progressData?.let {
                missionItem.findViewById<TextView?>(R.id.totalCount)?.apply {
                    Sydalio.setText(this, "$totalText ${it.completed}/${it.required}")
                }
                missionItem.findViewById<TextView?>(R.id.remainder)?.apply {
                    Sydalio.setText(this, "$remainderText ${it.required - it.completed}")
                }
                // The remaining count is hidden once completed reaches or exceeds required.
                missionItem.findViewById<TextView?>(R.id.remainder)?.visibility = if (it.required <= it.completed) View.INVISIBLE else View.VISIBLE

            }
        }
    }

    /**
     * The mission card views. Each can be null because the lookups go through the nullable view.
     */
    data class MissionsViewHolder(val title: View?,
                                  val missionProgressBar: View?,
                                  val contentMissionContainer: ViewGroup?,
                                  val missionDropDown: AppCompatSpinner?,
                                  val contentMissionLayout: View?,
                                  val contentContainerMissionsLayout: ConstraintLayout?,
                                  val moreBtn: View?,
                                  val mission_1: View?,
                                  val mission_2: View?,
                                  val mission_3: View?,
                                  val mission_4: View?,
                                  val mission_5: View?)

    /**
     * The global mission card views, looked up the same nullable way.
     */
    data class GlobalChalengeViewHolder(val title: TextView?,
                                        val regionName: TextView?,
                                        val remainder: TextView?,
                                        val totalCount: TextView?,
                                        val userProgress: ProgressBar?,
                                        val globalMissionLayout: View?)

    /**
     * The leaderboard card views. The five row fields are not read, because assembleLeaderboard
     * looks the rows up again.
     */
    data class LeaderboardViewHolder(val leaderboardDropDown: AppCompatSpinner?,
                                     val moreBtn: View?,
                                     val contentLeaderboardContainer: ViewGroup?,
                                     val contentContainerLeaderboardLayout: ConstraintLayout?,
                                     val contentLeaderboardLayout: View?,
                                     val leaderboardProgressBar: View?,
                                     val leaderboard_1: View?,
                                     val leaderboard_2: View?,
                                     val leaderboard_3: View?,
                                     val leaderboard_4: View?,
                                     val leaderboard_5: View?)

    /**
     * The profile card views written by fillProfile and handleNewMeeting.
     */
    data class ProfileViewHolder(val userName: TextView?,
                                 val userNameAlert: TextView?,
                                 val userStatus: TextView?,
                                 val teamName: TextView?,
                                 val meetingCount: TextView?,
                                 val remainder: TextView?,
                                 val totalCount: TextView?,
                                 val userProgress: ProgressBar?,
                                 val contentProfileLayout: View?)

    /**
     * The team label and the tappable team card container.
     */
    data class CandidateViewHolder(val candidatesName: TextView?,
                                   val candidateContainerView: View?)
}
