/*
 * Hosts a Google MapView inside a fragment and draws board markers on it through a ClusterManager,
 * while subclasses supply the cluster renderer and turn their data items of type F into markers.
 * Fragment lifecycle callbacks are forwarded to the MapView. The map and cluster manager only
 * exist after onMapReady runs while the fragment is shown, so the marker, camera and cluster
 * helpers are null-guarded and do nothing before then. A search goes from retrieveLocation to a
 * geocoder call on the IO dispatcher and back to a callback on the main thread, such as
 * doOnGeoLocationRetrieved, which fills the search field, drops a marker and hides the progress
 * bar. The location button either centres the camera on the user or asks the hosting activity for
 * permission, and recolours itself by permission state.
 */
package pro.theboard.common.base.map

import android.content.res.ColorStateList
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.sydalio.android.Sydalio
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.ClusterRenderer
import com.lapioworks.cards.R

import java.util.LinkedList

import kotlinx.android.synthetic.main.map_fragment.view.*
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import pro.theboard.BoardApp
import pro.theboard.common.base.BaseActivity
import pro.theboard.common.base.BaseFragment
import pro.theboard.common.setupflow.ConfigureAuthorizationActivity
import pro.theboard.storage.Account
import pro.theboard.utils.LocationUtil
import pro.theboard.utils.ToastBuilder
import pro.theboard.utils.extensions.getAddressFromLocation
import pro.theboard.utils.extensions.getAddressWithName
import pro.theboard.utils.extensions.isOnline

/**
 * F is the type of item passed to refreshMap, where generateBoardMarkers converts each list into
 * markers; the fragment is both the map click listener and the cluster and cluster-item click
 * listener.
 */
