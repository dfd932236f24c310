/*
 * Builds ImageViewActivity under Robolectric with native graphics and checks it in three set-ups:
 * a single link that shows a picture and no dots, a collection asked for with a result that opens
 * at a given index and reports the chosen one back, and an empty link. Images come from the
 * StandInServer rule's URL, and the pixel check needs NATIVE graphics mode so the decoded bitmap
 * holds real colours. The collection case goes through startPreviewActivityForResult on a plain
 * caller activity, so the preview is built from the exact intent and request code that helper
 * produces.
 */
package pro.theboard.notification

import pro.theboard.network.resolvePicassoProvider
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageView
import com.lapioworks.cards.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pro.theboard.common.preview.ImageViewActivity
import pro.theboard.common.preview.startPreviewActivityForResult
import pro.theboard.network.data.models.cards.content.info.image.DataContent
import pro.theboard.network.data.models.cards.content.info.image.ImageBlock
import pro.theboard.network.StandInServer
import pro.theboard.network.until

/** The full-screen image preview, started as the screens that show images start it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImagePreviewTest {

    @get:Rule
    val server = StandInServer()

    /**
     * An image block whose URL points at the server's events images, with a horizontal
     * orientation.
     */
    private fun image(name: String) = ImageBlock(data = DataContent(server.server.url + "images/events/$name.png", "horizontal"))

    @Test
    fun oneImageShowsAloneSeveralShowDotsAndTheChosenOneGoesBackToTheCaller() {
        // Called before any activity is built, so the preview loads its picture through the same
        // setup as the app.
        resolvePicassoProvider()
        val one = Robolectric.buildActivity(ImageViewActivity::class.java, Intent(app, ImageViewActivity::class.java)
                .putExtra(ImageViewActivity.IMAGE_LINK, server.server.url + "images/cards/sveitsi-park.png")).setup().get()
        assertEquals(View.VISIBLE, one.findViewById<View>(R.id.photoPreview).visibility)
        // The stand-in server's picture of the park, one solid colour.
        until("the picture shown") {
            (one.findViewById<ImageView>(R.id.photoPreview).drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0) == 0xFF2E8B57.toInt()
        }
        // A single link gets no dots layout at all, not merely a hidden one.
        assertNull(one.findViewById<View>(R.id.tabPhotoLayout))

        // Several images, asked for with a result, opening at the second.
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The bundle carries three images and position 1; the helper is called with null as its
        // first argument.
        caller.startPreviewActivityForResult(null, Bundle().apply {
            putParcelableArrayList(ImageViewActivity.IMAGE_COLLECTION, arrayListOf(image("concert"), image("jazz"), image("rock")))
            putInt(ImageViewActivity.IMAGE_POSITION, 1)
        })
        val asked = shadowOf(caller).nextStartedActivityForResult
        // The preview is built from the intent the caller asked for, so it receives the same
        // extras and request code.
        val preview = Robolectric.buildActivity(ImageViewActivity::class.java, asked.intent).setup().get()
        val pager = preview.findViewById<ViewPager>(R.id.photoList)
        val dots = preview.findViewById<TabLayout>(R.id.tabPhotoLayout)
        assertEquals(1, pager.currentItem)
        // Three images give three visible dots, and the pager opens at index 1 as asked.
        assertEquals(View.VISIBLE to 3, dots.visibility to dots.tabCount)

        // Selecting the third dot moves the pager to index 2 once the looper runs, and a
        // SCROLL_ACTION broadcast reports that new position.
        dots.getTabAt(2)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, pager.currentItem)
        val swiped = shadowOf(app).broadcastIntents.last { it.action == ImageViewActivity.SCROLL_ACTION }
        assertEquals(2, swiped.getIntExtra(ImageViewActivity.IMAGE_POSITION, -1))

        // Going up finishes the preview with RESULT_CODE, which is also the request code, and
        // returns the current position 2 to the caller.
        preview.findViewById<View>(R.id.homeAsUp).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(preview.isFinishing)
        assertEquals(ImageViewActivity.RESULT_CODE to ImageViewActivity.RESULT_CODE,
                asked.requestCode to shadowOf(preview).resultCode)
        assertEquals(2, shadowOf(preview).resultIntent.getIntExtra(ImageViewActivity.IMAGE_POSITION, -1))

        // An empty link shows neither a picture nor a lasting progress bar.
        val empty = Robolectric.buildActivity(ImageViewActivity::class.java, Intent(app, ImageViewActivity::class.java)
                .putExtra(ImageViewActivity.IMAGE_LINK, "")).setup().get()
        assertEquals(View.GONE to View.GONE,
                empty.findViewById<View>(R.id.photoPreview).visibility to empty.findViewById<View>(R.id.progressBar).visibility)
    }
}
