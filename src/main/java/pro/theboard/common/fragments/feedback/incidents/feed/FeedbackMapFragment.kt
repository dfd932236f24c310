/*
 * Shows feedback incidents as clustered markers on a Google map and lists the incidents at a
 * tapped marker or cluster. Once the map is ready, it takes one value from the activity-scoped
 * FeedbackModelView.localFeed and draws it at once. It then subscribes to getFeed(), whose
 * LOADING, ERROR and SUCCESS states toggle the progress bar or redraw the map through doOnSuccess.
 * Marker and cluster taps record the selection in selectedMarker or selectedCluster, each tap
 * clearing the other, and read localFeed once to fill the list. saveInstanceData writes the
 * selection and camera to a Bundle and restoreInstanceDate reads them back; while that bundle is
 * held, each redraw moves the camera to the saved position instead of fitting all markers.
 */
package pro.theboard.common.fragments.feedback.incidents.feed

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ProgressBar

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.ClusterRenderer

import java.util.ArrayList
import java.util.LinkedList

import pro.theboard.analitics.AnaliticsEventHelper
import pro.theboard.common.base.map.BaseMapFragment
import pro.theboard.common.base.map.BoardMarker
import pro.theboard.common.fragments.adapter.DescriptionFeedbackAdapter
import pro.theboard.common.fragments.feedback.incidents.FeedbackModelView
import pro.theboard.common.fragments.feedback.incidents.details.FeedbackCreationFragment
import pro.theboard.common.fragments.feedback.incidents.details.FeedbackDetailsFragment
import pro.theboard.common.fragments.feedback.map.renderer.FeedbackClusterRenderer
import pro.theboard.common.fragments.feedback.map.renderer.OpenBoardClusterRenderer
import pro.theboard.common.fragments.navigation.backstack.OnSaveInstanceStateListener
import pro.theboard.network.data.models.feedback.Feedback
import pro.theboard.utils.AnimationUtil
import pro.theboard.utils.LocationUtil
import pro.theboard.utils.extensions.addFragment
import pro.theboard.utils.extensions.beginViewVisibilityTransition
import pro.theboard.utils.extensions.replaceFragment
import com.lapioworks.cards.R

