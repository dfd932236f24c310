/*
 * Shows a leaderboard ranking in a RecyclerView, with a progress bar, pull-to-refresh and an empty
 * view that offers a retry. onAttach builds a view-model factory over the config and gamification
 * repositories, and onActivityCreated needs that factory to get RankingViewModel, so attach must
 * come first. initializeViews wires the listeners and the adapter, then calls bindRankingData,
 * which awaits the ranking LiveData and sends each result to doOnSuccess or doOnError. The adapter
 * is state shared by both paths: its item count decides whether the empty view shows.
 */
package pro.theboard.common.sdp_leaderboard.ranking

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
import pro.theboard.network.data.api.ApplicationConfigApiService
import pro.theboard.network.data.api.GamificationApiService
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.gamification.player.Level
import pro.theboard.network.data.repositories.ApplicationConfigRepositoryImpl
import pro.theboard.network.data.repositories.GamificationRepositoryImpl
import pro.theboard.network.data.store.ApplicationConfigDataSourceImpl
import pro.theboard.network.data.store.GamificationDataSourceImpl
import pro.theboard.network.internal.interceptors.ConnectivityInterceprorImpl
import pro.theboard.storage.Account
import pro.theboard.utils.extensions.setDisplayHomeAsUp

class RankingFragment : BaseFragment() {

    private lateinit var viewModel: RankingViewModel
    /**
     * Set only when onAttach gets a non-null context, and read in onActivityCreated.
     */
    private lateinit var gamificationRepository: ViewModelProvider.NewInstanceFactory
    private lateinit var rankingAdapter: RankingAdapter
    /**
     * Read once when the fragment is built; its points go to the adapter, or 0 when the profile is
     * null.
     */
    private val profile = Account.getAccountSettings().getGamificationProfile()
    override fun getLayoutId(): Int = R.layout.fragment_gamification_ranking

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        activity?.setDisplayHomeAsUp(true)
        setTitle(Sydalio.getString(R.string.leaderboard_ranking_title, ""))
        context?.let {
            val appConfigStore = ApplicationConfigDataSourceImpl(ApplicationConfigApiService.invoke(ConnectivityInterceprorImpl(it)))
            val gamificationStore = GamificationDataSourceImpl(GamificationApiService.invoke(ConnectivityInterceprorImpl(it)))
            gamificationRepository = RankingViewModelFactory(ApplicationConfigRepositoryImpl(appConfigStore), GamificationRepositoryImpl(gamificationStore))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoping the view model to this fragment lets ViewModelProviders hand back the same
        // instance when the fragment is recreated.
        viewModel = ViewModelProviders.of(this, gamificationRepository).get(RankingViewModel::class.java)
    }

    override fun onDestroyView() {
        // Undoes the home-as-up button that onAttach turned on.
        activity?.setDisplayHomeAsUp(false)
        super.onDestroyView()
    }

    override fun initializeViews() {
        requireView().findViewById<MaterialButton>(R.id.tryAgainBtn)?.setOnClickListener {
            requireView().findViewById<ConstraintLayout>(R.id.emptyView).visibility = View.GONE
            bindRankingData()
        }
        // The swipe indicator already shows progress, so the centred progress bar is hidden before
        // reloading.
        requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefreshLayout)?.setOnRefreshListener {
            requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            bindRankingData()
        }
        requireView().findViewById<RecyclerView>(R.id.rankingRecycler)?.layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rankingRecycler)?.addItemDecoration(DividerRankingDecoration())
        rankingAdapter = RankingAdapter(profile?.points ?: 0)
        requireView().findViewById<RecyclerView>(R.id.rankingRecycler)?.adapter = rankingAdapter
        bindRankingData()
    }

    internal fun bindRankingData() {
        launch {
            // The progress bar is shown only when the fragment is resumed and no swipe refresh is
            // running, so two indicators never show at once.
            if (isResumed && !requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefreshLayout).isRefreshing)
                requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            // Suspends until the view model's deferred result gives the LiveData to observe.
            val ranking = viewModel.ranking.await()
            val rankingObserver = Observer<LiveDataValueWrapper<List<Level>>> {
                when {
                    // A null wrapper matches neither branch, so only the indicators are cleared.
                    it?.isSuccessful == true -> {
                        doOnSuccess(it)
                    }
                    it?.isSuccessful == false -> {
                        doOnError(it.localizrMessage, it.code)
                    }
                }
                // Runs after every emission, success or failure, so neither indicator stays
                // visible.
                requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefreshLayout).isRefreshing = false

            }
            // Avoid registering a second observer on repeated refreshes
            if (!ranking.hasActiveObservers()) {
                ranking.observe(this@RankingFragment, rankingObserver)
            }
        }
    }


    internal fun doOnError(localizrMessage: String, errCode: Int) {
        val tokenRefreshTime = Account.getAccountSettings().getGamificationTokenRefreshTime()
        when {
            // An error code of -1 is ignored here; the observer still hides the indicators
            // afterwards.
            errCode != -1 -> {
                // A 400 with an old enough token refreshes the gamification settings and retries
                if (errCode == 400 && tokenRefreshTime > 60000L) {
                    // For example, a 400 with a refresh time of 90000 takes this path, while 30000
                    // falls to the else branch. The observer saves a new refresh time, reloads the
                    // ranking and then removes itself, so only the first emission acts.
                    launch {
                        val result = viewModel.getGamificationSettings().await()
                        result.observe(this@RankingFragment, Observer {
                            Account.getAccountSettings().saveGamificationTokenRefreshTime()
                            bindRankingData()
                            result.removeObservers(this@RankingFragment)
                        })
                    }
                } else {
                    requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                    // The empty view shows only when there are no rows, so rows loaded earlier
                    // stay visible after a failed refresh.
                    if (rankingAdapter.itemCount == 0) {
                        requireView().findViewById<ConstraintLayout>(R.id.emptyView)?.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    internal fun doOnSuccess(ranking: LiveDataValueWrapper<List<Level>>?) {
        ranking?.let {
            // Clearing before adding replaces the list, so a refresh does not duplicate rows.
            rankingAdapter.clear()
            rankingAdapter.addCollection(it.value)
            rankingAdapter.notifyDataSetChanged()
        }
           // This runs even when the wrapper is null, using whatever the adapter already holds.
           if(rankingAdapter.itemCount == 0) {
               requireView().findViewById<ConstraintLayout>(R.id.emptyView)?.visibility = View.VISIBLE
           }else {
               requireView().findViewById<ConstraintLayout>(R.id.emptyView)?.visibility = View.GONE
           }
    }
}
