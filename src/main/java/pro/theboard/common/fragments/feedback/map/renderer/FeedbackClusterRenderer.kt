/*
 * Draws map markers for feedback items as round framed photos, loading each item's first image
 * through a shared MapImageCash held in cash. When an item is drawn before its image is in cash, a
 * placeholder drawable is used and a RunnableClusterImage is queued with a Handler. When that
 * handler gets a message, the item is removed, re-added and re-clustered, so rendering runs again
 * and can find the bitmap. Groups of items get a count icon instead. stopRenderer releases cash,
 * after which getImage and queuing do nothing, but clearUploadQueue and a second stopRenderer
 * would throw on the null.
 */
package pro.theboard.common.fragments.feedback.map.renderer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.text.TextUtils

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.lapioworks.cards.R

import pro.theboard.BoardApp
import pro.theboard.common.base.map.BoardMarker
import pro.theboard.common.fragments.feedback.map.ImageCashQueue
import pro.theboard.common.fragments.feedback.map.MapImageCash
import pro.theboard.common.fragments.feedback.map.RunnableClusterImage
import pro.theboard.utils.GraphicUtil

class FeedbackClusterRenderer(context: Context, map: GoogleMap, clusterManager: ClusterManager<BoardMarker>)
    : OpenBoardClusterRenderer(context, map, clusterManager) {

    private var cash: MapImageCash? = null

    init {
        initializeImageCache()
    }

    private fun initializeImageCache() {
        // Sizes cash from the heap limit in kilobytes, taking one eighth of it; with a 256 MB
        // limit, 262144 KB gives a size of 32768.
        val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        val cacheSize = maxMemory / 8
        cash = MapImageCash(cacheSize)
    }

    override fun onBeforeClusterItemRendered(item: BoardMarker?, markerOptions: MarkerOptions?) {
        super.onBeforeClusterItemRendered(item, markerOptions)
        // Only the first image is used, and it is cast to String, so a non-string entry throws
        // ClassCastException.
        val source = if (item!!.images.size > 0) {
            item.images[0] as String
        } else {
            null
        }
        var bitmap: Bitmap? = null
        if (!TextUtils.isEmpty(source)) {
            bitmap = getImage(source)
        }
        // A missing or recycled bitmap falls back to the placeholder, so the marker always gets an
        // icon.
        if (bitmap == null || bitmap.isRecycled) {
            bitmap = BitmapFactory.decodeResource(BoardApp.context.resources,
                    R.drawable.feedback_placeholder)
        }

        val bitmapDescriptor = createCircleBorder(bitmap!!, item.isSelected)
        markerOptions!!.icon(bitmapDescriptor)
    }

    override fun onBeforeClusterRendered(cluster: Cluster<BoardMarker>, markerOptions: MarkerOptions) {
        super.onBeforeClusterRendered(cluster, markerOptions)
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(
                GraphicUtil.createClusterGroupIcon(cluster.size.toString(), DEFAULT_ITEM_SIZE)
        ))
    }


    override fun onClusterItemRendered(clusterItem: BoardMarker?, marker: Marker?) {
        val source = if (clusterItem!!.images.size > 0) {
            clusterItem.images[0] as String
        } else {
            null
        }
        var bitmap: Bitmap? = null
        if (!TextUtils.isEmpty(source)) {
            bitmap = getImage(source)
            // getImage has already queued a load without an item; this call also passes the item,
            // so its handler can redraw the marker.
            if (bitmap == null) {
                uploadImageFromStore(source!!, clusterItem)
            }
        }
        super.onClusterItemRendered(clusterItem, marker)
        if (bitmap != null) {
            marker!!.setIcon(createCircleBorder(bitmap, clusterItem.isSelected))
        }
    }


    private fun getImage(url: String?): Bitmap? {
        var bitmap: Bitmap? = null

        // Returns null both when cash is null and on a miss, but only a miss queues a load.
        if (cash != null) {
            bitmap = cash!!.get(url)
            if (bitmap == null) {
                uploadImageFromStore(url!!)
            }
        }
        return bitmap
    }

    fun uploadImageFromStore(source: String) {
        retrieveImageSource(source, null)
    }

    fun uploadImageFromStore(source: String, clusterItem: BoardMarker) {
        retrieveImageSource(source, clusterItem)
    }

    private fun retrieveImageSource(source: String, clusterItem: BoardMarker?) {
        if (cash != null) {
            // Handler() with no arguments binds to the looper of the thread that runs this method,
            // so handleMessage and updateItem run on that thread.
            val handler = object : Handler() {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    updateItem(clusterItem)
                }
            }
            val image = RunnableClusterImage(source, handler)
            image.setImageCashQueue(cash as ImageCashQueue)
            cash!!.uploadImageSource(image)
        }

    }

    private fun updateItem(clusterItem: BoardMarker?) {
        // Removing and then re-adding makes the manager treat the item as new, so it is rendered
        // again on cluster().
        if (clusterItem != null && clusterManager != null) {
            clusterManager.removeItem(clusterItem)
            clusterManager.addItem(clusterItem)
            clusterManager.cluster()
        }
    }

    private fun createCircleBorder(icon: Bitmap, isSelected: Boolean): BitmapDescriptor {
        val bitmap: Bitmap
        // Selected markers get the larger selected size and a border in the app color; others get
        // the default size with a white border.
        if (isSelected) {
            bitmap = GraphicUtil.wrapBitmapInFrame(icon, SELECTED_ITEM_SIZE, SELECTED_COLOR,
                    true)
        } else {
            bitmap = GraphicUtil.wrapBitmapInFrame(icon, DEFAULT_ITEM_SIZE, DEFAULT_COLOR, true)
        }
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    /**
     * Queues a load for each marker's first image; no marker is redrawn when the load arrives,
     * since no item is passed.
     */
    fun preloadClusterImages(list: Collection<BoardMarker>) {
        for (marker in list) {
            if (marker.images.size > 0) {
                val url = marker.images[0]
                uploadImageFromStore(url as String)
            }
        }
    }

    fun stopRenderer() {
        cash!!.finalizeData()
        cash = null
    }

    fun clearUploadQueue() {
        cash!!.clearTasks()
    }

    override fun updateMarker(marker: BoardMarker, markerMap: Marker, isSelected: Boolean) {
        val source = if (marker.images.size > 0) {
            marker.images[0] as String
        } else {
            null
        }
        var bitmap: Bitmap? = null
        if (!TextUtils.isEmpty(source)) {
            // Goes through the manager's renderer, so that renderer must be a
            // FeedbackClusterRenderer or the cast throws.
            bitmap = (clusterManager.renderer as FeedbackClusterRenderer).getImage(source)
        }
        if (bitmap == null || bitmap.isRecycled) {
            bitmap = BitmapFactory.decodeResource(BoardApp.context.resources,
                    R.drawable.feedback_placeholder)
        }
        // The border follows the isSelected argument, not marker.isSelected, and uses the same
        // colors as createCircleBorder.
        val borderColorResource = if (isSelected) com.lapioworks.cards.R.color.application_color else android.R.color.white
        val color = ContextCompat.getColor(BoardApp.context, borderColorResource)
        val resultBitmap: Bitmap
        if (isSelected) {
            resultBitmap = GraphicUtil.wrapBitmapInFrame(bitmap, SELECTED_ITEM_SIZE, color, true)
        } else {
            resultBitmap = GraphicUtil.wrapBitmapInFrame(bitmap, DEFAULT_ITEM_SIZE, color, true)
        }

        markerMap.setIcon(BitmapDescriptorFactory.fromBitmap(resultBitmap))
    }

}
