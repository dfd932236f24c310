/*
 * Backs a ViewPager of remote images. Each page is inflated from one layout, added to the
 * container and given the URL at its position, which Picasso loads while a progress bar shows.
 * URLs come in through addCollection, and the page count is the list size. A tap is passed with
 * its position to the listener from setItemClickListener. The view itself is the page key that
 * isViewFromObject and destroyItem rely on.
 */
package pro.theboard.common.fragments.adapter

import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar

import com.lapioworks.cards.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.util.LinkedList

class GeoReportImagePager : PagerAdapter() {

    /**
     * Page URLs in display order, so position n shows images[n].
     */
    private val images = LinkedList<String>()
    private var itemClickListener: OnItemClickListener? = null
    private var layoutResId = R.layout.item_image_upload

    fun addCollection(sources: List<String>) {
        images.addAll(sources)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layoutInflater = LayoutInflater.from(container.context)
        // Inflated with no parent, so the root's XML layout parameters are dropped and addView
        // gives it the container's defaults.
        val view = layoutInflater.inflate(layoutResId, null)

        view.setOnClickListener(getOnImageClickListener(view, position))

        container.addView(view, 0)
        loadImage(
            view.findViewById(R.id.image),
            view.findViewById(R.id.uploadProgress),
            images[position]
        )
        return view
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // An identity check is enough because instantiateItem returns the inflated view as the
        // page key.
        return view === obj
    }

    override fun getCount(): Int {
        return images.size
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    fun setItemClickListener(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    private fun getOnImageClickListener(view: View, position: Int) = object : View.OnClickListener {

        override fun onClick(v: View) {
            // The position is captured when the page is created, and with no listener set the tap
            // is ignored.
            itemClickListener?.onItemClick(v, position)
        }
    }

    interface OnItemClickListener {

        fun onItemClick(view: View, position: Int)
    }

    // Shows the progress bar until the image is loaded, or a placeholder if loading fails
    private fun loadImage(imageView: ImageView, progressBar: ProgressBar, url: String) {
        imageView.setBackgroundColor(ContextCompat.getColor(imageView.context, R.color.feed_background))
        Picasso.get()
            .load(url)
            .fit()
            .centerInside()
            .into(imageView, object : Callback {
                override fun onSuccess() {
                    progressBar.visibility = View.GONE
                }

                override fun onError(ex: Exception) {
                    progressBar.visibility = View.GONE
                    // CENTER shows the placeholder at its own size rather than fitted like a
                    // loaded photo.
                    imageView.scaleType = ImageView.ScaleType.CENTER
                    imageView.setImageResource(R.drawable.geo_report_no_image)
                }
            })
    }
}
