/*
 * Shows either one image or a swipeable set, chosen by which key the launching intent carries; the
 * link key wins if both are present. Each path postpones the shared-element enter transition and
 * resumes it from a Picasso callback once the load succeeds or fails, which also hides the
 * progress bar. For a set, a row of dot tabs follows the pager, and each tab selection is
 * broadcast with its index under the scroll action. Going back returns the pager's current index
 * as the result.
 */
package pro.theboard.common.preview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ProgressBar

import com.sydalio.android.Sydalio
import com.github.chrisbanes.photoview.PhotoView
import com.lapioworks.cards.R
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import pro.theboard.network.data.models.cards.content.info.image.ImageBlock
import pro.theboard.utils.GraphicUtil

class ImageViewActivity : AppCompatActivity() {
    private var photoList: ViewPager? = null
    /**
     * The result is set as the user leaves (back or the up arrow), before the activity finishes,
     * so the position shown last reaches the caller. Defaults to 0 when no pager was set up.
     */
    override fun onBackPressed() {
        val data = Intent()
        data.putExtra(IMAGE_POSITION, photoList?.currentItem ?: 0)
        setResult(
                RESULT_CODE, data)
        super.onBackPressed()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = intent.extras
        if (args != null) {
            when {
                args.containsKey(IMAGE_LINK) -> showSingleImage(args.getString(IMAGE_LINK))
                args.containsKey(IMAGE_COLLECTION) -> showImages(args)
            }
        }
        findViewById<RoundedImageView>(R.id.homeAsUp)?.apply {
            setOnClickListener {
                onBackPressed()
            }
        }
    }

    private fun showImages(bundle: Bundle) {
        setContentView(R.layout.activity_images_preview)
        val images = bundle.getParcelableArrayList<ImageBlock>(IMAGE_COLLECTION)
        // getInt gives 0 when the key is missing, so the pager then opens at the first image.
        val position = bundle.getInt(IMAGE_POSITION)
        // With a missing list the pager is never set up, so the enter transition is not postponed
        // either.
        images?.apply {
            setupViewPager(this, position)
        }
    }

    private fun setupViewPager(imageContent: ArrayList<ImageBlock>, position: Int = 0) {
        // With an empty list nothing is postponed and photoList stays null, so going back returns
        // position 0.
        if (imageContent.isNotEmpty()) {
            supportPostponeEnterTransition()
            val adapter = ImagePreviewAdapter(imageContent)

            // This is set before the pager asks for pages, so the adapter uses it and hides its
            // per-page bars at once. The callback itself hides the activity's progress bar and
            // resumes the transition.
            adapter.callback = getImageUploadCallback()

            photoList = findViewById<ViewPager>(R.id.photoList)
            val tabPhotoLayout = findViewById<TabLayout>(R.id.tabPhotoLayout)
            photoList?.adapter = adapter
            tabPhotoLayout?.setupWithViewPager(photoList, true)

            // Tabs exist only after setupWithViewPager, so their icons are set afterwards. For
            // example, size 3 gives tab 0 the 250 dot and tabs 1 and 2 the 150 dot.
            configureTabs(tabPhotoLayout, imageContent.size)
            configureTabLayout(tabPhotoLayout, imageContent.size)
            // This runs after the listener is attached, so a non-zero position selects its tab and
            // fires onTabSelected, which swaps the dots and broadcasts the index. Position 0 is
            // already selected, so it fires nothing.
            photoList?.setCurrentItem(position, false)
        }
    }

    private fun configureTabs(tabPhotoLayout: TabLayout?, size: Int) {
        var bDrawable = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, 250, -1)
        tabPhotoLayout?.getTabAt(0)?.icon = bDrawable

        bDrawable = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, 150, -1)
        for (i in 1 until size) {
            tabPhotoLayout?.getTabAt(i)?.icon = bDrawable
        }
    }

    private fun configureTabLayout(tabPhotoLayout: TabLayout?, size: Int) {
        // A single image gets no dot row and no listener, so no broadcast is ever sent for it.
        if (size > 1) {
            tabPhotoLayout?.visibility = View.VISIBLE
            tabPhotoLayout?.apply {
                addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        val intent = Intent()
                        intent.putExtra(IMAGE_POSITION, tab?.position ?: 0)
                        intent.action = SCROLL_ACTION
                        sendBroadcast(intent)

                        val bDrawable = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, 250, -1)
                        tab?.icon = bDrawable
                    }

                    override fun onTabReselected(tab: TabLayout.Tab?) {
                        val drawable = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, 250, -1)
                        tab?.icon = drawable
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab?) {
                        val drawable = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, 150, -1)
                        tab?.icon = drawable
                    }

                })
            }
        } else {
            tabPhotoLayout?.visibility = View.GONE
        }
    }

    private fun showSingleImage(url: String?) {
        setContentView(R.layout.activity_image_preview)
        // The transition is postponed before the load so it waits for the callback. With an empty
        // link, onError below is called at once, which resumes it.
        supportPostponeEnterTransition()
        configureTransition()
        val callback = getImageUploadCallback()
        if (url.isNullOrEmpty()) {
            callback.onError(IllegalArgumentException("No image link"))
            return
        }
        Picasso.get().load(url)
                .noFade()
                .placeholder(R.drawable.feedback_placeholder)
                .into(findViewById<PhotoView>(R.id.photoPreview), callback)
    }

    private fun configureTransition() {
        val link = intent?.extras?.getString(IMAGE_LINK)
        // An empty or missing link hides the photo view; the error callback that showSingleImage
        // then calls hides the progress bar.
        if (link.isNullOrEmpty()) {
            findViewById<PhotoView>(R.id.photoPreview)?.visibility = View.GONE
        } else {
            // With a link, the progress bar is hidden right away, and the photo takes the
            // transition name also used by the adapter's pages.
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            findViewById<PhotoView>(R.id.photoPreview)?.apply {
                transitionName = EXTRA_IMAGE_TRANSITION_NAME
            }
        }
    }

    /**
     * Both outcomes do the same work, so a failed load still hides the bar and never leaves the
     * postponed transition waiting.
     */
    private fun getImageUploadCallback(): Callback {
        return object : Callback {
            override fun onError(ex: Exception) {
                val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                progressBar?.visibility = View.GONE
                supportStartPostponedEnterTransition()
            }

            override fun onSuccess() {
                val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                progressBar?.visibility = View.GONE
                supportStartPostponedEnterTransition()
            }
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // Sydalio wraps the base context so that resources it manages are returned through this
        // activity's context.
        super.attachBaseContext(Sydalio.wrap(newBase))
    }

    /**
     * RESULT_CODE serves as the request code used by the launch helper and also as the result code
     * set on back.
     */
    companion object {
        const val EXTRA_IMAGE_TRANSITION_NAME = "trans_image_name"
        const val IMAGE_LINK = "single_image_preview"
        const val IMAGE_COLLECTION = "single_images_preview"
        const val IMAGE_POSITION = "single_image_index"
        const val SCROLL_ACTION = "image_swipe_action"
        const val RESULT_CODE = 7
    }
}
