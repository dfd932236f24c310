/*
 * Swaps the map's default pins for this screen's own markers: single meetings get a place icon
 * built by GraphicUtil from the ic_place drawable and feed_people_join colour, and clusters get a
 * generated bubble showing how many meetings they hold. Everything else about clustering comes
 * from OpenBoardClusterRenderer.
 */
package pro.theboard.common.sdp_leaderboard.meeting_history.map

import android.content.Context

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.lapioworks.cards.R

import pro.theboard.common.base.map.BoardMarker
import pro.theboard.common.fragments.feedback.map.renderer.OpenBoardClusterRenderer
import pro.theboard.utils.GraphicUtil

class MeetingsClusterRenderer(context: Context, map: GoogleMap, clusterManager: ClusterManager<BoardMarker>) : OpenBoardClusterRenderer(context, map, clusterManager) {
    override fun onBeforeClusterItemRendered(item: BoardMarker, markerOptions: MarkerOptions) {
        // The icon is set before the superclass hook runs.
        markerOptions.icon(GraphicUtil.getBitmapDescriptorBuilder()
                .setDrawableId(R.drawable.ic_place)
                .setColor(R.color.feed_people_join)
                .build())
        super.onBeforeClusterItemRendered(item, markerOptions)
    }

    override fun onBeforeClusterRendered(cluster: Cluster<BoardMarker>?, markerOptions: MarkerOptions?) {
        // The superclass runs first, so the icon set below is the one this cluster marker keeps.
        super.onBeforeClusterRendered(cluster, markerOptions)

        // The label is the cluster's item count, so twelve grouped meetings show "12". A null
        // cluster or null options throws here.
        val bitmap = GraphicUtil.createClusterGroupIcon(cluster!!.size.toString(), DEFAULT_ITEM_SIZE)
        markerOptions!!.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
    }
}
