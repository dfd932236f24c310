/*
 * Provides a map screen where the user picks one location, either by typing into an autocomplete
 * search field or by tapping the map. Typing is debounced and sent to the Places client as
 * prediction requests. Picking a prediction fetches the place's coordinates, postal code and
 * address, then draws one marker, moves the camera and shows a contextual action bar whose done
 * item calls the subclass's onSubmitLocation. Tapping the map instead reverse-geocodes the point,
 * and acceptLocation stores the result in location. The location field, the action mode in
 * modeMenu and the pending prediction runnable are shared across these paths.
 */
package pro.theboard.common.base.map

import android.graphics.Color
import android.location.Address
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import android.widget.ImageView

import com.sydalio.android.Sydalio
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.ClusterRenderer
import com.lapioworks.cards.R

import pro.theboard.common.fragments.adapter.PlaceAutoCompleteAdapter
import pro.theboard.common.fragments.navigation.fragment_manager.IFragmentDeliver
import pro.theboard.network.data.models.feedback.Location
import pro.theboard.utils.KeyboardUtil
import pro.theboard.utils.extensions.hideKeyBoard
import pro.theboard.utils.extensions.inflateActionModeView

/**
 * Subclasses must supply onSubmitLocation. They may override bottomMargin and
 * doOnPlaceSuccessfullyRetrieved.
 */
abstract class SinglePinMapFragment<F> : BaseMapFragment<F>(), AdapterView.OnItemClickListener, IFragmentDeliver {

    // ----------------
    // -- Variables
    // ----------------

    private var placesClient: PlacesClient? = null

    /**
     * Filled by the debounced prediction runnable and read by position in onItemClick. It is
     * created only if the fragment is attached when configurePlaceAutoComplete runs.
     */
    private var autoCompleteAdapter: PlaceAutoCompleteAdapter? = null

    /**
     * Holds the last scheduled prediction lookup, so the next keystroke can cancel it before it
     * runs.
     */
    private var findAutocompletePredictionsRunnable: Runnable? = null

    /**
     * Null whenever no bar is shown; showActionModeBar relies on this to avoid starting a second
     * bar.
     */
    protected var modeMenu: ActionMode? = null

    /**
     * The chosen place. It is set from a prediction in onItemClick, from a geocoded address in
     * acceptLocation, or from fragment arguments once the map is ready.
     */
    var location: Location? = null
        protected set

    /**
     * Assigned in setListeners, so it must not be read before initializeViews runs.
     */
    private lateinit var softKeyboardStateHelper: KeyboardUtil.KeyboardHelper

    /**
     * Read from the fragment arguments in restoreFeedData, with an empty string when the key is
     * missing.
     */
    protected lateinit var parentTag: String

    // ----------------
    // -- BaseMapFragment
    // ----------------

    // Dimension resource id of the bottom margin; 0 means no margin
    protected open val bottomMargin: Int = 0

    override fun initializeViews() {
        // bottomMargin is a dimension resource id, so only a positive id is resolved to pixels; 0
        // skips the lookup and sets a zero bottom margin.
        val margin = if (bottomMargin <= 0) 0 else resources.getDimension(bottomMargin).toInt()
        // The cast assumes the root view's layout params are FrameLayout params; after setting the
        // margin, a relayout is requested.
        view?.layoutParams.let {
            (it as FrameLayout.LayoutParams).setMargins(0, 0, 0, margin)
            view?.requestLayout()
        }
        setupSearchView()
        setListeners()

        // One client serves both prediction lookups and place-detail fetches.
        placesClient = Places.createClient(context!!)
        configurePlaceAutoComplete()
    }

    private fun configurePlaceAutoComplete() {
        // When the fragment is detached, no adapter is wired, and onItemClick has no adapter to
        // read.
        if (context != null && isAdded) {
            autoCompleteAdapter = PlaceAutoCompleteAdapter(context!!)
            view!!.findViewById<AutoCompleteTextView?>(R.id.searchView)?.setAdapter(autoCompleteAdapter)
            view!!.findViewById<AutoCompleteTextView?>(R.id.searchView)?.onItemClickListener = this
        }
    }

    override fun onDestroyView() {
        // Ends the action bar while the views still exist. Its destroy callback resets the map
        // unless the done item was pressed.
        hideActionModeBar()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Puts back the title saved in storedBarTitle.
        setTitle(storedBarTitle)
        super.onDestroy()
    }

    // --------------------
    // -- OnItemClickListener
    // --------------------

