/*
 * Restyles FeedPhotoAdapter for geo reports by overriding its color and selector hooks, and keeps
 * the base color setup, which runs first.
 */
package pro.theboard.common.fragments.adapter

import android.app.Activity
import android.support.v4.content.ContextCompat

import com.lapioworks.cards.R

class GeoReportsPhotoAdapter(val context: Activity) : FeedPhotoAdapter(context) {

    override fun configureColorScheme(holder: FeedPhotoAdapter.ViewHolder?) {
        super.configureColorScheme(holder)
        // Throws if the base adapter passes a null holder.
        holder!!.imageItem.setBorderColor(R.color.feed_background)
    }

    override fun getContainerTitleColor(): Int {
        // Returns a resolved color value, whereas getSourceCompatColor returns the raw resource
        // id.
        return ContextCompat.getColor(context, R.color.geo_report_unselect_image_border)
    }

    override fun getContainerSelector(): Int {
        return R.drawable.geo_report_dotted_shape
    }

    override fun getSourceCompatColor(): Int {
        return R.color.no_feed_disabled_text
    }
}
