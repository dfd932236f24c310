/*
 * Loads a list of achievements from the network and shows it in a RecyclerView split into an
 * unlocked section followed by a locked section. onAttach builds the view-model factory from
 * config and gamification services, onActivityCreated uses it to get the view model, and
 * initializeViews wires the list, retry button and pull-to-refresh before starting the first load.
 * Each load awaits a LiveData from the view model, observes it until its first value and then
 * detaches. Success rebuilds the adapter contents; failure is ignored, retried after a settings
 * fetch, or shown as the empty view.
 */
package pro.theboard.common.sdp_leaderboard.achievements

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.button.MaterialButton
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import kotlinx.coroutines.launch

import pro.theboard.common.base.BaseFragment
import pro.theboard.common.sdp_leaderboard.ranking.DividerRankingDecoration
import pro.theboard.network.data.api.ApplicationConfigApiService
import pro.theboard.network.data.api.GamificationApiService
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.gamification.GamificationSettings
import pro.theboard.network.data.models.gamification.achievement.Achievement
import pro.theboard.network.data.repositories.ApplicationConfigRepositoryImpl
import pro.theboard.network.data.repositories.GamificationRepositoryImpl
import pro.theboard.network.data.store.ApplicationConfigDataSourceImpl
import pro.theboard.network.data.store.GamificationDataSourceImpl
import pro.theboard.network.internal.interceptors.ConnectivityInterceprorImpl
import pro.theboard.storage.Account
import pro.theboard.utils.extensions.setDisplayHomeAsUp

class AchievementsFragment : BaseFragment() {

    override fun getLayoutId() = R.layout.fragment_gamification_achievements

    /**
     * View-model factory, assigned only in onAttach when the context is non-null;
     * onActivityCreated reads it, so it must already be set by then.
     */
    private lateinit var gamificationRepository: ViewModelProvider.NewInstanceFactory

    private lateinit var viewModel : AchievemetsViewModel

    private lateinit var achievementsAdapter : AchievementAdapter

    /**
     * Kept in a field so the observer can remove itself; each load replaces it with a new
     * instance.
     */
    internal var achievementsObserver : Observer<LiveDataValueWrapper<List<Achievement>>>? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        activity?.setDisplayHomeAsUp(true)
        setTitle(Sydalio.getString(R.string.leaderboard_achievements_page_title, ""))

        // Each API service gets its own connectivity interceptor built from the attaching context.
        context?.let {
            val configService = ApplicationConfigApiService(ConnectivityInterceprorImpl(it))
            val configDataSource = ApplicationConfigDataSourceImpl(configService)

            val achievementsService = GamificationApiService(ConnectivityInterceprorImpl(it))
            val achievementsDataSource = GamificationDataSourceImpl(achievementsService)

            gamificationRepository = AchievemetsViewModelFactory(ApplicationConfigRepositoryImpl(configDataSource), GamificationRepositoryImpl(achievementsDataSource))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is scoped to this fragment, so the factory is only used the first time it
        // is created.
        viewModel = ViewModelProviders.of(this, gamificationRepository).get(AchievemetsViewModel::class.java)
    }

    override fun initializeViews() {

        // Retry hides the empty view first so it does not stay visible over a successful reload.
        view!!.findViewById<MaterialButton>(R.id.tryAgainBtn)?.setOnClickListener {
            view!!.findViewById<ConstraintLayout>(R.id.emptyView)?.visibility = View.GONE
            bindAchievementsData()
        }

        view!!.findViewById<SwipeRefreshLayout>(R.id.pullToRefreshLayout).apply {
            setOnRefreshListener {
                // The swipe spinner already shows progress, so the separate progress bar is hidden
                // during a pull-to-refresh.
                view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                bindAchievementsData()
            }
        }

        view!!.findViewById<RecyclerView>(R.id.achievementsRecycler)?.layoutManager = LinearLayoutManager(context)
        view!!.findViewById<RecyclerView>(R.id.achievementsRecycler)?.addItemDecoration(DividerRankingDecoration())

        achievementsAdapter = AchievementAdapter()
        view!!.findViewById<RecyclerView>(R.id.achievementsRecycler)?.adapter = achievementsAdapter

        bindAchievementsData()
    }

    internal fun bindAchievementsData() {
        launch {
            // The progress bar is shown only when the fragment is resumed and no swipe refresh is
            // running, so two spinners never appear together.
            if (isResumed && view!!.findViewById<SwipeRefreshLayout>(R.id.pullToRefreshLayout).isRefreshing.not())
                view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE

            val achievements = viewModel.getAchievements().await()

            achievementsObserver = Observer<LiveDataValueWrapper<List<Achievement>>> {
                when {
                    (it?.isSuccessful == true) -> doOnSuccess(it)
                    (it?.isSuccessful == false) -> doOnError(it.localizrMessage, it.code)
                }

                view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                view!!.findViewById<SwipeRefreshLayout>(R.id.pullToRefreshLayout)?.isRefreshing = false

                // Removing itself after the first value means each load handles exactly one
                // result, and repeated loads do not stack observers on the same LiveData.
                achievements.removeObserver(achievementsObserver!!)
            }

            achievements.observe(this@AchievementsFragment, achievementsObserver!!)
        }
    }

