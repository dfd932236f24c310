/*
 * Shows one meeting's location as a single pin on a map, with the screen title set to that
 * location's address. onCreate reads the location from the fragment arguments, and
 * generateBoardMarkers later turns it into at most one marker. onMapReady caps the zoom according
 * to the meeting filter passed in the same arguments. Map clicks, list clicks, marker clicks and
 * location submission do nothing, and the options menu keeps only the share item visible.
 */
package pro.theboard.common.sdp_leaderboard.meeting_history.details

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.ClusterRenderer
import com.lapioworks.cards.R
import pro.theboard.common.base.map.BoardMarker
import pro.theboard.common.base.map.SingleMarkerRenderer
import pro.theboard.common.base.map.SinglePinMapFragment
import pro.theboard.common.sdp_leaderboard.meeting_history.MainMeetingsHistoryFragment
import pro.theboard.utils.LocationUtil
import pro.theboard.utils.extensions.showActionBar

class MeetingLocationFragment : SinglePinMapFragment<Any>() {

    companion object {
        @JvmField
        var TAG: String = "mmmap"
        fun newInstance(bndl: Bundle): MeetingLocationFragment {
            val fragment = MeetingLocationFragment()
            fragment.arguments = bndl
            return fragment
        }
    }

    /**
     * Accepts any ClusterItem, casts it to BoardMarker and hands it to the BoardMarker overload,
     * which returns false; a non-BoardMarker item throws ClassCastException. On the JVM it is
     * exposed as onAnyClusterItemClick.
     */
    @JvmName("onAnyClusterItemClick")
    fun onClusterItemClick(item: ClusterItem): Boolean = onClusterItemClick(item as BoardMarker)

    /**
     * Puts back the activity title held in storedBarTitle before the view is torn down.
     */
    override fun onDestroyView() {
        activity?.setTitle(storedBarTitle)
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        activity?.showActionBar(true)
        // If the arguments lack this location, location stays null, the title is set to an empty
        // string and generateBoardMarkers yields no marker.
        location = arguments?.getParcelable("feed_incident_location_tag")
        setTitle(location?.address ?: "")
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        // A null or empty menu has nothing to hide, so the loop is skipped.
        if (menu == null || menu.size() <= 0) return
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            if (item.itemId != R.id.share_item) {
                item.isVisible = false
            }
        }
    }

    override fun initializeViews() {
        setSearchViewVisibility(View.GONE)
    }

    override fun onMapClick(latLng: LatLng?) {
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    }

    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)

        // isMyLocationEnabled is only touched when the permission check passes.
        if (LocationUtil.checkLocationPermission(context)) {
            googleMap.isMyLocationEnabled = false
        }

        // A missing filter argument gives -1 and falls to the else branch, so zoom can reach 22;
        // only REGION_SORT caps it at 16.
        when(arguments?.getInt(MainMeetingsHistoryFragment.MEETING_FILTER) ?: -1){
            MainMeetingsHistoryFragment.REGION_SORT->{
                googleMap.setMaxZoomPreference(16f)
            }else->{
                googleMap.setMaxZoomPreference(22f)
            }
        }
    }

    override fun createClusterRenderer(map: GoogleMap, clusterManager: ClusterManager<BoardMarker>):
            ClusterRenderer<BoardMarker> {
        return SingleMarkerRenderer(activity, map, clusterManager)
    }


    /**
     * Returns at most one marker, with id 0, at location's latLng. The list is empty when location
     * or its latLng is null, or when clusterMarkerItems already contains an equal marker.
     */
    override fun generateBoardMarkers(feedbacks: List<Any>): List<BoardMarker> {
        val alreadyCreatedMarkers = clusterMarkerItems
        val newMarkers = mutableListOf<BoardMarker>()
        location?.latLng?.let {
            val boardMarker = BoardMarker(it, false)
            boardMarker.id = 0
            if (alreadyCreatedMarkers.isEmpty() || alreadyCreatedMarkers.contains(boardMarker).not())
                newMarkers.add(boardMarker)
        }
        return newMarkers
    }

    /**
     * Returning false reports the click as not consumed by this listener.
     */
    override fun onClusterItemClick(boardMarker: BoardMarker): Boolean = false

    override fun onSubmitLocation() {
    }
}
