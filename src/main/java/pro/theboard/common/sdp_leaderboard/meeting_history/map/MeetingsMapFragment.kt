/*
 * Shows meeting locations as clustered markers on a map and reloads them from the server when the
 * map becomes ready, when the user taps the "search in this location" button, or when a new filter
 * arrives. Each load writes the camera target, visible radius and filter into the view model's
 * bundle, then awaits the view model's LiveData. Successful coordinate lists go to the base
 * class's refreshMap, and errors may trigger a settings refresh and a retry. After a successful
 * load, moving the camera arms a one-second delayed runnable that reveals the search button. The
 * two search flags coordinate that cycle between loads.
 */
package pro.theboard.common.sdp_leaderboard.meeting_history.map

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.button.MaterialButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ProgressBar

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager

import java.util.LinkedList

import kotlinx.coroutines.launch

import com.lapioworks.cards.R

import pro.theboard.common.base.map.BaseMapFragment
import pro.theboard.common.base.map.BoardMarker
import pro.theboard.common.fragments.navigation.backstack.OnSaveInstanceStateListener
import pro.theboard.common.sdp_leaderboard.meeting_history.MainMeetingsHistoryFragment
import pro.theboard.common.sdp_leaderboard.meeting_history.MeetingsViewModel
import pro.theboard.common.sdp_leaderboard.meeting_history.MeetingsViewModelFactory
import pro.theboard.network.data.api.ApplicationConfigApiService
import pro.theboard.network.data.api.GamificationApiService
import pro.theboard.network.data.models.LiveDataValueWrapper
import pro.theboard.network.data.models.gamification.GamificationSettings
import pro.theboard.network.data.models.gamification.map.Loc
import pro.theboard.network.data.models.gamification.meeting.LocationGeometry
import pro.theboard.network.data.models.gamification.meeting.Meeting
import pro.theboard.network.data.repositories.ApplicationConfigRepositoryImpl
import pro.theboard.network.data.repositories.GamificationRepositoryImpl
import pro.theboard.network.data.store.ApplicationConfigDataSourceImpl
import pro.theboard.network.data.store.GamificationDataSourceImpl
import pro.theboard.network.internal.interceptors.ConnectivityInterceprorImpl
import pro.theboard.storage.Account
import pro.theboard.utils.extensions.beginViewVisibilityTransition

/**
 * The marker type parameter is Any because the server returns raw coordinate lists, which
 * generateBoardMarkers casts itself.
 */
class MeetingsMapFragment : BaseMapFragment<Any>(), OnSaveInstanceStateListener {
    companion object {
        var TAG = "meeting_map"
        /**
         * The given bundle becomes the fragment arguments, from which onActivityCreated reads the
         * meeting filter.
         */
        fun newInstance(bndl: Bundle) = MeetingsMapFragment().apply { arguments = bndl }
    }

    private lateinit var descriptionAdapter: MeetingsDescriptionMapAdapter
    private var selectedMarker: BoardMarker? = null
    /**
     * Holds only state that is restored; saveInstanceData writes this list only when it is
     * non-empty.
     */
    private var selectedCluster: ArrayList<BoardMarker> = ArrayList()

    /**
     * Set by the delayed runnable when the search button appears, so the next successful load
     * skips zoomToShowAllMarkers; doOnSuccess resets it.
     */
    private var isSearchLocationRequestUsed = false
    /**
     * False until a load succeeds, so camera moves made before or during the first load never
     * schedule the search button.
     */
    private var isActiveSearchLocationRequest = false

    private var isMapReady = false
    /**
     * Stays 0 when no filter argument is given; REGION_SORT here caps the map's maximum zoom at 16
     * instead of 22.
     */
    private var filterValue: Int = 0

    private lateinit var viewModel: MeetingsViewModel
    /**
     * Despite its name this holds the view model factory built in onAttach; it must be set before
     * onActivityCreated uses it.
     */
    private lateinit var gamificationRepository: ViewModelProvider.NewInstanceFactory
    private var restoreMapData: Bundle? = null

    private var viewTreeObjectDrawListener: ViewTreeObserver.OnDrawListener? = null
    private var viewTreeObserver: ViewTreeObserver? = null

    /**
     * Runs one second after the last camera move, through the debounce in onMapReady; the
     * isResumed check avoids touching the view when the fragment is paused.
     */
    private val runnableMapResearch = Runnable {
        isSearchInThisLocationVisible = true
        isActiveSearchLocationRequest = false
        isSearchLocationRequestUsed = true
        if (isResumed) {
            view!!.findViewById<ConstraintLayout>(R.id.parentMapLayout).apply {
                beginViewVisibilityTransition(
                        view!!.findViewById(R.id.searchInThisLocation),
                        isSearchInThisLocationVisible)
            }
        }
    }