abstract class BaseMapFragment<F> : BaseFragment(), OnMapReadyCallback,
        GoogleMap.OnMapClickListener,
        ClusterManager.OnClusterClickListener<BoardMarker>,
        ClusterManager.OnClusterItemClickListener<BoardMarker> {

    protected var isSearchInThisLocationVisible = false
    /**
     * Main-thread scope used only for the geocoder coroutine; that job is the one cancelled in
     * onDestroy.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)
    protected lateinit var mapView: MapView
    @JvmField protected var map: GoogleMap? = null
    /**
     * Created in initializeCluster; it stays null if the map became ready while the fragment was
     * hidden, which turns every marker helper into a no-op.
     */
    private var clusterManager: ClusterManager<BoardMarker>? = null
    internal val bgDispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * Holds only the most recent geocoder coroutine, so only that one is cancelled in onDestroy.
     */
    private var geocoderJob: Job? = null
    /**
     * Default handling of a geocoded address: the composed address text replaces the search field
     * text.
     */
    open protected fun acceptLocation(address: Address) {
        val addressString = LocationUtil.composeAddressString(address)
        view?.searchView?.let {
            Sydalio.setText(it, addressString)
        }
    }

    /**
     * When both fields are set, location wins and placeName is ignored; when both are null no
     * lookup runs, no callback fires and the progress bar is hidden.
     */
    data class LocationAddressWrapper(
        val location: LatLng? = null,
        val placeName: String? = null
    )

    companion object {
        const val PARENT_FRAGMENT = "pro.theboard.hyvinka_parent_fragment"

        const val LOCATION_CAMERA = "pro.theboard.hyvinka_camera"
        const val SELECTED_CLUSTER = "pro.theboard.hyvinka_selected_cluster"
        const val SELECTED_PIN = "pro.theboard.hyvinka_selected_pin"

        /**
         * Passed as Int and converted to float for CameraUpdateFactory; 15 is the zoom used for
         * both search results and the user's own position.
         */
        const val DEFAULT_LOCATION_ZOOM = 15
        const val DETAILED_LOCATION_ZOOM = 18
    }

    /**
     * Called once from initializeCluster, after the manager exists, and the result is installed as
     * that manager's renderer.
     */
    abstract protected fun createClusterRenderer(
            map: GoogleMap,
            clusterManager: ClusterManager<BoardMarker>
    ): ClusterRenderer<BoardMarker>

    override fun getLayoutId(): Int = R.layout.map_fragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(getLayoutId(), container, false)
        mapView = rootView.findViewById(pro.theboard.hyvinka.R.id.mapview)
        // The MapView needs the saved state forwarded before any of its other lifecycle calls,
        // which is why this runs right after the view is found.
        mapView.onCreate(savedInstanceState)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onMapReady is called back later, so map and clusterManager are still null when this
        // returns.
        mapView.getMapAsync(this)
        view.locationFab.setOnClickListener { onLocationFabClick() }
        view.cancelSearchButton.setOnClickListener { onSearchCancelClick() }
    }

    /*START LIFECYCLE*/
    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onResume() {
        mapView.onResume()
        super.onResume()
        // Reclusters on every resume so markers added or cleared while paused are redrawn.
        clusterManager?.cluster()
    }

    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The guard covers state being saved when onCreateView never ran and mapView was never
        // assigned.
        if (::mapView.isInitialized) mapView.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onStop() {
        super.onStop()
        mapView.onStop()
    }

    override fun onDestroyView() {
        // Listeners are detached and the MapView destroyed before the base class tears down the
        // view.
        destroyMapView()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Cancelling the geocoder job stops a late result from reaching the callback after the
        // fragment is gone.
        geocoderJob?.cancel()
        super.onDestroy()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // If the fragment is hidden at this point, neither the map nor the cluster manager is set
        // up, and nothing in this class retries.
        if (isVisible && !isHidden) {
            initializeMap(googleMap)
            initializeCluster()
        }
    }
    /*END LIFECYCLE*/

    open protected fun onLocationFabClick() {
        // The button is recoloured before the check, so it reflects the current runtime
        // permission.
        defineLocationFabVisibility()
        val settings = Account.getAccountSettings()
        // Both the stored account flag and the runtime permission must hold; either one missing
        // routes to the permission request.
        if (settings.isLocationPermitted && LocationUtil.checkLocationPermission(activity)) {
            moveCameraToUser()
        } else {
            // For a host activity of any other type, nothing happens on click.
            when (activity) {
                is BaseActivity -> (activity as BaseActivity).attemptRequestPermissions(
                    BaseActivity.LOCATION_PERMISSION_REQUEST_CODE,
                    ::onLocationPermitted
                )
                is ConfigureAuthorizationActivity -> (activity as ConfigureAuthorizationActivity).attemptRequestPermissions(
                    BaseActivity.LOCATION_PERMISSION_REQUEST_CODE,
                    ::onLocationPermitted
                )
            }
        }
    }

    /**
     * Passed as a callback to the activity's permission request; it records the grant, turns on
     * the my-location layer, centres on the user and recolours the button.
     */
    private fun onLocationPermitted() {
        Account.getAccountSettings().setIsLocationPermitted(true)
        map?.isMyLocationEnabled = true
        moveCameraToUser()
        defineLocationFabVisibility()
    }

    /**
     * Only the runtime permission decides the colour and icon, not the account flag.
     */
    open protected fun defineLocationFabVisibility() {
        if (LocationUtil.checkLocationPermission(activity)) {
            view?.locationFab?.let {
                it.backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        it.context,
                        R.color.application_color
                    )
                )
                it.setImageResource(R.drawable.ic_my_location)
                it.setColorFilter(ContextCompat.getColor(it.context, android.R.color.white))
            }
        } else {
            view?.locationFab?.let {
                it.backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        it.context,
                        R.color.feed_background
                    )
                )
                it.setColorFilter(ContextCompat.getColor(it.context, R.color.ffa2a2a2))
                it.setImageResource(R.drawable.ic_not_listed_location)
            }
        }
    }

    open protected fun onSearchCancelClick() {
        resetMap()
    }

    protected fun retrieveLocation(
        addressWrepper: LocationAddressWrapper,
        locationCallback: (address: Address) -> Unit
    ) {
        // The progress bar is shown here and hidden by doOnGeoLocationRetrieved, so the
        // callback is expected to route there; offline or empty results hide it here.
        view?.progressBar?.visibility = View.VISIBLE
        context?.let {
            if (it.isOnline()) {
                // The geocoder call runs on bgDispatcher and the result is delivered on the main
                // thread; only the first address is passed on, and an empty or null result calls
                // no callback and hides the progress bar.
                geocoderJob = uiScope.launch {
                    var addressList: List<Address>? = null
                    withContext(bgDispatcher) {
                        val geocoder = Geocoder(BoardApp.context)
                        if (addressWrepper.location != null) {
                            addressList = geocoder.getAddressFromLocation(addressWrepper.location)
                        } else if (addressWrepper.placeName != null) {
                            addressList = geocoder.getAddressWithName(addressWrepper.placeName)
                        }
                    }
                    addressList?.let {
                        if (it.isNotEmpty()) {
                            locationCallback(it.get(0))
                        }
                    }
                    // When an address was found the bar is left visible, because the callback is
                    // expected to hide it.
                    if (addressList?.isNotEmpty() != true) view?.progressBar?.visibility = View.GONE
                }
            } else {
                ToastBuilder()
                    .setCustomView(activity, R.layout.item_toast)
                    .setMessage(
                        Sydalio.getString(
                            R.string.toast_no_internet_connection,
                            ""
                        )
                    )
                    .setDuration(Toast.LENGTH_SHORT)
                    .setImage(R.drawable.ic_error)
                    .build()
                    .show()
                view?.progressBar?.visibility = View.GONE
            }
        }
    }

    /**
     * Disabling also clears focus, so a field that already holds focus gives it up.
     */
    protected fun setSearchFocusable(isEnable: Boolean) {
        if (isEnable) {
            view?.searchView?.isFocusableInTouchMode = true
            view?.searchView?.isFocusable = true
        } else {
            view?.searchView?.isFocusableInTouchMode = false
            view?.searchView?.isFocusable = false
            view?.searchView?.clearFocus()
        }
    }

    /**
     * A null address still hides the progress bar, which ends the search started by
     * retrieveLocation.
     */
    open protected fun doOnGeoLocationRetrieved(address: Address?) {
        address?.let {
            acceptLocation(it)
            addMarker(it)
        }
        view?.progressBar?.visibility = View.GONE
    }

    /**
     * Relies on initializeMap having already stored the map. The manager is registered for marker
     * clicks and camera idle, so taps reach the cluster listeners and clusters are recomputed
     * whenever the camera stops.
     */
    private fun initializeCluster() {
        clusterManager = ClusterManager(activity!!, map)
        val renderer = createClusterRenderer(map!!, clusterManager!!)
        clusterManager!!.renderer = renderer
        clusterManager!!.setOnClusterClickListener(this)
        clusterManager!!.setOnClusterItemClickListener(this)
        map?.setOnMarkerClickListener(clusterManager)
        map?.setOnCameraIdleListener(clusterManager)
        clusterManager?.cluster()
    }

    private fun initializeMap(googleMap: GoogleMap) {
        map = googleMap
        // Initialises the Maps factories, such as CameraUpdateFactory, before the camera helpers
        // use them.
        MapsInitializer.initialize(activity!!)
        val settings = Account.getAccountSettings()
        if (settings.isLocationPermitted && LocationUtil.checkLocationPermission(activity)) {
            map!!.isMyLocationEnabled = true
        }
        map?.uiSettings?.isMapToolbarEnabled = false
        map?.setOnMapClickListener(this)
    }

    protected fun setSearchViewVisibility(visibility: Int) {
        view?.searchViewContainer?.visibility = visibility
    }

    /**
     * Reclustering right after clearing makes the removed markers disappear at once.
     */
    protected fun clearMap() {
        clusterManager?.let {
            it.clearItems()
            it.cluster()
        }
    }

    /**
     * Only empties the items; the screen updates at the next cluster() call, such as in onResume
     * or refreshMap.
     */
    open protected fun clearClusterManager() {
        clusterManager?.let {
            it.clearItems()
        }
    }

    protected fun addMarker(location: LatLng?) {
        location?.let {
            clusterManager?.addItem(BoardMarker(it, false))
            clusterManager?.cluster()
        }
    }

    protected fun addMarker(address: Address) {
        val latLng = LatLng(address.latitude, address.longitude)
        // The camera animates to zoom 15 on the address before the marker is added.
        animationMoveCameraToPlace(latLng, DEFAULT_LOCATION_ZOOM)
        addMarker(latLng)
    }

    protected fun animationMoveCameraToPlace(location: LatLng?, zoomLevel: Int) {
        location?.let {
            val zoom = CameraUpdateFactory.newLatLngZoom(it, zoomLevel.toFloat())
            // The animation lasts 1000 ms and has no completion callback.
            map?.animateCamera(zoom, 1000, null)
        }
    }

    protected fun moveCameraToPlace(location: LatLng?, zoomLevel: Int) {
        location?.let {
            val cameraUpdate =
                CameraUpdateFactory.newLatLngZoom(it, zoomLevel.toFloat())
            map?.moveCamera(cameraUpdate)
        }
    }

    protected fun moveCameraToUser() {
        context?.let { ctx ->
            val settings = Account.getAccountSettings()
            if (settings.isLocationPermitted && LocationUtil.checkLocationPermission(activity)) {
                val client = LocationServices.getFusedLocationProviderClient(ctx)
                // lastLocation can succeed with a null location when no fix is known, and then the
                // camera does not move.
                client.lastLocation.addOnSuccessListener {
                    it?.let {
                        val latLng = LatLng(it.latitude, it.longitude)
                        animationMoveCameraToPlace(latLng, DEFAULT_LOCATION_ZOOM)
                    }
                }
            }
        }
    }

    protected fun zoomToShowAllMarkers() {
        clusterManager?.let {
            val markerItems = it.algorithm?.items
            markerItems?.let {
                // LatLngBounds.Builder.build throws when no point was included, hence the check
                // for items.
                if (markerItems.isNotEmpty() && mapView != null) {
                    val builder = LatLngBounds.Builder()

                    markerItems.forEach {
                        builder.include(it.position)
                    }
                    moveCameraToArea(builder.build())
                }
            }
        }
    }

    /**
     * Distance in metres from the visible centre to the south-west corner, which is half the
     * visible diagonal; 0 when there is no map yet.
     */
    val radiusDistance: Float get() {
        return map?.let {
            val center = it.projection.visibleRegion.latLngBounds.center
            val centerLocation = Location("")
            centerLocation.latitude = center.latitude
            centerLocation.longitude = center.longitude
            val southwest = map!!.projection.visibleRegion.latLngBounds.southwest
            val southwestLocation = Location("")
            southwestLocation.latitude = southwest.latitude
            southwestLocation.longitude = southwest.longitude
            return@let (centerLocation.distanceTo(southwestLocation))
        } ?: 0f
    }

    /**
     * A dimension in pixels; moveCameraToArea truncates it to Int, so a value of 16.5 becomes 16.
     */
    open protected fun getCameraAreaPadding(): Float {
        return resources.getDimension(R.dimen.application_margin)
    }

    protected fun moveCameraToArea(bounds: LatLngBounds) {
        val cameraUpdate =
            CameraUpdateFactory.newLatLngBounds(bounds, getCameraAreaPadding().toInt())
        map?.moveCamera(cameraUpdate)
    }

    protected fun showLocationError() {
        // The error toast only appears while the fragment is visible and resumed.
        if (isVisible && isResumed) {
            ToastBuilder()
                .setCustomView(activity, R.layout.item_toast)
                .setMessage(
                    Sydalio.getString(
                        R.string.feed_location_error,
                        ""
                    )
                )
                .setDuration(Toast.LENGTH_LONG)
                .setImage(R.drawable.ic_error)
                .build()
                .show()
        }
    }

    /**
     * A linear scan that returns the first item whose position LocationUtil.isLocationEquals
     * matches; it returns null when there is no match or no cluster manager.
     */
    protected fun findBoardMarker(location: LatLng): BoardMarker? {
        clusterManager?.let {
            val markers = it.algorithm.items
            val markersList = LinkedList(markers)
            for (index in 0 until markersList.size) {
                if (LocationUtil.isLocationEquals(location, markersList.get(index).position)) {
                    return markersList.get(index)
                }
            }
        }
        return null
    }

    /**
     * No-op hooks for subclasses to override.
     */
    open protected fun selectMarker(location: LatLng) {
    }

    open protected fun unselectMarker(location: LatLng) {
    }

    protected fun refreshMap(data: List<F>?, needToClearOldData: Boolean = true) {
        // With no cluster manager or null data, the call is ignored and the old markers stay on
        // the map.
        if (clusterManager != null && data != null) {
            // Passing false appends, so calling twice with the same list adds its markers twice.
            if (needToClearOldData) {
                clusterManager?.clearItems()
            }
            val toShow = generateBoardMarkers(data)
            clusterManager?.addItems(toShow)
            clusterManager?.cluster()
        }
    }

    /**
     * Returns an empty list before the map is ready, so callers never see null.
     */
    protected val clusterMarkerItems: Collection<BoardMarker> get() {
        if (clusterManager != null){
            return clusterManager!!.algorithm.items
        }else
        return LinkedList()
    }

    abstract protected fun generateBoardMarkers(feedbacks: List<F>): List<BoardMarker>

    /**
     * Clears all markers and empties the search field text.
     */
    protected fun resetMap() {
        clearMap()
        Sydalio.setText(view?.searchView, "")
    }

    /**
     * Empty by default; the listener is registered in initializeMap so subclasses can override it.
     */
    override fun onMapClick(p0: LatLng?) {
    }

    /**
     * Counts markers drawn individually by the renderer, not clustered items, so it can differ
     * from clusterMarkerItems.size.
     */
    protected val markerCount get() = clusterManager?.markerCollection?.markers?.size ?: 0

    private fun destroyMapView() {
        // Unhooks the cluster manager from the map before the MapView is destroyed.
        map?.setOnMarkerClickListener(null)
        map?.setOnCameraIdleListener(null)
        mapView.onDestroy()
    }

    protected fun getMap(): GoogleMap? {
        return map
    }

    protected fun getRenderer(): ClusterRenderer<BoardMarker>? {
        return clusterManager?.renderer
    }

    val cameraPosition: CameraPosition? get() {
        return map?.cameraPosition
    }

    /**
     * Return false if not all markers in a cluster are on the same point.
     */
    override fun onClusterClick(cluster: Cluster<BoardMarker>): Boolean {
        // The camera is fitted to every item in the cluster. Returning true tells the cluster
        // manager the click is handled, which happens only when each item matches the cluster
        // position.
        val location = cluster.position
        val builder = LatLngBounds.Builder()
        var isSinglePosition = true
        val itr = cluster.items.iterator()
        while (itr.hasNext()) {
            val marker = itr.next()
            builder.include(marker.position)
            if (!LocationUtil.isLocationEquals(location, marker.position)) {
                isSinglePosition = false
            }
        }
        moveCameraToArea(builder.build())
        return isSinglePosition
}

    override fun onClusterItemClick(boardMarker: BoardMarker): Boolean {
        // Only flips the flag and consumes the click; no recluster or redraw is requested here.
        boardMarker.isSelected = !boardMarker.isSelected
        return true
    }
}