    /**
     * Code -1 is ignored; code 400 with a stored refresh time above 60000 fetches gamification
     * settings and then reloads; any other failure shows the empty view only when the list is
     * empty, so previously loaded items stay on screen.
     */
    internal fun doOnError(localizrMessage: String?, errCode: Int) {

        val gamificationTokenRefreshTime = Account.getAccountSettings().getGamificationTokenRefreshTime()

        when {
            (errCode == -1) -> Unit
            (errCode == 400) && (gamificationTokenRefreshTime > 60000) -> launch {

                val gamificationSettings = viewModel.getGamificationSettings().await()

                // Any emitted settings value, successful or not, triggers a reload, and
                // removeObservers drops every observer this fragment holds on that LiveData.
                gamificationSettings.observe(this@AchievementsFragment, Observer<LiveDataValueWrapper<GamificationSettings>> {
                    bindAchievementsData()
                    gamificationSettings.removeObservers(this@AchievementsFragment)
                })
            }
            else -> if (achievementsAdapter.itemCount == 0)
                view!!.findViewById<ConstraintLayout>(R.id.emptyView)?.visibility = View.VISIBLE
        }
    }

    /**
     * Rebuilds the list from the achievements sorted by name: completed ones go under the unlocked
     * header and non-completed ones under the locked header.
     */
    internal fun doOnSuccess(ranking: LiveDataValueWrapper<List<Achievement>>) {

        ranking.value?.let {

            val myAchievements = mutableListOf<AchievementAdapter.AchievementWrapper>()
            val achievementCategories = mutableListOf<AchievementAdapter.AchievementWrapper>()
            val unaccomplishedCategories = mutableListOf<AchievementAdapter.AchievementWrapper>()

            //add achievements section
            for (achievement in it.sortedWith(compareBy { it.name })) {

                val notAccomplishedSectionTitle = Sydalio.getString(R.string.leaderboard_achievements_section_title_locked, "")
                val accomplishedSectionTitle = Sydalio.getString(R.string.leaderboard_achievements_section_title_unlocked, "")

                val completedOn = achievement.actions?.completedOn

                // A HIDDEN achievement with no completedOn is skipped entirely; a HIDDEN one with
                // a completedOn value is listed as unlocked, like any other completed achievement.
                if ((achievement.actions != null && completedOn.isNullOrEmpty().not()) || achievement.category.equals("HIDDEN").not()) {
                    //hidden achievements are listed only once accomplished
                    if (achievement.actions != null && completedOn.isNullOrEmpty().not()) {
                        val accomplishedTitle = AchievementAdapter.AchievementWrapper(accomplishedSectionTitle, true)
                        // Each header is added only if an equal wrapper is not already in its
                        // list, so it appears once however many achievements fall under it.
                        if (!unaccomplishedCategories.contains(accomplishedTitle))
                            unaccomplishedCategories.add(accomplishedTitle)
                        achievementCategories.add(AchievementAdapter.AchievementWrapper(achievement, false))

                    } else {
                        val notAccomplishedTitle = AchievementAdapter.AchievementWrapper(notAccomplishedSectionTitle, true)
                        if (!myAchievements.contains(notAccomplishedTitle))
                            myAchievements.add(notAccomplishedTitle)
                        myAchievements.add(AchievementAdapter.AchievementWrapper(achievement, false))
                    }
                }
            }

            // Clearing first makes a refresh replace the list instead of appending to it.
            achievementsAdapter.clearAll()

            // Completed achievements are reordered by completedOn, compared as strings in
            // descending order; a null value becomes an empty string and sorts last.
            achievementCategories.sortedByDescending {
                (it.value as Achievement).actions?.completedOn ?: ""
            }.let {
                unaccomplishedCategories.addAll(it)
            }

            // The unlocked header and its achievements are added before the locked section.
            achievementsAdapter.addAchievements(unaccomplishedCategories)

            achievementsAdapter.addAchievements(myAchievements)
        }


        // This check also runs when the result value is null, which leaves the adapter unchanged.
        if (achievementsAdapter.itemCount == 0) {
            view!!.findViewById<ConstraintLayout>(R.id.emptyView)?.visibility = View.VISIBLE
        } else {
            view!!.findViewById<ConstraintLayout>(R.id.emptyView)?.visibility = View.GONE
        }

    }

    override fun onDestroyView() {
        // Undoes the title and up-navigation set in onAttach.
        restorePreviousTitle()
        activity?.setDisplayHomeAsUp(false)
        super.onDestroyView()
    }
}