    /**
     * Each API service gets its own connectivity interceptor bound to this context. If the context
     * is null, the lateinit factory stays unset and onActivityCreated would throw.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        context?.apply {
            val applicationConfigNetworkDataSource = ApplicationConfigDataSourceImpl(
                ApplicationConfigApiService(ConnectivityInterceprorImpl(this)))

            val gamificationNetworkForumSource = GamificationDataSourceImpl(
                GamificationApiService(ConnectivityInterceprorImpl(this)))

            gamificationRepository = MeetingsViewModelFactory(
                ApplicationConfigRepositoryImpl(applicationConfigNetworkDataSource),
                GamificationRepositoryImpl(gamificationNetworkForumSource))
        }
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoping to this fragment keeps one MeetingsViewModel, and its bundle of request
        // parameters, for the fragment's lifetime.
        viewModel = ViewModelProviders.of(this, gamificationRepository).get(MeetingsViewModel::class.java)
        arguments?.apply {
            // Copies the filter into viewModel.bndl so every later meetings request carries it.
            if (!this.isEmpty) {
                filterValue = this.getInt(MainMeetingsHistoryFragment.MEETING_FILTER, 0)
                viewModel.bndl.putInt(MainMeetingsHistoryFragment.MEETING_FILTER, filterValue)
            }
        }
    }


    override fun initializeViews() {
        setSearchViewVisibility(View.GONE)
        initializeDescriptionBar()
        // A tap hides the button with a transition if it is showing, then reloads meetings around
        // the current camera.
        view!!.findViewById<MaterialButton>(R.id.searchInThisLocation)?.apply {
            setOnClickListener {
                if (isSearchInThisLocationVisible) {
                    isSearchInThisLocationVisible = false
                    view!!.findViewById<ConstraintLayout>(R.id.parentMapLayout)?.apply {
                        beginViewVisibilityTransition(
                                view!!.findViewById(R.id.searchInThisLocation),
                                isSearchInThisLocationVisible)
                    }
                }

                bindMeetingsHistory()
            }
        }
    }

    private fun initializeDescriptionBar() {
        view!!.findViewById<RecyclerView>(R.id.descriptionRecycleView).apply {

            layoutManager = LinearLayoutManager(this@MeetingsMapFragment.activity!!)
            // The adapter receives onMeetingClick as a function reference.
            descriptionAdapter = MeetingsDescriptionMapAdapter(::onMeetingClick)
            adapter = descriptionAdapter
        }
    }

    private fun onMeetingClick(meeting: Meeting) {

    }

    /**
     * Called by Map Fragment when GoogleMaps are ready to draw themselves.
     * @param googleMap instance of the map.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)
        if (isAdded) {
            // Same zoom cap rule as applyFilter: region sort limits zoom to 16, anything else
            // allows 22.
            if (MainMeetingsHistoryFragment.REGION_SORT == filterValue) {
                googleMap.setMaxZoomPreference(16f)
            } else {
                googleMap.setMaxZoomPreference(22f)

            }

            isMapReady = true
            // Cleared so that camera moves caused by the initial load do not show the search
            // button; doOnSuccess sets it again.
            isActiveSearchLocationRequest = false

            // Debounce: each move event cancels the pending runnable and reposts it with a 1000 ms
            // delay, so it fires only once the camera has been still for a second.
            googleMap.setOnCameraMoveListener {
                if (!isSearchInThisLocationVisible &&
                        isActiveSearchLocationRequest) {
                    val searchButton = view!!
                            .findViewById<MaterialButton>(R.id.searchInThisLocation)
                    searchButton?.apply {
                        removeCallbacks(runnableMapResearch)
                    }
                    view!!.findViewById<MaterialButton>(R.id.searchInThisLocation)?.postDelayed(runnableMapResearch, 1000L)
                }
            }
            bindMeetingsHistory()
        }
    }

    override fun onResume() {
        super.onResume()
        // Detaches a previously registered draw listener, but only if an observer was stored with
        // it.
        viewTreeObjectDrawListener?.apply {
            if (viewTreeObserver != null) {
                viewTreeObserver?.removeOnDrawListener(this)
            }
        }
    }

    /**
     * Create specific cluster renderer, allows draw custom pin marker on the map
     * @param map
     * @param clusterManager
     * @return returns cluster renderer
     */
    override fun createClusterRenderer(map: GoogleMap, clusterManager: ClusterManager<BoardMarker>): MeetingsClusterRenderer {
        // Requires the fragment to be attached, since activity is force-unwrapped.
        return MeetingsClusterRenderer(activity!!, map, clusterManager)
    }

