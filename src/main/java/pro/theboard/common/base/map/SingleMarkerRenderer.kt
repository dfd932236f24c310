package pro.theboard.common.base.map

import android.content.Context

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.lapioworks.cards.R

import pro.theboard.utils.GraphicUtil

/**
 * Renderer of the pin-picking maps: every marker is drawn on its own as a place pin in the
 * application colour, never merged into a group badge.
 */
class SingleMarkerRenderer(context: Context?, map: GoogleMap, clusterManager: ClusterManager<BoardMarker>) :
        DefaultClusterRenderer<BoardMarker>(context, map, clusterManager) {

    /**
     * Returning false for every cluster draws each item on its own at any zoom and any count.
     */
    override fun shouldRenderAsCluster(cluster: Cluster<BoardMarker>): Boolean = false

    override fun onBeforeClusterItemRendered(item: BoardMarker, markerOptions: MarkerOptions) {
        // The default options are set first, and the place icon then replaces their icon.
        super.onBeforeClusterItemRendered(item, markerOptions)
        markerOptions.icon(GraphicUtil.getBitmapDescriptorBuilder()
                .setDrawableId(R.drawable.ic_place)
                .setColor(R.color.application_color)
                .build())
    }
}
