/*
 * Shows a paged, filterable list of meetings loaded through MeetingsViewModel, with
 * pull-to-refresh, paging on scroll and an empty state. onAttach builds the API services and the
 * view model factory. onActivityCreated gets the view model and copies the filter from the
 * arguments into viewModel.bndl. initializeViews wires the list and starts the first load. Paging,
 * refresh and filter changes all work the same way: they edit the OFFSET and filter keys in
 * viewModel.bndl and then call bindMeetingsHistory, whose observer sends each result to
 * doOnSuccess or doOnError.
 */
package pro.theboard.common.sdp_leaderboard.meeting_history.list

import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import kotlinx.android.synthetic.main.fragment_list_meeting.view.*
import kotlinx.coroutines.launch

import pro.theboard.common.base.BaseFragment
import pro.theboard.common.sdp_leaderboard.GamificationMainFragment
import pro.theboard.common.sdp_leaderboard.meeting_history.MainMeetingsHistoryFragment
import pro.theboard.common.sdp_leaderboard.meeting_history.MeetingsViewModel
import pro.theboard.common.sdp_leaderboard.meeting_history.MeetingsViewModelFactory
import pro.theboard.common.sdp_leaderboard.meeting_history.details.MeetingLocationFragment
import pro.theboard.network.data.api.ApplicationConfigApiService
import pro.theboard.network.data.api.GamificationApiService
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.feedback.Location
import pro.theboard.network.data.models.gamification.meeting.Meeting
import pro.theboard.network.data.repositories.ApplicationConfigRepositoryImpl
import pro.theboard.network.data.repositories.GamificationRepositoryImpl
import pro.theboard.network.data.store.ApplicationConfigDataSourceImpl
import pro.theboard.network.data.store.GamificationDataSourceImpl
import pro.theboard.network.internal.interceptors.ConnectivityInterceprorImpl
import pro.theboard.storage.Account
import pro.theboard.utils.LocationUtil
import pro.theboard.utils.extensions.deliverResult
import pro.theboard.utils.extensions.findFragmentByTag

class ListMeetingsFragment : BaseFragment() {

    override fun getLayoutId() = R.layout.fragment_list_meeting

    private lateinit var viewModel: MeetingsViewModel

    /**
     * Holds the MeetingsViewModelFactory that onActivityCreated passes to ViewModelProviders; it
     * is assigned only in onAttach, and only when the context is non-null.
     */
    private lateinit var gamificationRepository: ViewModelProvider.NewInstanceFactory

    private lateinit var meetingsAdapter: MeetingsAdapter

    /**
     * Set once a page comes back empty, which stops preloadNewItems from asking for more;
     * pull-to-refresh and applyFilter set it back to false.
     */
    private var listIsFull = false

    /**
     * Stays 0 when the fragment has no arguments or the filter key is absent.
     */
    private var filterId: Int = 0

    /**
     * Set to false only by doOnError with code 200 and back to true on success or other errors; it
     * picks the empty-state texts and what the retry button does.
     */
    private var hasInternetConnection = true

    //region initialization

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        if (context != null) {
            val applicationConfigApiService =
                ApplicationConfigApiService.invoke(ConnectivityInterceprorImpl(context))
            val applicationConfigDataSource = ApplicationConfigDataSourceImpl(
                applicationConfigApiService
            )

            val gamificationApiService =
                GamificationApiService.invoke(ConnectivityInterceprorImpl(context))
            val gamificationRepositoryImpl =
                GamificationDataSourceImpl(gamificationApiService)

            // Each API service gets its own ConnectivityInterceprorImpl built from the same
            // context.
            gamificationRepository = MeetingsViewModelFactory(
                ApplicationConfigRepositoryImpl(applicationConfigDataSource),
                GamificationRepositoryImpl(gamificationRepositoryImpl)
            )
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this, gamificationRepository)
            .get(MeetingsViewModel::class.java)