    /**
     * Converts coordinate pairs to BoardMarker list, skipping markers already present on the map
     * @param meetings
     */
    override fun generateBoardMarkers(meetings: List<Any>): List<BoardMarker> {
        // Collects only new markers; the returned list may be empty if every position is already
        // on the map.
        var boardMarkerList: MutableList<BoardMarker> = LinkedList()
        val markerItems = clusterMarkerItems
        meetings.forEachIndexed { index, any ->
            val location = any as List<*>
            if (location.size == 2) {
                val coordinates = LatLng((location[1] as Number).toDouble(), (location[0] as Number).toDouble())
                BoardMarker(coordinates, false).also { marker ->
                    marker.id = index
                    // Duplicate detection relies on BoardMarker equality against the markers
                    // already held by the cluster manager.
                    if (markerItems.isEmpty() || !markerItems.contains(marker)) {
                        boardMarkerList.add(marker)
                    }
                }
            }
        }
        return boardMarkerList
    }

    /**
     * Event when User taps on the marker
     * @param boardMarker - generated system custom marker
     *
     */
    override fun onClusterItemClick(boardMarker: BoardMarker): Boolean {
        // Centres on the tapped marker at the default zoom before the base class handles the
        // click.
        animationMoveCameraToPlace(boardMarker.position, BaseMapFragment.DEFAULT_LOCATION_ZOOM)
        return super.onClusterItemClick(boardMarker)
    }

    override fun onClusterClick(cluster: Cluster<BoardMarker>): Boolean {
        // Builds bounds containing every item in the cluster and fits the camera to them;
        // returning true consumes the click.
        val builder = LatLngBounds.Builder()
        cluster.items.onEach { builder.include(it.position) }
        moveCameraToArea(builder.build())
        return true
    }

    /**
     * Make actions when user taps on the specific area outside map markers.
     * @param latLng coordinates of the tap.
     */
    override fun onMapClick(latLng: LatLng?) {
        super.onMapClick(latLng)
        unselectPosition()
    }

    /**
     * Unselects selected pin on the map, and remove it from memory.
     */
    private fun unselectPosition() {
        // Clears the selection flag and the map highlight before dropping the reference, so no
        // marker stays drawn as selected.
        if (selectedMarker != null) {
            selectedMarker!!.isSelected = false
            unselectMarker(selectedMarker!!.position)
        }
        selectedMarker = null
    }

    /**
     * Save data to Bundle for restoring map state
     */
    override fun saveInstanceData(): Bundle? {
        val bundle = Bundle()
        // The camera position is always saved; the pin and cluster keys are written only when
        // there is something to restore.
        bundle.putParcelable("pro.theboard.hyvinka_camera", cameraPosition)
        if (selectedMarker != null) {
            bundle.putParcelable("pro.theboard.hyvinka_selected_pin", selectedMarker)
        }
        if (!selectedCluster.isEmpty()) {
            bundle.putParcelableArrayList("pro.theboard.hyvinka_selected_cluster", selectedCluster)
        }
        return bundle
    }

    /**
     * Load data from Bundle for restoring map state
     */
    override fun restoreInstanceDate(bndl: Bundle?) {
        // restoreMapData reads only the pin and cluster keys; the saved camera key is not read
        // here.
        restoreMapData = bndl
        if (restoreMapData != null) {
            restoreMapData(restoreMapData!!)
        }
    }

    /**
     * Restores selected pin and selected cluster from the bundle
     * @param bndl
     */
    private fun restoreMapData(bndl: Bundle) {
        if (bndl.containsKey("pro.theboard.hyvinka_selected_pin")) {
            selectedMarker = bndl.getParcelable("pro.theboard.hyvinka_selected_pin")
        }
        if (bndl.containsKey("pro.theboard.hyvinka_selected_cluster")) {
            selectedCluster = bndl.getParcelableArrayList("pro.theboard.hyvinka_selected_cluster")
        }
        // Cleared once consumed so the same saved state is not applied twice.
        restoreMapData = null
    }

