/*
 * Draws feedback markers as colored vector pins and groups as count icons, using the drawable
 * conversion shared from OpenBoardClusterRenderer.
 */
package pro.theboard.common.fragments.feedback.map.renderer

import android.content.Context

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.lapioworks.cards.R

import pro.theboard.common.base.map.BoardMarker
import pro.theboard.utils.GraphicUtil

/**
 * Geo report cluster renderer class.
 */
class GeoReportClusterRenderer(context: Context, map: GoogleMap, clusterManager: ClusterManager<BoardMarker>)
    : OpenBoardClusterRenderer(context, map, clusterManager) {

    override fun onBeforeClusterItemRendered(item: BoardMarker?, markerOptions: MarkerOptions?) {
        super.onBeforeClusterItemRendered(item, markerOptions)

        // Selected wins over open: a selected open item shows red, an open unselected one green,
        // and anything else gray.
        val resource: Int = when {
            item!!.isSelected -> R.drawable.ic_pin_red
            item.isOpen -> R.drawable.ic_pin_green
            else -> R.drawable.ic_pin_gray
        }
        markerOptions!!.icon(convertDrawableToBitmapDescriptor(resource))
    }

    override fun onBeforeClusterRendered(cluster: Cluster<BoardMarker>?, markerOptions: MarkerOptions?) {
        super.onBeforeClusterRendered(cluster, markerOptions)
        // The count icon uses the default marker size for every cluster, whatever its count.
        val bitmap = GraphicUtil.createClusterGroupIcon(cluster!!.size.toString(), DEFAULT_ITEM_SIZE)
        markerOptions!!.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
    }

    override fun updateMarker(marker: BoardMarker, markerMap: Marker, selected: Boolean) {
        // The color comes from marker.isSelected and marker.isOpen; the selected argument is not
        // read, so callers must set the flag on the marker first.
        val resource: Int = when {
            marker.isSelected -> R.drawable.ic_pin_red
            marker.isOpen -> R.drawable.ic_pin_green
            else -> R.drawable.ic_pin_gray
        }
        markerMap.setIcon(convertDrawableToBitmapDescriptor(resource))
    }

}