    override fun onItemClick(parent: AdapterView<*>?, clickedView: View?, position: Int, id: Long) {
        activity?.hideKeyBoard()

        val itemData = autoCompleteAdapter!!.getItem(position)
        itemData?.apply {
            // getFullText(null) returns the prediction text without any styling spans.
            val fullText = getFullText(null).toString()
            view!!.findViewById<AutoCompleteTextView?>(R.id.searchView)?.let { Sydalio.setText(it, fullText) }
            // A fresh Location replaces any earlier one. It holds only the address until the fetch
            // adds coordinates and a postal code.
            location = Location()
            location!!.address = fullText

            val placeId = this.placeId
            val placeFields = listOf(Place.Field.ID,
                    Place.Field.LAT_LNG,
                    Place.Field.PLUS_CODE,
                    Place.Field.VIEWPORT,
                    Place.Field.ADDRESS_COMPONENTS,
                    Place.Field.ADDRESS)
            val request = FetchPlaceRequest.builder(placeId, placeFields).build()
            // Only success is handled. On failure, location keeps just the address and no marker
            // is drawn.
            placesClient?.fetchPlace(request)?.addOnSuccessListener {
                val place = it.place
                location!!.latLng = place.latLng

                val adsComp = place.addressComponents
                adsComp?.asList()?.also {
                    for (item in it) {
                        // Every component typed postal_code overwrites zipCode, so if several
                        // match, the last one wins.
                        if (item.types.contains("postal_code")) {
                            location?.zipCode = item.name
                        }
                    }
                }

                doOnPlaceSuccessfullyRetrieved(it.place)
            }
        }
    }

    protected open fun doOnPlaceSuccessfullyRetrieved(place: Place) {
        // Without a postal code, the coordinates are reverse-geocoded to fill it in. That callback
        // arrives separately, while the marker, camera and action bar are updated right away.
        if (location?.zipCode.isNullOrEmpty()) {
            retrieveLocation(
                    LocationAddressWrapper(location!!.latLng),
                    ::doOnGeoLocationRetrieved
            )
        }
        clearMap()
        addMarker(place.latLng)
        animationMoveCameraToPlace(place.latLng, BaseMapFragment.DETAILED_LOCATION_ZOOM)
        showActionModeBar()
    }

