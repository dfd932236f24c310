/*
 * Lets the user pick one location on a map and hands it back to the report submission screen.
 * Existing feedback items are never drawn, because the marker list is always empty and clustering
 * uses the stock renderer. On submit, the chosen location is delivered as a result under the
 * submit fragment's canonical name, and this screen is then popped.
 */
package pro.theboard.common.fragments.feedback.georeport.details

import android.os.Bundle
import com.sydalio.android.Sydalio
import com.google.android.gms.maps.GoogleMap
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.ClusterRenderer
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.lapioworks.cards.R
import pro.theboard.common.base.map.BoardMarker
import pro.theboard.common.base.map.SinglePinMapFragment
import pro.theboard.common.fragments.feedback.georeport.details.new_report.GeoReportSubmitFragment
import pro.theboard.network.data.models.feedback.Feedback
import pro.theboard.utils.extensions.deliverResult
import java.util.LinkedList

class GeoReportMapWithSearchFragment : SinglePinMapFragment<Feedback>() {

    companion object {
        fun newInstance(bndl: Bundle?): GeoReportMapWithSearchFragment {
            return GeoReportMapWithSearchFragment().apply {
                //set arguments
                arguments = bndl
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(Sydalio.getString(R.string.feed_location_hint, ""))
    }

    /**
     * Ignores the feedbacks passed in and returns an empty list, so only the single pin managed by
     * the base class appears on the map.
     */
    override fun generateBoardMarkers(feedbacks: List<Feedback>): MutableList<BoardMarker> {
        return LinkedList()
    }

    override fun createClusterRenderer(
        map: GoogleMap,
        clusterManager: ClusterManager<BoardMarker>
    ): ClusterRenderer<BoardMarker> {
        return DefaultClusterRenderer(context, map, clusterManager)
    }

    /**
     * With no location picked, only the error is shown and the screen stays open. Otherwise the
     * result is delivered first and the screen is popped after it.
     */
    override fun onSubmitLocation() {
        if (location == null) {
            showLocationError()
            return
        }
        val extras = Bundle().apply {
            putParcelable("feed_incident_location_tag", location)
        }

        activity?.apply {
            // The result is addressed by GeoReportSubmitFragment's canonical class name, so the
            // receiver must be registered under that same name.
            deliverResult(GeoReportSubmitFragment::class.java.canonicalName, extras)
        }
        activity?.onBackPressed()
    }


}
