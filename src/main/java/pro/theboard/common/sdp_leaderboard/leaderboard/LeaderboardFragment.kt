/*
 * Shows a paged leaderboard for one scoring filter and team. onAttach builds a view-model factory
 * from two repositories, onActivityCreated obtains the view model with it, and initializeViews
 * reads the arguments, wires the list, pull-to-refresh and retry button, then loads the first
 * page. Each load writes the path into the view model's bndl and observes the leaderboard LiveData
 * it returns. When the user scrolls to the end, the adapter's item count is stored as the offset
 * and another page is requested, until listIsFull is set. A 400 error with a large refresh time
 * fetches gamification settings first and then reloads.
 */
package pro.theboard.common.sdp_leaderboard.leaderboard

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.arch.lifecycle.ViewModelProvider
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
import pro.theboard.common.sdp_leaderboard.meeting_history.list.ListMeetingsFragment
import pro.theboard.common.sdp_leaderboard.ranking.DividerRankingDecoration
import pro.theboard.network.data.api.ApplicationConfigApiService
import pro.theboard.network.data.api.GamificationApiService
import pro.theboard.network.data.models.gamification.leaderboard.Scores
import pro.theboard.network.data.models.gamification.player.Path
import pro.theboard.network.data.models.gamification.player.Team
import pro.theboard.network.data.repositories.ApplicationConfigRepositoryImpl
import pro.theboard.network.data.repositories.GamificationRepositoryImpl
import pro.theboard.network.data.store.ApplicationConfigDataSourceImpl
import pro.theboard.network.data.store.GamificationDataSourceImpl
import pro.theboard.network.internal.interceptors.ConnectivityInterceprorImpl
import pro.theboard.storage.Account
import pro.theboard.utils.extensions.setDisplayHomeAsUp

class LeaderboardFragment : BaseFragment() {

    /**
     * Chosen from filterId in initializeViews and written under Path.TAG before every load.
     */
    private lateinit var pathId: String
    private lateinit var team: String
    /**
     * Read from the arguments under Scores.TAG and also passed to the adapter.
     */
    private var filterId: Int = 0

    private lateinit var viewModel: LeaderboardViewModel
    /**
     * Holds the LeaderboardViewModelFactory built in onAttach, and is set only when the context is
     * non-null. It must be set before onActivityCreated, or the lateinit access there throws.
     */
    private lateinit var gamificationRepository: ViewModelProvider.NewInstanceFactory
    private lateinit var leaderboardAdapter: LeaderboardAdapter

    //loads more items if set to false / loading is non-stop until last item is got
    private var listIsFull: Boolean = false

    override fun getLayoutId(): Int = R.layout.fragment_leaderboard

    /**
     * Builds both repositories on the attaching context, each with its own connectivity
     * interceptor, and joins them in one factory.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        activity?.setDisplayHomeAsUp(true)
        setTitle(Sydalio.getString(R.string.leaderboard_home_leaderboard_text, ""))
        context?.run {
            val titleFactory = ApplicationConfigRepositoryImpl(
                    ApplicationConfigDataSourceImpl(ApplicationConfigApiService.invoke(ConnectivityInterceprorImpl(this)))
            )
            val refreshTokenFactory = GamificationRepositoryImpl(GamificationDataSourceImpl(GamificationApiService.invoke(ConnectivityInterceprorImpl(this))))

            gamificationRepository = LeaderboardViewModelFactory(titleFactory, refreshTokenFactory)
        }
    }

    /**
     * Undoes the home-as-up setting that onAttach turned on.
     */
    override fun onDestroyView() {
        activity?.setDisplayHomeAsUp(false)
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The provider is scoped to this fragment, so the same view model, and the offset kept in
        // its bndl, is reused while the fragment lives.
        viewModel = ViewModelProviders.of(this, gamificationRepository)[LeaderboardViewModel::class.java]
    }


    //region Private methods
    override fun initializeViews() {
        // With no arguments, team is empty and filterId is 0.
        team = arguments?.getString(Team.TAG) ?: ""
        filterId = arguments?.getInt(Scores.TAG) ?: 0

        // For example, 1 selects Scores.REGION, and an unknown value such as 5 falls back to
        // Scores.INDIVIDUAL.
        pathId = when (filterId) {
            0 -> Scores.INDIVIDUAL
            1 -> Scores.REGION
            2 -> Scores.CANDIDATE
            else -> Scores.INDIVIDUAL
        }

        //configure widgets
        view!!.findViewById<MaterialButton>(R.id.tryAgainBtn)?.setOnClickListener {
            // Clears the end-of-list flag and the stored offset, so the reload asks for the first
            // page again.
            listIsFull = false
            viewModel.bndl.remove(ListMeetingsFragment.OFFSET)

            view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            view!!.findViewById<ConstraintLayout>(R.id.emptyView)?.visibility = View.GONE

            bindLeaderboardData()
        }

        view!!.findViewById<SwipeRefreshLayout>(R.id.pullToRefreshLayout).setOnRefreshListener {
            // Pull-to-refresh does the same reset, but it also empties the adapter. It hides the
            // progress bar because the swipe spinner already shows loading.
            listIsFull = false
            viewModel.bndl.remove(ListMeetingsFragment.OFFSET)

            view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            view!!.findViewById<ConstraintLayout>(R.id.emptyView)?.visibility = View.GONE
            (leaderboardAdapter).run {
                clear()
                notifyDataSetChanged()
            }

            bindLeaderboardData()
        }

        view!!.run {

            //configure list
            findViewById<RecyclerView>(R.id.leaderboardRecycler)?.layoutManager = LinearLayoutManager(this@LeaderboardFragment.context)
            // onScrollListener is a getter, so every read builds a new listener. It is read only
            // here, so only one is attached.
            findViewById<RecyclerView>(R.id.leaderboardRecycler)?.addItemDecoration(DividerRankingDecoration())
            findViewById<RecyclerView>(R.id.leaderboardRecycler)?.addOnScrollListener(onScrollListener)
            // activity!! throws if the fragment is not attached when views are initialized.
            leaderboardAdapter = LeaderboardAdapter(activity!!, team, filterId)
            findViewById<RecyclerView>(R.id.leaderboardRecycler)?.adapter = leaderboardAdapter


            //mark pull to refresh as spinning
            findViewById<SwipeRefreshLayout>(R.id.pullToRefreshLayout).isRefreshing = true
        }

        // The swipe spinner is already set to refreshing, so this first load shows no progress
        // bar.
        bindLeaderboardData()
    }