    // -------------------
    // -- OnMapReadyCallback
    // -------------------

    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)

        // Arguments are read only here, so a location passed in is shown once the map exists.
        restoreFeedData()
        location?.let {
            if (!TextUtils.isEmpty(location!!.address) && view!!.findViewById<AutoCompleteTextView?>(R.id.searchView) != null) {
                view!!.findViewById<AutoCompleteTextView?>(R.id.searchView)
                        ?.let { Sydalio.setText(it, location!!.address) }
            }
            // The camera jumps without animation, at the default zoom rather than the detailed
            // zoom used after a search.
            moveCameraToPlace(location!!.latLng, BaseMapFragment.DEFAULT_LOCATION_ZOOM)
            addMarker(location!!.latLng)
        }

        view!!.findViewById<FloatingActionButton?>(R.id.locationFab)?.show()

        defineLocationFabVisibility()

        // With no stored location, the camera goes to the user instead.
        if (location == null) {
            moveCameraToUser()
        }
    }

    // -----------------
    // -- MapListener
    // -----------------

    override fun onMapClick(position: LatLng?) {
        super.onMapClick(position)

        // The map is cleared and search focus is turned off until doOnGeoLocationRetrieved turns
        // it back on.
        resetMap()
        setSearchFocusable(false)

        retrieveLocation(
                LocationAddressWrapper(position),
                ::doOnGeoLocationRetrieved
        )

        activity?.hideKeyBoard()
        view!!.findViewById<AutoCompleteTextView?>(R.id.searchView)?.clearFocus()
    }

    // --------------
    // -- Location Callback
    // --------------

    override fun doOnGeoLocationRetrieved(address: Address?) {
        super.doOnGeoLocationRetrieved(address)
        // The action bar appears only when an address was found, while search focus is restored
        // either way.
        if (null != address) {
            showActionModeBar()
        }
        setSearchFocusable(true)
    }

    override fun acceptLocation(address: Address) {
        // Stores the geocoded address as the selection before the base class handles it.
        location = Location(address)
        super.acceptLocation(address)
    }

    /**
     * Called when the done item of the action bar is pressed.
     */
    abstract fun onSubmitLocation()

    // ----------------
    // -- Other Methods
    // ----------------

    override fun onSearchCancelClick() {
        super.onSearchCancelClick()
        // Finishing the bar runs its destroy callback, which resets the map unless the user had
        // submitted.
        modeMenu?.finish()
        modeMenu = null
    }

    override fun createClusterRenderer(map: GoogleMap, clusterManager: ClusterManager<BoardMarker>): ClusterRenderer<BoardMarker> {
        return SingleMarkerRenderer(activity, map, clusterManager)
    }

    override fun onClusterItemClick(boardMarker: BoardMarker): Boolean {
        // Returning false leaves marker taps to the default handling.
        return false
    }

    private fun setListeners() {
        // Watches keyboard state on the activity's content view and reports changes to
        // keyboardListener.
        softKeyboardStateHelper = KeyboardUtil.KeyboardHelper(activity!!, activity!!.window.decorView.findViewById(android.R.id.content))
        softKeyboardStateHelper.addSoftKeyboardStateListener(keyboardListener)
    }

    private fun setupSearchView() {
        view!!.findViewById<AutoCompleteTextView?>(R.id.searchView)?.addTextChangedListener(object : TextWatcher {
            // Debounce: each change cancels the pending lookup and posts a new one 500 ms later.
            // Typing four letters quickly therefore sends one request for the full text instead of
            // four.
            private val internalDelay = 500L
            private val handler = Handler()

            override fun afterTextChanged(s: Editable?) {
                if (view!!.findViewById<AutoCompleteTextView?>(R.id.searchView) != null
                        && view!!.findViewById<AutoCompleteTextView>(R.id.searchView).length() > 0) {
                    view!!.findViewById<ImageView?>(R.id.cancelSearchButton)?.visibility = View.VISIBLE
                } else {
                    view!!.findViewById<ImageView?>(R.id.cancelSearchButton)?.visibility = View.INVISIBLE
                }

                // Text set while the field lacks focus starts no lookup, for example when
                // onMapReady writes a restored address.
                if (view!!.findViewById<AutoCompleteTextView?>(R.id.searchView)?.hasFocus() == true) {
                    if (findAutocompletePredictionsRunnable != null) {
                        handler.removeCallbacks(findAutocompletePredictionsRunnable)
                    }

                    handler.postDelayed(configureAutocompletePredictionsRunnable(s.toString()), internalDelay)
                }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

        })
    }

    private fun configureAutocompletePredictionsRunnable(query: String): Runnable {
        // Each call replaces the stored runnable, so the watcher always cancels the newest one.
        findAutocompletePredictionsRunnable = Runnable {
            val request = FindAutocompletePredictionsRequest.builder()
                    // A new session token for every query
                    .setSessionToken(AutocompleteSessionToken.newInstance())
                    .setQuery(query)
                    .build()

            placesClient?.findAutocompletePredictions(request)?.addOnCompleteListener {
                // Failed or empty results are ignored, and the adapter keeps its earlier
                // predictions.
                if (it.isSuccessful && it.result?.autocompletePredictions != null) {
                    autoCompleteAdapter?.addAutocompletePredictions(it.result?.autocompletePredictions)
                }
            }
        }
        return findAutocompletePredictionsRunnable!!
    }

    override fun receiveResult(bndl: Bundle?) {

    }

    private fun restoreFeedData() {
        // Both values come from keys the opening fragment is expected to have put in the
        // arguments.
        location = arguments?.getParcelable("feed_incident_location_tag")
        parentTag = arguments?.getString("pro.theboard.hyvinka_parent_fragment", "") ?: ""
    }

    protected fun hideActionModeBar() {
        modeMenu?.finish()
        modeMenu = null
    }

    protected fun showActionModeBar() {
        // Starts a bar only if none is showing and the fragment still has an activity.
        if (null == modeMenu && activity != null) {
            modeMenu = (activity as AppCompatActivity).startSupportActionMode(object : ActionMode.Callback {

                // Set when done is pressed, so closing the bar after submitting keeps the map as
                // it is.
                var isSubmited = false

                override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                    when (item.itemId) {
                        R.id.done_item -> {
                            isSubmited = true
                            onSubmitLocation()
                        }
                        else -> {
                        }
                    }
                    // Every item is reported as handled, including items other than done.
                    return true
                }

                override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                    // Turns the status bar white while the bar is shown; nothing in this class
                    // restores the color.
                    activity?.window?.statusBarColor = Color.WHITE
                    val actionHint = Sydalio.getString(R.string.feed_location_hint, "")
                    mode.customView = LayoutInflater.from(activity!!).inflateActionModeView(actionHint)
                    val menuInflater = mode.menuInflater
                    menuInflater.inflate(R.menu.done_menu, menu)
                    Sydalio.localizeMenu(menuInflater, R.menu.done_menu, menu)
                    return true
                }

                override fun onDestroyActionMode(p0: ActionMode?) {
                    // Cleared so showActionModeBar can start a new bar. A bar closed without
                    // pressing done resets the map.
                    modeMenu = null
                    if (!isSubmited) {
                        resetMap()
                    }
                }

                override fun onPrepareActionMode(p0: ActionMode?, p1: Menu?): Boolean {
                    return true
                }

            })
        }
    }
}