class FeedbackMapFragment :
    BaseMapFragment<Feedback>(),
    DescriptionFeedbackAdapter.OnItemClickListener,
    OnSaveInstanceStateListener {

    companion object {
        const val TAG = "feedback_map_frament"
        fun newInstance(bndl: Bundle) = FeedbackMapFragment().apply { arguments = bndl }
    }

    /**
     * Camera read from a restored bundle by restoreCameraPosition; while it is null, that method
     * leaves the camera alone.
     */
    private var userPosition: CameraPosition? = null
    private var selectedMarker: BoardMarker? = null
    /**
     * Scoped to the activity, so this FeedbackModelView instance is shared with other fragments of
     * that activity; openIncidentDetails passes the chosen feedback through it. Reading it while
     * detached throws at activity!!.
     */
    private val modelProvider: FeedbackModelView by lazy { ViewModelProviders.of(activity!!).get(FeedbackModelView::class.java) }
    /**
     * Set only in onMapReady while the fragment is added; until then doOnSuccess drops every feed
     * update and restoreCameraPosition does not move the camera.
     */
    private var isMapReady = false
    /**
     * Pending draw listener from doOnSuccess, kept so onDestroyView and onResume can detach it;
     * viewTreeObserver holds the observer it was added to.
     */
    private var viewTreeObjectDrawListener: ViewTreeObserver.OnDrawListener? = null
    private var viewTreeObserver: ViewTreeObserver? = null
    /**
     * localFeedObserver is one-shot and feedObserver is long-lived; each is created at most once
     * and removed in onDestroyView.
     */
    private var localFeedObserver: Observer<FeedbackModelView.FeedbackWrapper>? = null
    private var feedObserver: Observer<FeedbackModelView.FeedbackWrapper>? = null
    /**
     * Items of the last tapped cluster. It is an ArrayList because saveInstanceData stores it with
     * putParcelableArrayList, and it is cleared when a single marker is tapped.
     */
    private var selectedCluster = ArrayList<BoardMarker>()
    /**
     * Bundle from restoreInstanceDate; while non-null, each successful redraw restores the saved
     * camera rather than zooming out to all markers.
     */
    private var restoreMapData: Bundle? = null
    private lateinit var descriptionAdapter: DescriptionFeedbackAdapter

    /**
     * Assigned in createClusterRenderer; onClusterClick and clearClusterManager throw if they run
     * before that.
     */
    private lateinit var clusterManagerRenderer: FeedbackClusterRenderer

    /**
     * Reuses the base map layout: hides its search view, turns the location button into an add
     * button and sets up the incident list.
     */
    override fun initializeViews() {
        setSearchViewVisibility(View.GONE)
        initializeFabButton()
        initializeDescriptionBar()
    }

    private fun initializeDescriptionBar() {
        // The adapter starts empty; showDescription fills it, and row taps come back through
        // OnItemClick.
        view!!.findViewById<RecyclerView>(R.id.descriptionRecycleView).layoutManager = LinearLayoutManager(activity!!)
        descriptionAdapter = DescriptionFeedbackAdapter()
        descriptionAdapter.setOnItemClickListener(this)
        view!!.findViewById<RecyclerView>(R.id.descriptionRecycleView).adapter = descriptionAdapter
    }

    private fun initializeFabButton() {
        view!!.findViewById<FloatingActionButton>(R.id.locationFab).setImageResource(R.drawable.ic_add_white_24dp)
        view!!.findViewById<FloatingActionButton>(R.id.locationFab).show()
    }

    @SuppressLint("CheckResult")
    private fun doOnError() = hideLoading()

    private fun doOnLoading() = showLoading()

    override fun onLocationFabClick() {
        addNewFeedIncident()
    }

    /**
     * Redraws the map from a successful feed value. It first clears any selected marker and the
     * list, so no marker stays highlighted and no stale list stays open across the redraw.
     * needToClearOldData is passed to refreshMap unchanged.
     */
    @SuppressLint("CheckResult")
    private fun doOnSuccess(feedbackWrapper: FeedbackModelView.FeedbackWrapper) {
        if (!isMapReady) return
        unselectPosition()
        hideDescription()
        if (isAdded) {
            // liveFeed is asserted non-null. In this branch the spinner is hidden only when the
            // feed has items, while the draw-listener branch below always hides it.
            if (feedbackWrapper.liveFeed!!.content.isNotEmpty()) {
                hideLoading()
            }
            refreshMap(feedbackWrapper.liveFeed!!.content, feedbackWrapper.needToClearOldData)
            // A held restore bundle takes precedence over fit-all zoom, so the camera returns to
            // the saved place.
            if (restoreMapData != null) {
                restoreCameraPosition(restoreMapData)
            } else {
                zoomToShowAllMarkers()
            }
        } else {
            // Wait until the map view has been laid out before drawing the markers
            viewTreeObjectDrawListener = object : ViewTreeObserver.OnDrawListener {
                override fun onDraw() {
                    // Runs on every frame until the fragment is added and the map has a non-zero
                    // size; for example, a 0x0 map before layout keeps it waiting. It then
                    // detaches itself, so the redraw happens once.
                    if (!isAdded || mapView.height == 0 || mapView.width == 0) return
                    mapView.viewTreeObserver.removeOnDrawListener(viewTreeObjectDrawListener)
                    viewTreeObjectDrawListener = null
                    hideLoading()
                    refreshMap(feedbackWrapper.liveFeed!!.content, feedbackWrapper.needToClearOldData)
                    if (restoreMapData != null) {
                        restoreCameraPosition(restoreMapData)
                    } else {
                        zoomToShowAllMarkers()
                    }
                }
            }
            // Stored so onResume can detach the listener from the same observer it was added to.
            viewTreeObserver = mapView.viewTreeObserver
            viewTreeObserver!!.addOnDrawListener(viewTreeObjectDrawListener)
        }
    }

    /**
     * Clears both the marker's own flag and its rendered state; when no marker is selected, it
     * only nulls the field.
     */
    private fun unselectPosition() {
        selectedMarker?.let {
            it.isSelected = false
            unselectMarker(it.position)
        }
        selectedMarker = null
    }

    /**
     * Builds markers only for feedbacks that have coordinates and are not already among the
     * cluster manager's items, as judged by BoardMarker equality. Example: three feedbacks, one
     * without a location and one already on the map, give a single new marker.
     */
    override fun generateBoardMarkers(feedbacks: List<Feedback>): List<BoardMarker> {
        val locations = LinkedList<BoardMarker>()
        val clusterItems = clusterMarkerItems
        feedbacks
            .filter { it.location != null && it.location!!.latLng != null }
            .forEach {
                val latLng = it.location!!.latLng!!
                val links = it.imageLinks
                val feedbackLocation = BoardMarker(latLng, links, false)
                feedbackLocation.id = it.id
                if (clusterItems.isNotEmpty() && clusterItems.contains(feedbackLocation)) {
                    return@forEach
                }
                locations.add(feedbackLocation)
            }
        return locations
    }

    /**
     * Both methods find the marker at the given position and update its rendered state. They do
     * nothing when no marker sits there, and they need the renderer to be an
     * OpenBoardClusterRenderer or the cast throws.
     */
    override fun unselectMarker(location: LatLng) {
        findBoardMarker(location)?.let {
            (getRenderer() as OpenBoardClusterRenderer).updateMarkerState(it, false)
        }
    }

    override fun selectMarker(location: LatLng) {
        findBoardMarker(location)?.let {
            (getRenderer() as OpenBoardClusterRenderer).updateMarkerState(it, true)
        }
    }

    /**
     * Returns false without further work when the tapped marker is at the already selected
     * position. Otherwise it moves the selection, zooms to DETAILED_LOCATION_ZOOM and, unless the
     * tapped marker is flagged selected, reads localFeed once to list the feedbacks at that
     * position.
     */
    @SuppressLint("CheckResult")
    override fun onClusterItemClick(boardMarker: BoardMarker): Boolean {
        if (isAlreadySelected(boardMarker)) {
            return false
        }
        if (selectedMarker != null) {
            unselectMarker(selectedMarker!!.position)
        } else {
            // With no previous selection, a leftover selected flag is cleared, so the branch below
            // shows the list instead of hiding it.
            if (boardMarker.isSelected) {
                boardMarker.isSelected = false
            }
        }
        selectedMarker = boardMarker
        // A marker selection replaces any cluster selection, so saveInstanceData does not store
        // both from taps.
        selectedCluster.clear()
        animationMoveCameraToPlace(selectedMarker!!.position, BaseMapFragment.DETAILED_LOCATION_ZOOM)
        if (selectedMarker!!.isSelected) {
            hideDescription()
        } else {
            // One-shot read: after showing the list, the observer calls removeObservers(activity).
            // That detaches every localFeed observer owned by the activity, this one included.
            modelProvider.localFeed.observe(activity!!, Observer {
                if (it!!.liveFeed != null && it.liveFeed!!.content != null && selectedMarker != null) {
                    // The selectedMarker check covers a selection that was cleared before the
                    // value was delivered.
                    showDescription(findFeedbackByLocation(it.liveFeed!!.content, selectedMarker!!.position))
                }
                modelProvider.localFeed.removeObservers(activity!!)
            })
        }
        return super.onClusterItemClick(boardMarker)
    }

    /**
     * Compares by position through LocationUtil.isLocationEquals rather than by object identity,
     * so another marker object at the same spot counts as selected.
     */
    private fun isAlreadySelected(boardMarker: BoardMarker): Boolean {
        selectedMarker?.let {
            return LocationUtil.isLocationEquals(it.position, boardMarker.position)
        }
        return false
    }

    override fun OnItemClick(feedback: Feedback) {
        openIncidentDetails(feedback)
    }

    /**
     * isMapReady and the localFeed subscription are set only while the fragment is added, so a map
     * that becomes ready after detachment draws nothing.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)
        if (isAdded) {
            isMapReady = true
            getLocalFeedObserver()
        }
    }

    /**
     * A tap on the empty map clears the selection and the list after the base class handles it.
     */
    override fun onMapClick(latLng: LatLng?) {
        super.onMapClick(latLng)
        unselectPosition()
        hideDescription()
    }

    /**
     * Always returns true, consuming the tap. Queued image loads are dropped and the tapped
     * cluster's images are preloaded. Only when the base handles the tap and no localFeed observer
     * is active does a one-shot read fill the list, so repeated taps do not stack observers.
     */
    override fun onClusterClick(cluster: Cluster<BoardMarker>): Boolean {
        clusterManagerRenderer.clearUploadQueue()
        val list = cluster.items
        clusterManagerRenderer.preloadClusterImages(list)
        if (super.onClusterClick(cluster)) {
            if (!modelProvider.localFeed.hasActiveObservers()) {
                modelProvider.localFeed.observe(activity!!, Observer { data ->
                    if (data!!.liveFeed != null && data.liveFeed?.content != null) {
                        configureDescriptionDetails(data.liveFeed!!.content, cluster)
                    }
                    // Once shown, as for a single marker: a later read must not reach a gone view.
                    modelProvider.localFeed.removeObservers(activity!!)
                })
            }
        }
        return true
    }

    /**
     * Stops the renderer before the base class clears the cluster manager.
     */
    override fun clearClusterManager() {
        clusterManagerRenderer.stopRenderer()
        super.clearClusterManager()
    }

    override fun handleAppBarElevation() {
        // do not highlight appbar elevation
    }

    /**
     * The renderer is kept in a field so cluster taps can manage its image queue.
     */
    override fun createClusterRenderer(map: GoogleMap, clusterManager: ClusterManager<BoardMarker>): ClusterRenderer<BoardMarker> {
        clusterManagerRenderer = FeedbackClusterRenderer(activity!!, map, clusterManager)
        return clusterManagerRenderer
    }

    /**
     * Detaches the pending draw listener and both feed observers before the view goes, so no later
     * update reaches the destroyed map or list.
     */
    override fun onDestroyView() {
        if (viewTreeObjectDrawListener != null) {
            mapView.viewTreeObserver.removeOnDrawListener(viewTreeObjectDrawListener)
        }
        localFeedObserver?.let {
            modelProvider.localFeed.removeObserver(it)
        }
        localFeedObserver = null
        feedObserver?.let { modelProvider.getFeed().removeObserver(it) }
        feedObserver = null
        super.onDestroyView()
    }

    /**
     * Showing the fragment logs the map-opened event and shows the add button; hiding it hides the
     * button.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            view!!.findViewById<FloatingActionButton>(R.id.locationFab).hide()
        } else {
            AnaliticsEventHelper().feedbackMapOpened()
            view!!.findViewById<FloatingActionButton>(R.id.locationFab).show()
        }
    }

    /**
     * Logs the event only when visible, so a hidden instance resumed with its activity is not
     * counted. A pending draw listener is removed from the observer it was added to, while the
     * field keeps its value.
     */
    override fun onResume() {
        super.onResume()
        if (isVisible) {
            AnaliticsEventHelper().feedbackMapOpened()
        }

        if (viewTreeObjectDrawListener != null && viewTreeObserver != null) {
            viewTreeObserver!!.removeOnDrawListener(viewTreeObjectDrawListener)
        }
    }

    /**
     * Both loading helpers return early while the fragment is not visible.
     */
    @SuppressLint("RestrictedApi")
    private fun hideLoading() {
        if (!isVisible) return
        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    private fun showLoading() {
        if (!isVisible) return
        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }

    /**
     * The bundle stays empty, so the details screen gets the feedback only through the shared
     * model.
     */
    private fun openIncidentDetails(feedback: Feedback) {
        modelProvider.setActiveFeedback(feedback)
        val bundle = Bundle()
        val feedbackDetailsFragment = FeedbackDetailsFragment.newInstance(bundle)
        activity?.replaceFragment(feedbackDetailsFragment, FeedbackDetailsFragment::class.java.canonicalName, true)
    }

    /**
     * Collects every feedback whose coordinates match the position, so several incidents at one
     * spot are all shown in the list. Feedbacks without a location are skipped.
     */
    private fun findFeedbackByLocation(feedbacks: List<Feedback>, position: LatLng): List<Feedback> {
        val locationEquals = ArrayList<Feedback>()
        for (feedback in feedbacks) {
            val latLng = feedback.location?.latLng ?: continue
            if (LocationUtil.isLocationEquals(latLng, position)) {
                locationEquals.add(feedback)
            }
        }
        return locationEquals
    }

    /**
     * Lists the feedbacks at the cluster's position, records the cluster's items for
     * saveInstanceData and drops any single-marker selection. Items are appended, so two cluster
     * taps without a marker tap between them accumulate both clusters' items.
     */
    private fun configureDescriptionDetails(content: List<Feedback>, cluster: Cluster<BoardMarker>) {
        showDescription(findFeedbackByLocation(content, cluster.position))
        selectedCluster.addAll(cluster.items)
        if (selectedMarker != null) {
            unselectMarker(selectedMarker!!.position)
        }
        selectedMarker = null
    }

    /**
     * The creation screen receives reveal settings built from the activity container and the add
     * button under arg_reveal_setting.
     */
    private fun addNewFeedIncident() {
        val bundle = Bundle()
        bundle.putParcelable("arg_reveal_setting",
                AnimationUtil.constructRevealSettings(activity!!.findViewById(R.id.fr_container),
                        view!!.findViewById<FloatingActionButton>(R.id.locationFab)))
        val feedbackCreationFragment = FeedbackCreationFragment.newInstance(bundle)
        activity?.addFragment(feedbackCreationFragment, FeedbackCreationFragment::class.java.canonicalName, true)
    }

    /**
     * Fills the list, then animates it visible inside parentMapLayout; the ?. skips the transition
     * when that layout is not found.
     */
    private fun showDescription(feedbacks: List<Feedback>) {
        descriptionAdapter.setCollection(feedbacks)
        view!!.findViewById<ConstraintLayout>(R.id.parentMapLayout)?.beginViewVisibilityTransition(view!!.findViewById<RecyclerView>(R.id.descriptionRecycleView), visibility = View.VISIBLE)
    }

    /**
     * Returns early when the fragment is not added, then animates the list out and re-lays out the
     * add button.
     */
    private fun hideDescription() {
        if (!isAdded) return
        view!!.findViewById<ConstraintLayout>(R.id.parentMapLayout)?.beginViewVisibilityTransition(view!!.findViewById<RecyclerView>(R.id.descriptionRecycleView), visibility = View.GONE)
        view!!.findViewById<FloatingActionButton>(R.id.locationFab).requestLayout()
    }

    /**
     * Subscribes the one-shot local observer only on the first call; later calls change nothing.
     */
    private fun getLocalFeedObserver() {
        if (localFeedObserver == null) {
            configureLocalFeedObserver()
            modelProvider.localFeed.observe(this.activity!!, localFeedObserver!!)
        } else {
            modelProvider.localFeed
        }
    }

    /**
     * Called from the local observer, so the network feed is subscribed only after the first local
     * value is handled; later calls change nothing.
     */
    private fun loadFeed() {
        if (feedObserver == null) {
            configureFeedObserver()
            modelProvider.getFeed().observe(this.activity!!, feedObserver!!)
        } else {
            modelProvider.getFeed()
        }
    }

    /**
     * Maps request states onto the UI: LOADING shows the progress bar, ERROR only hides it, and
     * SUCCESS redraws the map. A null value throws at t!!.
     */
    private fun configureFeedObserver() {
        feedObserver = Observer { t ->
            when (t!!.state) {
                FeedbackModelView.RequestStatus.LOADING -> {
                    doOnLoading()
                }
                FeedbackModelView.RequestStatus.ERROR -> doOnError()
                FeedbackModelView.RequestStatus.SUCCESS -> {
                    doOnSuccess(t)
                }
            }
        }
    }

    /**
     * Handles the first localFeed value, starts the network feed and then detaches itself; a null
     * value skips the drawing but still starts the feed.
     */
    private fun configureLocalFeedObserver() {
        localFeedObserver = Observer {
            it?.let { doOnSuccess(it) }
            loadFeed()
            modelProvider.localFeed.removeObserver(localFeedObserver!!)
        }
    }

    /**
     * The camera is always saved, and the pin and cluster only when set; on restore, absent keys
     * leave those fields as they are.
     */
    override fun saveInstanceData(): Bundle? {
        val bundle = Bundle()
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
     * A null bundle clears restoreMapData, so the next redraw zooms to fit all markers.
     */
    override fun restoreInstanceDate(bndl: Bundle?) {
        bndl?.let { restoreMapData(it) }
        // Kept after the pin and cluster are read, so the next feed update restores the camera.
        restoreMapData = bndl
    }

    /**
     * Sets restoreMapData to null, but restoreInstanceDate assigns it again right after this
     * returns.
     */
    private fun restoreMapData(bndl: Bundle) {
        if (bndl.containsKey("pro.theboard.hyvinka_selected_pin"))
            selectedMarker = bndl.getParcelable("pro.theboard.hyvinka_selected_pin")
        if (bndl.containsKey("pro.theboard.hyvinka_selected_cluster")) {
            selectedCluster = bndl.getParcelableArrayList("pro.theboard.hyvinka_selected_cluster")
        }
        restoreMapData = null
    }

    /**
     * The stored zoom is cut to an Int for moveCameraToPlace; for example, 15.8 becomes 15. If the
     * bundle lacks a camera, an earlier userPosition is reused, and nothing moves before the map
     * is ready.
     */
    private fun restoreCameraPosition(bndl: Bundle?) {
        if (bndl != null
                && bndl.containsKey("pro.theboard.hyvinka_camera")) {
            userPosition = bndl.getParcelable("pro.theboard.hyvinka_camera")
        }

        if (isMapReady && userPosition != null) {
            moveCameraToPlace(userPosition!!.target, userPosition!!.zoom.toInt())
        }
    }
}