    /**
     * Load MeetingsHistory from server
     */
    internal fun bindMeetingsHistory() {
        // Shows the progress bar first; the observer below hides it when a result arrives.
        launch {
            view!!.findViewById<ProgressBar>(R.id.progressBar)?.apply { visibility = ProgressBar.VISIBLE }

            // The coordinates are sent as "longitude,latitude", the same order the markers are
            // parsed in; for example, a target at lat 60.2 and lon 24.9 gives "24.9,60.2".
            cameraPosition?.apply {
                if (this.target != null) {
                    viewModel.bndl.putString(LocationGeometry.COORDINATES, this.target.longitude.toString() +
                            "," +
                            cameraPosition?.target!!.latitude.toString())
                }
            }
            // Truncated to an integer and sent only when positive; otherwise the previous value
            // remains in the bundle.
            val radius = radiusDistance
            if (radius > 0)
                viewModel.bndl.putString(LocationGeometry.VISIBILITY, radius.toInt().toString())
            val loclist = viewModel.meetingsMapHistory.await()
            // Attaches an observer only if none is active, so repeated calls do not stack
            // observers on the same LiveData.
            if (!loclist.hasActiveObservers()) {
                loclist.observe(this@MeetingsMapFragment, Observer<LiveDataValueWrapper<Loc>> { res ->
                    if (res != null && res.isSuccessful) {
                        val coordinate = res.value?.coordinates
                        if (coordinate != null) {
                            // Success with coordinates goes to doOnSuccess and failure goes to
                            // doOnError; the progress bar is hidden in every case, including
                            // success with null coordinates.
                            this@MeetingsMapFragment::doOnSuccess.invoke(coordinate)
                        }
                    }
                    if (res != null && !res.isSuccessful) {
                        this@MeetingsMapFragment::doOnError.invoke(res.localizrMessage, res.code)
                    }
                    view!!.findViewById<ProgressBar>(R.id.progressBar)?.apply { visibility = ProgressBar.GONE }

                })
            }
        }
    }


    /**
     * Method will be called on error from server. Checks errorCode and makes proper action.
     * @param localizrMessage native message about the error
     * @param errCode value of the errorCode
     */
    internal fun doOnError(localizrMessage: String?, errCode: Int) {
        // Value stored in account settings and rewritten after each settings refresh below.
        val lastRefresh =
                Account.getAccountSettings()
                        .getGamificationTokenRefreshTime()

        // Retries only for HTTP 400 and when the stored value exceeds 60000; after the settings
        // load, it saves a new refresh time, reloads meetings, and removes the observer so the
        // retry runs once.
        if (errCode == 400 && lastRefresh > 60000) {
            launch {
                val settingsLiveData = viewModel.getGamificationSettings().await()
                settingsLiveData.observe(this@MeetingsMapFragment, Observer<LiveDataValueWrapper<GamificationSettings>> {
                    Account.getAccountSettings().saveGamificationTokenRefreshTime()
                    bindMeetingsHistory()
                    settingsLiveData.removeObservers(this@MeetingsMapFragment)
                })
            }
        }
    }

    /**
     * Method will be called on success when meetings from server received. Refreshes the map with them.
     * @param meetings coordinates of the loaded meetings
     */
    internal fun doOnSuccess(meetings: List<List<Double>>?) {
        // A null list leaves the map unchanged, but the progress and flag updates below still run.
        if (meetings != null) {
            refreshMap(meetings)
            // A load started from the search button keeps the user's framing; other loads zoom out
            // to show every marker.
            if (!isSearchLocationRequestUsed) {
                zoomToShowAllMarkers()
            }
        }
        val progressBar = view!!
                .findViewById<ProgressBar>(R.id.progressBar)
        progressBar?.apply { visibility = View.INVISIBLE }
        // Re-arms the camera listener so the next camera move can offer a new area search.
        isSearchLocationRequestUsed = false
        if (!isActiveSearchLocationRequest) {
            isActiveSearchLocationRequest = true
        }
    }

    /**
     * Receive Result from the Bundle. Used for apply user filters of the fragment
     * @param bndl
     */
    override fun receiveResult(bndl: Bundle?) {
        // Ignores bundles without the filter key, so unrelated results do nothing.
        if (null != bndl && bndl.containsKey(MainMeetingsHistoryFragment.MEETING_FILTER)) {
            applyFilter(bndl)
        }
    }

    private fun applyFilter(bndl: Bundle) {
        // Filters received before the map is ready are dropped, not queued.
        if (isMapReady) {
            filterValue = bndl.getInt(MainMeetingsHistoryFragment.MEETING_FILTER)
            if (MainMeetingsHistoryFragment.REGION_SORT == filterValue) {
                map?.setMaxZoomPreference(16f)
            } else {
                map?.setMaxZoomPreference(22f)
            }
            viewModel.bndl.putInt(MainMeetingsHistoryFragment.MEETING_FILTER, filterValue)
            if (isSearchInThisLocationVisible) {
                isSearchInThisLocationVisible = false
                view!!.findViewById<ConstraintLayout>(R.id.parentMapLayout)?.apply {
                    beginViewVisibilityTransition(
                            view!!.findViewById(R.id.searchInThisLocation),
                            isSearchInThisLocationVisible)
                }
            }
            bindMeetingsHistory()
            // Removes the current markers so the filtered results are drawn fresh, since
            // generateBoardMarkers skips positions already on the map.
            clearMap()
        }
    }

}