    private val onScrollListener
        get() = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                preloadNewItems()
            }
        }

    private fun preloadNewItems() {
        // Only runs while resumed, because the view!! lookups below would throw after the view is
        // gone.
        if (isResumed) {
            val layoutManager = view!!.findViewById<RecyclerView>(R.id.leaderboardRecycler).layoutManager as LinearLayoutManager
            // Adding 1 turns the last visible index into a count. With 20 rows and row 19 visible,
            // 20 >= 20, so the next page is requested.
            val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition() + 1

            view!!.findViewById<SwipeRefreshLayout>(R.id.pullToRefreshLayout).let {
                // A load is skipped while the list is full, a refresh is spinning or the progress
                // bar shows. This keeps one scroll burst from sending duplicate requests.
                listIsFull || it.isRefreshing || view!!.findViewById<ProgressBar>(R.id.progressBar).visibility == View.VISIBLE
            }.let {
                if (!it) {
                    if (lastVisibleItemPosition >= leaderboardAdapter.itemCount) {
                        // The offset is the count already shown, so with 20 rows the next page
                        // starts at 20.
                        viewModel.bndl.putInt(ListMeetingsFragment.OFFSET, leaderboardAdapter.itemCount)
                        bindLeaderboardData()
                    }
                }
            }
        }
    }


    //loads the leaderboard of the selected path, starting at the offset kept in the view model
    private fun bindLeaderboardData() {
        if (isResumed) {
            // Shows the progress bar only when the swipe spinner is not running, so two indicators
            // never show at once.
            if (!view!!.findViewById<SwipeRefreshLayout>(R.id.pullToRefreshLayout).isRefreshing) {
                view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            }
        }

        launch {
            // The path is stored before the leaderboard is awaited, so the request uses the
            // current filter.
            viewModel.bndl.putString(Path.TAG, pathId)

            viewModel.leaderboard.await().run {
                // The observer is attached only when none is active. Repeated loads therefore
                // don't stack observers that would each add the same page again.
                if (!hasActiveObservers()) {
                    observe(this@LeaderboardFragment, Observer {
                        it?.run {
                            if (isSuccessful) {
                                doOnLeaderboardSuccess(value)
                            } else {
                                doOnLeaderboardError(localizrMessage, code)
                            }
                        }

                        // Both indicators are cleared after every emission, including a null one.
                        view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                        view!!.findViewById<SwipeRefreshLayout>(R.id.pullToRefreshLayout)?.isRefreshing = false
                    })
                }
            }
        }
    }

    private fun doOnLeaderboardSuccess(scores: Scores?) {
        scores?.run {
            if (leaderboard != null) {
                leaderboardAdapter.addCollection(leaderboard)

                // Paging stops once the adapter holds totalCount rows, for example 45 of 45 after
                // the third page.
                if (totalCount == leaderboardAdapter.itemCount) listIsFull = true

                // The empty view is shown only when no rows have loaded at all.
                if (leaderboardAdapter.itemCount == 0) {
                    view!!.findViewById<ConstraintLayout>(R.id.emptyView)?.visibility = View.VISIBLE
                } else {
                    view!!.findViewById<ConstraintLayout>(R.id.emptyView)?.visibility = View.GONE
                }
            }
        }
    }

    private fun doOnLeaderboardError(localizrMessage: String?, errCode: Int) {
        val refreshTime = Account.getAccountSettings().getGamificationTokenRefreshTime()
        // Code -1 is ignored. The observer has already hidden the indicators, and the current rows
        // stay.
        when (errCode) {
            -1 -> {
            }      //ignore error & wait for system to establish connection again
            else -> {
                // Only a 400 with a stored refresh time above 60000 triggers the settings fetch,
                // and any other error falls to the else branch.
                if (errCode == 400 && refreshTime > 60000L) {//Bad Request
                    //get new token
                    launch {
                        viewModel.getGamificationSettings().await().run {
                            observe(this@LeaderboardFragment, Observer {
                                // Saves the refresh time, reloads the leaderboard, then detaches
                                // the observer so it reacts to just one settings emission.
                                Account.getAccountSettings().saveGamificationTokenRefreshTime()
                                bindLeaderboardData()

                                removeObservers(this@LeaderboardFragment)
                            })
                        }
                    }
                } else {
                    // Other errors keep the rows already shown and show the empty view only when
                    // nothing has loaded.
                    if (leaderboardAdapter.itemCount == 0) {
                        view!!.findViewById<ConstraintLayout>(R.id.emptyView)?.visibility = View.VISIBLE
                    }
                }
            }
        }
    }
    //endregion Private methods


    companion object {
        /**
         * The bundle is expected to carry a Team.TAG string and a Scores.TAG int, which
         * initializeViews reads.
         */
        fun newInstance(bndl: Bundle): LeaderboardFragment {
            val fragment = LeaderboardFragment()
            fragment.arguments = bndl
            return fragment
        }
    }
}
