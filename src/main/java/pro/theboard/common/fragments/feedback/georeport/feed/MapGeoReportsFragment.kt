/*
 * Shows geo reports as clustered markers on a map, with a description list that opens for a tapped
 * marker or cluster and a button that starts a new report. Reports come from the fragment
 * arguments or from deliverFeedIncidents and are kept in feedbacks; they are drawn with refreshMap
 * only once isMapReady is set, which happens in onMapReady or in a draw listener it installs. The
 * selected marker, selected cluster and camera position are saved by saveInstanceData and read
 * back by restoreInstanceDate, and a pending camera position is applied either right away or on
 * the next onMapReady. initializeViews has to run before saveInstanceData, a cluster click or
 * onDestroy, because those dereference selectedCluster with !!.
 */
package pro.theboard.common.fragments.feedback.georeport.feed

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.view.ViewTreeObserver

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.ClusterRenderer
import com.lapioworks.cards.R

import java.util.LinkedList

import kotlinx.android.synthetic.main.fragment_map.*

import pro.theboard.analitics.AnaliticsEventHelper
import pro.theboard.common.base.BaseFragment
import pro.theboard.common.base.map.BaseMapFragment
import pro.theboard.common.base.map.BoardMarker
import pro.theboard.common.fragments.adapter.DescriptionGeoReportAdapter
import pro.theboard.common.fragments.feedback.AbstractMainFeedbackFragment
import pro.theboard.common.fragments.feedback.georeport.details.GeoReportDescriptionFragment
import pro.theboard.common.fragments.feedback.georeport.details.new_report.GeoReportServiceSubmitFragment
import pro.theboard.common.fragments.feedback.georeport.details.new_report.GeoReportSubmitFragment
import pro.theboard.common.fragments.feedback.map.renderer.GeoReportClusterRenderer
import pro.theboard.common.fragments.navigation.backstack.OnSaveInstanceStateListener
import pro.theboard.network.data.models.feedback.geo_reports.ServiceList
import pro.theboard.storage.Account
import pro.theboard.utils.AnimationUtil
import pro.theboard.utils.LocationUtil
import pro.theboard.utils.extensions.addFragment
import pro.theboard.utils.extensions.beginViewVisibilityTransition

class MapGeoReportsFragment : BaseMapFragment<ServiceList>(), OnSaveInstanceStateListener, AbstractMainFeedbackFragment.FeedbackObserver<ServiceList>, DescriptionGeoReportAdapter.OnItemClickListener {

    /**
     * Camera position waiting to be applied; onMapReady moves to it and then sets it back to null.
     */
    private var cameraPositionUser: CameraPosition? = null
    private lateinit var geoReportClusterRenderer: GeoReportClusterRenderer
    /**
     * Marker currently highlighted; isAlreadySelected compares it to a tapped marker by location
     * only.
     */
    private var selectedMarker: BoardMarker? = null
    /**
     * Items of clicked clusters; cleared when a single marker is picked, and saved only when not
     * empty.
     */
    private var selectedCluster: ArrayList<BoardMarker>? = null
    /**
     * Set by deliverFeedback and used first by restoreCameraPosition, which then clears it.
     */
    private var createdFeedbackLocation: LatLng? = null
    private var viewTreeObserver: ViewTreeObserver? = null
    /**
     * Kept so onDestroyView can remove the same listener instance.
     */
    private var viewTreeObjectDrawListener: ViewTreeObserver.OnDrawListener? = null
    /**
     * Becomes true only after onMapReady has positioned the camera, possibly later from the draw
     * listener; it gates refreshMap and camera moves elsewhere.
     */
    private var isMapReady: Boolean = false
    /**
     * Replaced as a whole by deliverFeedIncidents; findFeedbackByLocation searches it.
     */
    private var feedbacks: ArrayList<ServiceList>? = ArrayList()
    private var descriptionAdapter: DescriptionGeoReportAdapter? = null


    override fun initializeViews() {
        // A cluster list restored before the views were built is kept, not replaced.
        if (selectedCluster == null) {
            selectedCluster = ArrayList()
        }

        setSearchViewVisibility(View.GONE)
        initializeFabButton()
        initializeDescriptionBar()
        restoreFeedData()
    }

    override fun onResume() {
        super.onResume()
        // Only logged while shown; when the fragment is unhidden, onHiddenChanged logs it instead.
        if (isVisible) {
            AnaliticsEventHelper().open311RecentOnMapOpened()
        }
    }

