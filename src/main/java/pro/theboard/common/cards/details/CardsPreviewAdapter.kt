/*
 * Shows a pager of images, one inflated page per image block that has a non-null, non-empty URL,
 * and loads each image over the network with Picasso. The constructor builds the filtered
 * ImageHolder list once; getCount and instantiateItem both index that list, so pager positions
 * count kept images, not the original blocks. Each page's progress bar is hidden when loading
 * ends, whether it succeeds or fails. A click on a page passes its position and holder to the
 * optional listener. instantiateItem returns the page view itself as the key, which
 * isViewFromObject and destroyItem depend on.
 */
package pro.theboard.common.cards.details

import android.graphics.Bitmap
import android.support.v4.view.PagerAdapter
import android.support.v7.widget.AppCompatImageView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import com.lapioworks.cards.R
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import pro.theboard.network.data.models.cards.content.info.image.ImageBlock
import pro.theboard.utils.extensions.inflate

class CardsPreviewAdapter(
        imageContent: ArrayList<ImageBlock>,
        private val clickListener: OnItemClickListener?)
    : PagerAdapter() {

    private val images = ArrayList<ImageHolder>()

    init {
        imageContent.forEach {
            val imageUrl = it.data?.url

            // Blocks without a usable URL are dropped here, so a later block's page position is
            // lower than its index in imageContent.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                images.add(ImageHolder(imageUrl))
            }
        }
    }

    override fun getCount(): Int {
        return images.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = images[position]

        val view = container.inflate(R.layout.card_image_preview)

        view.setOnClickListener {clickedView ->
            clickListener?.onItemClick(clickedView, position, item)
        }

        container.addView(view, 0)

        val image = view.findViewById<AppCompatImageView>(R.id.image)
        // Every page gets this same transition name.
        image.transitionName = "trans_image_name"

        val progressBar = view.findViewById<ProgressBar>(R.id.uploadProgress)
        loadImage(image, progressBar, item.url)

        return view
    }

    private fun loadImage(imageView: ImageView, progressBar: ProgressBar?, url: String) {
        // NO_CACHE skips the disk cache, so each page fetches its image from the network. RGB_565
        // stores two bytes per pixel with no alpha. fit() waits until the view has been measured.
        Picasso.get()
                .load(url)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerInside()
                .into(imageView, object: Callback{
                    override fun onSuccess() {
                        progressBar?.visibility = View.GONE
                    }

                    // A failed load only hides the progress bar and leaves the image view empty.
                    override fun onError(e: java.lang.Exception?) {
                        progressBar?.visibility = View.GONE
                    }
                })
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // This works because instantiateItem returns the inflated view as the page key.
        return view == `object`
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int, image: ImageHolder)
    }

    data class ImageHolder(val url: String)
}
