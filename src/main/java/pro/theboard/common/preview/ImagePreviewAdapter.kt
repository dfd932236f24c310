/*
 * Turns a list of image blocks into view pager pages, one zoomable photo per usable URL, each
 * loaded by Picasso into a freshly inflated page. The constructor drops blocks whose data or URL
 * is null or whose URL is empty, so page indexes count only the kept images. All pages share one
 * Picasso callback held in a field: the owner may set it before any page is built, and otherwise
 * the first page creates it.
 */
package pro.theboard.common.preview

import android.graphics.Bitmap
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar

import com.github.chrisbanes.photoview.PhotoView
import com.lapioworks.cards.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import pro.theboard.network.data.models.cards.content.info.image.ImageBlock
import pro.theboard.utils.extensions.inflate

class ImagePreviewAdapter(imageContent: ArrayList<ImageBlock>) : PagerAdapter() {
    var callback: Callback? = null
    private  val images = ArrayList<ImageHolder> ()

    init {
        imageContent.forEach {
            it.data?.url?.apply {
                if (this.isNotEmpty()) {
                    images.add(ImageHolder(this))
                }
            }
        }
    }

    private fun loadImage(imageView: ImageView?, url: String, callback: Callback) {
        Picasso.get().load(url)
                .config(Bitmap.Config.RGB_565)
                .fit().centerInside()
                .into(imageView, callback)
    }

    override fun getCount(): Int = images.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val holder = images[position]
        val view = container.inflate(R.layout.card_image_scalable_preview)
        container.addView(view, 0)
        val image = view.findViewById<PhotoView>(R.id.image)
        image?.apply {
            setScale(minimumScale, false)
            transitionName = ImageViewActivity.EXTRA_IMAGE_TRANSITION_NAME
        }
        val bar = view.findViewById<ProgressBar>(R.id.uploadProgress)
        // With no callback set, the first page builds one that hides its own progress bar when
        // loading ends. Because it is stored in the field, later pages take the else branch and
        // hide their bars at once.
        if (callback == null) {
            callback = object : Callback {
                override fun onSuccess() {
                    bar?.visibility = View.GONE
                }

                override fun onError(ex: Exception) {
                    bar?.visibility = View.GONE
                }
            }
        } else {
            bar?.visibility = View.GONE
        }
        // Never null here, because the branch above fills the field when it is empty.
        loadImage(image, holder.url, callback!!)
        return view
    }

    /**
     * instantiateItem returns the page view itself, so comparing the two is enough.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = (view == obj)

    override fun destroyItem(container: ViewGroup, position: Int, v: Any) {
        container.removeView(v as View)
    }

    data class ImageHolder(val url: String)
}
