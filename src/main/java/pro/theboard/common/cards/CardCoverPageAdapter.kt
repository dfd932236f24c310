/*
 * Feeds a ViewPager with one page per cover image. Each page is inflated from an upload-image
 * layout, and Picasso loads the image's URL into that page while its progress bar is shown.
 * addImages fills the backing list that getCount and instantiateItem read. The page view itself is
 * returned as the item key, which is why isViewFromObject checks identity and destroyItem removes
 * that view.
 */
package pro.theboard.common.cards

import android.graphics.Bitmap
import android.support.annotation.LayoutRes
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar

import com.lapioworks.cards.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import pro.theboard.network.data.models.cards.content.info.image.ImageBlock

class CardCoverPageAdapter : PagerAdapter() {
    private val images: ArrayList<ImageContent> = ArrayList()

    @LayoutRes
    private var layoutResId = R.layout.item_image_upload

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(container.context)
        // Inflated without a parent and then added at index 0 of the container.
        val view = inflater.inflate(layoutResId, null)
        container.addView(view, 0)

        val url = images[position].url
        val image: ImageView = view.findViewById(R.id.image)
        val progressBar: ProgressBar = view.findViewById(R.id.uploadProgress)

        loadImage(image, progressBar, url)

        return view
    }

    private fun loadImage(imageView: ImageView, progressBar: ProgressBar, url: String) {
        // Blocks whose data had no URL are stored as an empty string; such a page only hides its
        // spinner.
        if (url.isEmpty()) {
            progressBar.visibility = View.GONE
            return
        }
        // RGB_565 stores two bytes per pixel instead of four. fit waits for the view to be
        // measured and scales the image down to its bounds, and centerInside keeps the aspect
        // ratio.
        Picasso.get()
                .load(url)
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerInside()
                .into(imageView, object : Callback {
                    override fun onSuccess() {
                        progressBar.visibility = View.GONE
                    }

                    // The spinner is hidden on failure too, so a page never keeps spinning.
                    override fun onError(ex: Exception) {
                        progressBar.visibility = View.GONE
                    }
                })
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj as View
    }

    override fun getCount(): Int {
        return images.size
    }

    /**
     * Appends to the existing list, keeping duplicates. A null list adds nothing, and blocks with
     * null data are skipped.
     */
    fun addImages(imagesBlocks: List<ImageBlock>?) {
        imagesBlocks?.forEach {
            if (it.data != null) {
                val content = ImageContent(it.data.url ?: "")

                images.add(content)
            }
        }
    }

    data class ImageContent(val url: String)
}
