/*
 * Base cluster renderer for BoardMarker items that sets shared marker colors and sizes, renders
 * groups of two or more as clusters, and lets callers restyle markers already on the map.
 * updateMarkerState finds map markers by position and hands each match to updateMarker, which
 * subclasses override to redraw icons.
 */
package pro.theboard.common.fragments.feedback.map.renderer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v4.content.ContextCompat

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.lapioworks.cards.R

import java.util.LinkedList

import pro.theboard.BoardApp
import pro.theboard.common.base.map.BoardMarker
import pro.theboard.utils.LocationUtil

/**
 * Basic OpenBoardClusterRenderer class.
 */
open class OpenBoardClusterRenderer(context: Context, map: GoogleMap, clusterManager: ClusterManager<BoardMarker>) :
        DefaultClusterRenderer<BoardMarker>(context, map, clusterManager) {

    /**
     * These values are read from BoardApp.context when the renderer is built, so the app context
     * must be ready by then.
     */
    protected val SELECTED_COLOR: Int = ContextCompat.getColor(BoardApp.context, R.color.application_color)
    protected val DEFAULT_COLOR: Int = Color.WHITE
    protected val SELECTED_ITEM_SIZE: Int = BoardApp.context.resources.getDimension(R.dimen.feed_selected_marker_size).toInt()
    protected val DEFAULT_ITEM_SIZE: Int = BoardApp.context.resources.getDimension(R.dimen.feed_default_marker_size).toInt()
    protected val clusterManager: ClusterManager<BoardMarker> = clusterManager

    override fun shouldRenderAsCluster(cluster: Cluster<BoardMarker>?): Boolean {
        // A group of two or more items is drawn as a cluster, while a lone item keeps its own
        // marker.
        return cluster!!.size > 1
    }


    fun updateMarkerState(marker: BoardMarker, isSelected: Boolean) {
        if (marker.position == null) {
            return
        }
        val markerCollection = clusterManager.markerCollection
        // The loop walks a copy of the collection, so changes to the manager's markers during
        // updates do not alter the iteration.
        val markers: Collection<Marker> = LinkedList<Marker>(markerCollection.markers)
        for (i in markers.indices) {
            val mapMarker = markers.elementAt(i)
            // Matching is by position only, so every map marker at the same location as marker is
            // updated.
            if (LocationUtil.isLocationEquals(marker.position, mapMarker.position)) {
                updateMarker(marker, mapMarker, isSelected)
            }

        }
    }

    open fun updateMarker(marker: BoardMarker, markerMap: Marker, selected: Boolean) {
        //do nothing
    }

    protected fun convertDrawableToBitmapDescriptor(resId: Int): BitmapDescriptor {
        val vectorDrawable = VectorDrawableCompat.create(BoardApp.context.resources, resId, null)
        // Bounds must be set before drawing; otherwise the drawable has zero bounds and draws
        // nothing into the bitmap.
        vectorDrawable!!.setBounds(0, 0, vectorDrawable.intrinsicWidth, vectorDrawable.intrinsicHeight)
        val bitmap = Bitmap.createBitmap(vectorDrawable.intrinsicWidth,
                vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        vectorDrawable.draw(Canvas(bitmap))
        return BitmapDescriptorFactory.fromBitmap(bitmap)

    }

    override fun getColor(clusterSize: Int): Int {
        // Every cluster size gets the same white color.
        return DEFAULT_COLOR
    }
}