    override fun onDestroyView() {
        // Removes the draw listener from onMapReady so it does not outlive the view.
        viewTreeObjectDrawListener?.let { listener ->
            mapView.viewTreeObserver.removeOnDrawListener(listener)
        }

        super.onDestroyView()
    }

    override fun onDestroy() {
        cameraPositionUser = null
        selectedMarker = null
        createdFeedbackLocation = null
        selectedCluster!!.clear()
        feedbacks!!.clear()
        super.onDestroy()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            locationFab.hide()
        } else {
            AnaliticsEventHelper().open311RecentOnMapOpened()
            // The spinner is hidden only if markers are already on the map.
            if (markerCount > 0) {
                hideLoading()
            }
            locationFab.show()
        }
    }


    override fun createClusterRenderer(map: GoogleMap, clusterManager: ClusterManager<BoardMarker>): ClusterRenderer<BoardMarker> {
        // Kept in a field as well as returned to the base class.
        geoReportClusterRenderer = GeoReportClusterRenderer(activity!!, map, clusterManager)
        return geoReportClusterRenderer
    }

    override fun showLoading() {
        // The spinner appears only while no reports are held, so a refresh over existing data
        // shows none.
        if (progressBar != null && feedbacks!!.size == 0) {
            progressBar.visibility = View.VISIBLE
        }
    }

    override fun hideLoading() {
        if (progressBar != null) {
            progressBar.visibility = View.GONE
        }
    }

    override fun showError(message: String?) {
    }


    override fun context(): Activity {
        return activity!!
    }

    override fun saveInstanceData(): Bundle {
        val bundle = Bundle()
        // The camera entry is always put, even when null; the pin and cluster entries only when
        // present.
        bundle.putParcelable("pro.theboard.hyvinka_camera", cameraPositionUser)
        if (selectedMarker != null) {
            bundle.putParcelable("pro.theboard.hyvinka_selected_pin", selectedMarker)
        }
        if (!selectedCluster!!.isEmpty()) {
            bundle.putParcelableArrayList("pro.theboard.hyvinka_selected_cluster", selectedCluster)
        }
        return bundle
    }

    override fun restoreInstanceDate(bndl: Bundle?) {
        bndl?.let {
            restoreMapData(it)
        }
    }

    private fun restoreMapData(bndl: Bundle) {
        restoreCameraPosition(bndl)

        if (bndl.containsKey("pro.theboard.hyvinka_selected_pin")) {
            selectedMarker = bndl.getParcelable("pro.theboard.hyvinka_selected_pin")
        }

        if (bndl.containsKey("pro.theboard.hyvinka_selected_cluster")) {
            selectedCluster = bndl.getParcelableArrayList("pro.theboard.hyvinka_selected_cluster")
        }
    }

    private fun restoreCameraPosition(bndl: Bundle) {
        // the location of a just created feedback takes precedence over the saved camera position;
        // only its latlng is kept, so the camera position is rebuilt from it
        if (createdFeedbackLocation != null) {
            cameraPositionUser = CameraPosition.fromLatLngZoom(createdFeedbackLocation!!, DETAILED_LOCATION.toFloat())
            createdFeedbackLocation = null
        } else if (bndl.containsKey("pro.theboard.hyvinka_camera")) {
            cameraPositionUser = bndl.getParcelable("pro.theboard.hyvinka_camera")
        }

        // If the map is not ready yet, the position stays in cameraPositionUser for onMapReady to
        // use.
        if (isMapReady && cameraPositionUser != null) {
            moveCameraToPlace(cameraPositionUser!!.target, cameraPositionUser!!.zoom.toInt())
        }
    }

    /**
     * The list is replaced only if the size differs or a new item is missing from it; for example
     * old [A, B] and new [B, A] match, so nothing is redrawn. feedList must not be null.
     * hideLoading runs whenever any reports are held, changed or not.
     */
    override fun deliverFeedIncidents(feedList: MutableList<ServiceList>?, totalCount: Int) {
        if (feedbacks!!.size != feedList!!.size || !feedbacks!!.containsAll(feedList)) {
            this.feedbacks = ArrayList(feedList)

            if (isMapReady) {
                refreshMap(feedList)
            }
        }

        if (feedbacks!!.size > 0) {
            hideLoading()
        }
    }

    /**
     * Reports without a location or latLng are skipped. Each marker's id is the hash of the report
     * id, and a marker already in clusterMarkerItems (by BoardMarker equality) is left out, so
     * only markers not yet clustered are returned.
     */
    override fun generateBoardMarkers(feedbacks: List<ServiceList>): MutableList<BoardMarker> {
        val markers = LinkedList<BoardMarker>()
        val clusterMarkers = clusterMarkerItems

        for (feedback in feedbacks) {
            if (feedback.location == null || feedback.location.latLng == null)
                continue

            val marker = BoardMarker(feedback.location.latLng, false)
            marker.setIsOpen(feedback.isOpen)
            marker.id = feedback.id.hashCode()
            if (!clusterMarkers.isEmpty() && clusterMarkers.contains(marker))
                continue

            markers.add(marker)
        }
        return markers
    }

    /**
     * A null report or one without a location does nothing.
     */
    override fun deliverFeedback(feedback: ServiceList?) {
        feedback?.let { f ->
            if (f.location != null) {
                if (isMapReady) {
                    createdFeedbackLocation = f.location.latLng
                    // The camera moves only once the map is ready; before that the new report's
                    // location is not kept.
                    animationMoveCameraToPlace(createdFeedbackLocation, DETAILED_LOCATION)
                }
            }
        }
    }

    override fun OnItemClick(feedback: ServiceList?) {
        openIncidentDetails(feedback)
    }

    override fun onClusterClick(cluster: Cluster<BoardMarker>): Boolean {
        // Work is done only when the base class handles the click; the method still returns true
        // either way, so the click is always consumed.
        if (super.onClusterClick(cluster)) {
            showDescription(findFeedbackByLocation(cluster.position))

           // The cluster's items are added to whatever selectedCluster already holds.
           selectedCluster!!.addAll(cluster.items)

            selectedMarker?.let { p ->
                unselectMarker(p.position)
                selectedMarker = null
            }
        }
        return true
    }

    override fun onClusterItemClick(boardMarker: BoardMarker): Boolean {
        // Tapping the marker already selected (same position) returns false and changes nothing.
        if (isAlreadySelected(boardMarker)) {
            return false
        }

        if (selectedMarker != null) {
            unselectMarker(selectedMarker!!.position)
        } else if (boardMarker.isSelected) {
            boardMarker.isSelected = false
        }

        selectedMarker = boardMarker
        selectedCluster!!.clear()

        animationMoveCameraToPlace(selectedMarker!!.position, DETAILED_LOCATION)

        // The flag is read before super.onClusterItemClick runs; a marker still flagged here hides
        // the description instead.
        if (selectedMarker!!.isSelected) {
            hideDescription()
        } else {
            showDescription(findFeedbackByLocation(selectedMarker!!.position))
        }

        return super.onClusterItemClick(boardMarker)
    }

    override fun unselectMarker(location: LatLng) {
        // Clears the flag on the current selection before the base class updates the marker at
        // that location.
        selectedMarker?.let {
            selectedMarker!!.isSelected = false
        }

        super.unselectMarker(location)
    }

    override fun onMapClick(latLng: LatLng?) {
        super.onMapClick(latLng)

        // A tap on empty map drops the selection and closes the description list.
        selectedMarker?.let {
            selectedMarker!!.isSelected = false
            unselectMarker(selectedMarker!!.position)
            selectedMarker = null
        }

        hideDescription()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // Skips setup when the fragment is being removed or has no activity.
        if (isRemoving || activity == null) {
            return
        }

        super.onMapReady(googleMap)

        // All held reports are drawn before the camera is positioned.
        refreshMap(feedbacks)

        // A pending camera position wins over zooming to all markers, and is consumed here so a
        // later map ready call falls back to showing all markers; the map counts as ready on this
        // path too.
        if (cameraPositionUser != null) {
            moveCameraToPlace(cameraPositionUser!!.target, cameraPositionUser!!.zoom.toInt())
            createdFeedbackLocation = null
            cameraPositionUser = null
            isMapReady = true
        } else if (mapview.height != 0 && mapview.width != 0) {
            zoomToShowAllMarkers()
            isMapReady = true
        } else {
            // the map view has no size yet, so wait for it to be drawn before zooming
            viewTreeObserver = mapView.viewTreeObserver
            // Runs on every draw but acts only once, since isMapReady blocks later runs; it stays
            // registered until onDestroyView.
            viewTreeObjectDrawListener = ViewTreeObserver.OnDrawListener {
                if (!isMapReady && mapView.height != 0 && mapView.width != 0) {
                    isMapReady = true
                    zoomToShowAllMarkers()
                }
            }
            viewTreeObserver!!.addOnDrawListener(viewTreeObjectDrawListener)
        }
    }

    private fun restoreFeedData() {
        val args = arguments
        // Reports passed under "service_feedback" replace the initial empty list.
        if (args != null && args.containsKey("service_feedback")) {
            feedbacks = args.getParcelableArrayList("service_feedback")
        }
    }

    private fun initializeDescriptionBar() {
        descriptionRecycleView.layoutManager = LinearLayoutManager(activity)
        descriptionAdapter = DescriptionGeoReportAdapter().apply {
            setOnItemClickListener(this@MapGeoReportsFragment)
        }
        descriptionRecycleView.adapter = descriptionAdapter
    }

    private fun initializeFabButton() {
        locationFab.setImageResource(R.drawable.ic_add_white_24dp)
        locationFab.show()
    }

    override fun onLocationFabClick() {
        addNewFeedIncident()
    }

    private fun addNewFeedIncident() {
        val bundle = Bundle()
        val account = Account.getAccountSettings().getOpen311ReportSettings()
        var fragment: BaseFragment? = null
        var tag: String? = null

        // With exactly one service the form opens directly for that service; zero or several
        // services go to the service chooser.
        if (account.services.size == 1) {
            fragment = GeoReportSubmitFragment()
            tag = GeoReportSubmitFragment::class.java.canonicalName

            bundle.putBoolean("reveal_animation_tag", true)//needed for animation
            bundle.putParcelable("geo_report_service_code", account.services[0])
        } else {
            fragment = GeoReportServiceSubmitFragment()
            tag = GeoReportServiceSubmitFragment::class.java.canonicalName
        }


        // The reveal animation starts from the button and spans the activity's fr_container view.
        bundle.putParcelable("arg_reveal_setting", AnimationUtil.constructRevealSettings(activity!!.findViewById(R.id.fr_container), locationFab))
        fragment.arguments = bundle

        activity?.addFragment(fragment, tag, backStack = true)
    }

    private fun openIncidentDetails(feedback: ServiceList?) {
        val bundle = Bundle()
        // The details screen gets the report under the same "service_feedback" key used for
        // arguments here, and is added to the back stack.
        bundle.putParcelable("service_feedback", feedback)
        val fragment = GeoReportDescriptionFragment.newInstance(bundle)
        activity?.addFragment(fragment, GeoReportDescriptionFragment::class.java.canonicalName, backStack = true)
    }

    private fun showDescription(serviceLists: MutableList<ServiceList>) {
        // Replaces the adapter's items, then animates the list into view if the parent layout
        // exists.
        descriptionAdapter?.apply {
            setCollection(serviceLists)
        }
        parentMapLayout?.let {
            parentMapLayout.beginViewVisibilityTransition(descriptionRecycleView, visibility = View.VISIBLE)
        }
    }

    /**
     * Returns every held report at the given position by LocationUtil.isLocationEquals, or an
     * empty list when none match.
     */
    private fun findFeedbackByLocation(latLng: LatLng): MutableList<ServiceList> {
        val reportsAtLocation = ArrayList<ServiceList>()
        for (feedback in feedbacks!!) {
            if (feedback.location != null && LocationUtil.isLocationEquals(feedback.location.latLng, latLng)) {
                reportsAtLocation.add(feedback)
            }
        }
        return reportsAtLocation
    }

    private fun hideDescription() {
        // Skipped when the fragment is no longer attached, since the views may be gone.
        if (isAdded) {
            parentMapLayout?.let {
                parentMapLayout.beginViewVisibilityTransition(descriptionRecycleView, visibility = View.GONE)
            }

            locationFab.requestLayout()
        }
    }

    private fun isAlreadySelected(boardMarker: BoardMarker): Boolean {
        return selectedMarker != null && LocationUtil.isLocationEquals(selectedMarker!!.position, boardMarker.position)
    }

    companion object {
        @JvmField
        var TAG: String = "geo_report_map"
        /**
         * Zoom level used for a tapped marker and for a newly created report.
         */
        @JvmField
        var DETAILED_LOCATION = 18
        const val DEFAULT_LOCATION = 15

        /**
         * The bundle may carry a report list under "service_feedback", which restoreFeedData
         * reads.
         */
        fun newInstance(bndl: Bundle?): MapGeoReportsFragment {
            val fragment = MapGeoReportsFragment()
            fragment.arguments = bndl
            return fragment
        }
    }
}