        // The filter must be in viewModel.bndl before the first bindMeetingsHistory call in
        // initializeViews, so the first page is already filtered.
        arguments?.let {
            if (!it.isEmpty) {
                filterId = it.getInt(MainMeetingsHistoryFragment.MEETING_FILTER, 0)
                viewModel.bndl?.putInt(
                    MainMeetingsHistoryFragment.MEETING_FILTER,
                    filterId
                )
            }
        }
    }

    override fun initializeViews() {
        // With a connection this button is the add-meeting action and sends NEW_MEETING = true to
        // GamificationMainFragment via deliverResult; without one it retries the load.
        view?.findViewById<MaterialButton>(R.id.tryAgainBtn)?.setOnClickListener {
            if (hasInternetConnection) {
                val bndl = Bundle().apply { putBoolean(NEW_MEETING, true) }
                activity?.deliverResult(GamificationMainFragment::class.java.canonicalName, bndl)
            } else {
                bindMeetingsHistory()
            }

        }

        view?.findViewById<SwipeRefreshLayout>(R.id.pullToRefreshLayout)?.apply {
            // Resets paging before reloading: clearing listIsFull and OFFSET makes the request
            // start from the first page, and clearing the adapter keeps it from being appended to
            // the old rows. The progress bar is hidden because the swipe indicator already shows
            // the load.
            setOnRefreshListener {
                listIsFull = false
                viewModel.bndl?.remove(OFFSET)
                view?.progressBar!!.visibility = View.INVISIBLE
                meetingsAdapter.clear()
                bindMeetingsHistory()
            }
        }


        view?.meetingsRecyclerView?.layoutManager = LinearLayoutManager(context)
        view?.meetingsRecyclerView?.addItemDecoration(DividerMeetingsDecoration())
        view?.meetingsRecyclerView?.addOnScrollListener(onScrollListener)
        // The adapter must exist before bindMeetingsHistory runs, because doOnSuccess and
        // doOnError read meetingsAdapter.
        meetingsAdapter = MeetingsAdapter(this::clickItemCallback)
        view?.meetingsRecyclerView?.adapter = meetingsAdapter
        // Turning off splitting keeps touches from reaching two rows at once, so two map opens
        // can't start together.
        view?.meetingsRecyclerView?.isMotionEventSplittingEnabled = false

        bindMeetingsHistory()
    }

    //endregion

    //region recyclerView handling

    private fun clickItemCallback(item: Meeting) {
        //Handle click event on item
        val locationFragment = activity
            ?.findFragmentByTag(MeetingLocationFragment::class.java.canonicalName)

        // The map opens only when no MeetingLocationFragment is found in the activity.
        if (locationFragment == null) {
            val bndl = Bundle()
            val location = Location()
            item.geometry?.let {
                // The first coordinate is taken as longitude and the second as latitude, so [30.5,
                // 50.4] gives lon 30.5 and lat 50.4.
                if (item.geometry.coordinates?.isEmpty() == false) {
                    location.lon = item.geometry.coordinates[0]
                    location.lat = item.geometry.coordinates[1]
                }
            }
            item.data?.let {
                // An empty or null address leaves the Location's default address unchanged.
                if (!item.data.address.isNullOrEmpty()) {
                    location.address = item.data.address!!
                }
            }
            LocationUtil.openLocationOnGoogleMap(view?.context, location)
        }
    }


    // A new listener instance is created on each access
    private val onScrollListener
        get() = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                preloadNewItems()
            }
        }

    private fun preloadNewItems() {

        // Reads views through view!!, so it runs only while resumed.
        if (isResumed) {

            val layoutManager =
                view!!.meetingsRecyclerView.layoutManager as LinearLayoutManager
            val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
            val layoutManagerLastVisibleItem =
                view!!.meetingsRecyclerView.layoutManager as LinearLayoutManager
            val lastVisiblePosition = layoutManagerLastVisibleItem.findLastVisibleItemPosition()
            val visibleThroughCount = lastVisiblePosition + 1

            // A page is not requested while a refresh is running or while the progress bar shows
            // an earlier load, which keeps the same offset from being fetched twice.
            if (!listIsFull && !view!!.pullToRefreshLayout.isRefreshing && view!!.progressBar.visibility != View.VISIBLE) {
                val totalItemCount = meetingsAdapter.itemCount
                // True when the last row is visible. Example: with 20 items and last visible index
                // 19, visibleThroughCount is 20, which is >= 20.
                if (visibleThroughCount >= meetingsAdapter.itemCount) {
                    // firstVisiblePosition > 0 requires the list to be scrolled, so a short list
                    // that fits on screen does not page by itself.
                    if (lastVisiblePosition != meetingsAdapter.itemCount && firstVisiblePosition > 0) {
                        // The offset equals the number of meetings already shown (date headers not
                        // counted), so the next page starts right after the last loaded meeting;
                        // pull-to-refresh and filter changes remove this key to restart from the
                        // beginning.
                        viewModel.bndl?.putInt(OFFSET, meetingsAdapter.meetingsCount)
                        bindMeetingsHistory()
                    }
                }
            }
        }
    }
    //endregion

    internal fun bindMeetingsHistory() {
        // While the swipe indicator is spinning, the progress bar stays hidden so only one
        // indicator is shown.
        if (isResumed) {
            if (!view!!.pullToRefreshLayout.isRefreshing) {
                view?.progressBar?.visibility = View.VISIBLE
            }
        }

        launch {
            val meetingsLiveData = viewModel.getMeetingsHistory().await()
            // An observer is added only when the returned LiveData has no active one, so later
            // calls for paging don't register a second handler for the same data.
            if (!meetingsLiveData.hasActiveObservers()) {
                meetingsLiveData.observe(this@ListMeetingsFragment,
                    android.arch.lifecycle.Observer {
                        // A null value changes nothing here, but the progress bar and refresh
                        // indicator below are still reset.
                        if (it != null && it.isSuccessful) {
                            doOnSuccess(it)
                        } else if (it != null && !it.isSuccessful) {
                            doOnError(it.localizrMessage, it.code)
                        }

                        view?.progressBar?.visibility = View.INVISIBLE
                        view?.pullToRefreshLayout?.isRefreshing = false
                    })
            }
        }

    }

    internal fun doOnError(localizrMessage: String?, errCode: Int) {

        val gamificationTokenRefreshTime = Account.getAccountSettings().getGamificationTokenRefreshTime()
        when {
            // Code -1 leaves the state unchanged; only the empty-view check below applies.
            errCode == -1 -> { }
            // Fetches the gamification settings, saves the refresh time, and reloads the meetings
            // once; removing the observer after the first value keeps the reload from repeating.
            errCode == 400 && gamificationTokenRefreshTime > 60000 -> {
                launch {
                    val gamificationSettingsLiveData = viewModel.getGamificationSettings().await()
                    gamificationSettingsLiveData.observe(this@ListMeetingsFragment, android.arch.lifecycle.Observer {
                        Account.getAccountSettings().saveGamificationTokenRefreshTime()
                        bindMeetingsHistory()
                        gamificationSettingsLiveData.removeObservers(this@ListMeetingsFragment)
                    })
                }
            }
            else -> {
                // Code 200 reaching this path is treated as no connection, which switches the
                // empty view to the cannot-load texts and the button to retry.
                if (errCode == 200) {
                    hasInternetConnection = false
                } else {
                    hasInternetConnection = true
                    view?.progressBar?.visibility = View.GONE
                }
            }
        }

        // Runs after every branch, so an empty list shows the empty container no matter which
        // error occurred.
        if (meetingsAdapter.itemCount == 0) {
            setVisibilityEmptyView(View.VISIBLE)
        }
    }

    private fun setVisibilityEmptyView(visibility: Int) {
        view?.emptyContainer?.visibility = visibility
        // Only the hint and button texts differ between the two states; the placeholder text is
        // the same.
        if (hasInternetConnection) {
            view?.emptyFeedView?.text = Sydalio.getString(
                R.string.leaderboard_meetings_history_no_meetings_placeholder,
                ""
            )
            view?.emptyView?.text = Sydalio.getString(
                R.string.leaderboard_meetings_history_no_meetings_add_meeting,
                ""
            )
            view?.tryAgainBtn?.text = Sydalio.getString(
                R.string.leaderboard_add_meeting_title,
                ""
            )
        } else {
            view?.emptyFeedView?.text = Sydalio.getString(
                R.string.leaderboard_meetings_history_no_meetings_placeholder,
                ""
            )
            view?.emptyView?.text = Sydalio.getString(
                R.string.leaderboard_meetings_cannot_load_hint,
                ""
            )
            view?.tryAgainBtn?.text = Sydalio.getString(
                R.string.dialog_try_again,
                ""
            )
        }
    }

    internal fun doOnSuccess(meetings: LiveDataValueWrapper<List<Meeting>>?) {
        hasInternetConnection = true
        if (meetings != null) {
            // An empty page ends paging instead of adding rows; any other value is appended after
            // the rows already shown.
            if (meetings.value?.isEmpty() == true) {
                listIsFull = true
            } else {
                meetingsAdapter.addMeetings(meetings.value)
            }
        }
        // The empty container follows the adapter's total count, so a later empty page does not
        // hide rows that are already shown.
        if (meetingsAdapter.itemCount == 0) {
            view?.emptyContainer?.visibility = View.VISIBLE
        } else {
            view?.emptyContainer?.visibility = View.GONE
        }
    }

    override fun receiveResult(bndl: Bundle?) {
        // Results without the filter key are ignored.
        if (bndl != null && bndl.containsKey(MainMeetingsHistoryFragment.MEETING_FILTER)) {
            applyFilter(bndl)
        }
    }

    /**
     * Changing the filter starts from the first page: OFFSET is removed and listIsFull is reset so
     * paging can continue. The adapter is cleared right after the load starts, and rows are added
     * only when the observer delivers the new page.
     */
    private fun applyFilter(bndl: Bundle) {
        listIsFull = false
        filterId = bndl.getInt(MainMeetingsHistoryFragment.MEETING_FILTER)
        viewModel.bndl?.putInt(
            MainMeetingsHistoryFragment.MEETING_FILTER,
            filterId
        )
        viewModel.bndl?.remove(OFFSET)
        bindMeetingsHistory()
        meetingsAdapter.clear()
    }

    /**
     * OFFSET and NEW_MEETING are the keys this fragment writes to viewModel.bndl and to the result
     * bundle it sends; TAG is unused in this file.
     */
    companion object {
        @JvmField
        var TAG = "meeting_list"
        @JvmField
        var OFFSET = "gam_offset"

        @JvmField
        var NEW_MEETING = "gam_new_meeting"

        /**
         * The bundle becomes the arguments that onActivityCreated reads for the initial filter.
         */
        fun newInstance(bndl: Bundle) =
            ListMeetingsFragment().apply {
                arguments = bndl
            }
    }
}
