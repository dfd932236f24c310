package pro.theboard.utils

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Parcel
import android.provider.Settings
import android.support.design.widget.TextInputLayout
import android.view.ContextThemeWrapper
import com.google.android.gms.location.LocationRequest
import com.lapioworks.cards.R
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import pro.theboard.utils.transformations.CircleTransformation
import pro.theboard.utils.validation.EmailValidator
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UtilsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun bitmapIsSharedFromTheCacheThroughTheFileProvider() {
        val bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val file = GalleryMediaRetriever.saveBitmapToCacheDir(bitmap)
        assertTrue(file.length() > 0)
        assertEquals(File(app.cacheDir, "images"), file.parentFile)

        val uri = GalleryMediaRetriever.retriveFileFromCacheDir(app, file)
        assertEquals("content://com.lapioworks.cards.fileprovider/images/shared_image.png", uri.toString())
        assertNull(GalleryMediaRetriever.retriveFileFromCacheDir(app, null))
    }

    @Test
    fun uploadPartCarriesTheFileUnderTheGivenName() {
        val file = File(app.cacheDir, "photo.png").apply { writeBytes(ByteArray(1234) { it.toByte() }) }
        val part = GalleryMediaRetriever.retrieveFileOnUrl("media1", file.absolutePath)
        assertEquals("form-data; name=\"media1\"; filename=\"photo.png\"", part.headers()!!.get("Content-Disposition"))
        assertEquals("image/png", part.body().contentType().toString())
        assertEquals(1234L, Buffer().also { part.body().writeTo(it) }.size())
        assertNull(GalleryMediaRetriever.retrieveFileOnUrl("image", null))

        assertEquals(1234L, GalleryMediaRetriever.getFileSize(file.absolutePath))
        assertEquals(0L, GalleryMediaRetriever.getFileSize("https://images.example/a.png"))
        assertTrue(GalleryMediaRetriever.isFileSizeAvailable(file.absolutePath, 1234L))
        assertFalse(GalleryMediaRetriever.isFileSizeAvailable(file.absolutePath, 1233L))
        assertEquals(file.absolutePath, GalleryMediaRetriever.getPath(app, android.net.Uri.fromFile(file)))
    }

    @Test
    fun largeImageIsReencodedSmallerIntoTheCache() {
        val source = File(app.cacheDir, "big.png")
        Bitmap.createBitmap(4000, 1000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, source.outputStream())

        val path = GraphicUtil.decodeAndReturnBitmap(source.absolutePath)
        val options = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        File(path).inputStream().use { android.graphics.BitmapFactory.decodeStream(it, null, options) }
        assertEquals(1600, options.outWidth)
        assertEquals(400, options.outHeight)
        assertEquals("image/jpeg", options.outMimeType)
    }

    @Test
    fun markerImagesAreRoundAndFramed() {
        val photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }

        val circle = GraphicUtil.transformBitmapToCircle(photo, 30)
        assertEquals(30, circle.width)
        assertEquals(Color.TRANSPARENT, circle.getPixel(0, 0))
        assertEquals(Color.GREEN, circle.getPixel(15, 15))

        val framed = GraphicUtil.wrapBitmapInFrame(photo, 64, Color.WHITE, true)
        assertEquals(64, framed.height)
        assertEquals(Color.TRANSPARENT, framed.getPixel(0, 0))
        assertEquals(Color.WHITE, framed.getPixel(32, 1))
        assertEquals(Color.GREEN, framed.getPixel(32, 32))

        val badge = GraphicUtil.createClusterGroupIcon("12", 48)
        assertEquals(app.resources.getColor(R.color.application_color, null), badge.getPixel(24, 4))

        val transformed = CircleTransformation(16).transform(photo.copy(Bitmap.Config.ARGB_8888, false))
        assertEquals(16, transformed.width)
    }

    @Test
    fun tabDotGetsTheOpacityWithoutChangingOtherCopies() {
        val dim = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, 120)
        val full = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, 255, -1)
        assertEquals(120, dim.alpha)
        assertEquals(255, full.alpha)
    }

    @Test
    fun emailIsCheckedForLengthAndForm() {
        assertTrue(EmailUtil.isValidEmail("name@example.com"))
        assertFalse(EmailUtil.isValidEmail("name@"))
        assertFalse(EmailUtil.isValidEmail(null))

        val layout = TextInputLayout(ContextThemeWrapper(app, R.style.AppTheme))
        assertFalse(EmailValidator(3, "not-an-email", layout).isValid())
        assertEquals("Please enter a valid email address.", layout.error.toString())
        assertFalse(EmailValidator(3, "", layout, "Reset failed").isValid())
        assertEquals("Reset failed", layout.error.toString())
        assertTrue(EmailValidator(3, "a@b.fi", null).isValid())
    }

    @Test
    fun authErrorCodesGetTheirTexts() {
        assertEquals("Wrong email or password.", NetworkUtil.detectAuthExceptionMessage(401))
        assertEquals(app.getString(R.string.dialog_network_troubles), NetworkUtil.detectAuthExceptionMessage(500))
        assertFalse(NetworkUtil.isNetworkAvailable(null))
    }

    @Test
    fun datesAndLocationSettings() {
        val start = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        assertEquals(start.timeInMillis, DateUtil.getCurrentDay())
        assertEquals("1970", DateUtil.getDateFormat("yyyy", 15552000000L))

        val request = GeocoderUtil.createLocationRequest(60000L, 20000L, 5f).locationRequests.single()
        assertEquals(LocationRequest.PRIORITY_HIGH_ACCURACY, request.priority)
        assertEquals(60000L, request.interval)
        assertEquals(20000L, request.fastestInterval)
        assertEquals(5f, request.smallestDisplacement)

        Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
        assertEquals(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY, GeocoderUtil.getLocationMode(app))
    }

    @Test
    fun layoutsOfTheUtilsInflate() {
        val themed = ContextThemeWrapper(app, R.style.AppTheme)
        val inflater = android.view.LayoutInflater.from(themed)
        val toolbar = inflater.inflate(R.layout.toolbar_layout, null)
        assertTrue(toolbar.findViewById<android.view.View>(R.id.homeAsUp) is com.makeramen.roundedimageview.RoundedImageView)
        assertTrue(toolbar.findViewById<android.view.View>(R.id.titleSpinner) is android.widget.Spinner)
        assertTrue(inflater.inflate(R.layout.item_actionmode, null) is android.widget.TextView)
        val header = inflater.inflate(R.layout.incident_description_header, null)
        assertTrue(header.findViewById<android.view.View>(pro.theboard.hyvinka.R.id.photoList) is android.support.v4.view.ViewPager)
        assertTrue(header.findViewById<android.view.View>(R.id.tabPhotoLayout) is android.support.design.widget.TabLayout)
        assertTrue(inflater.inflate(R.layout.filter_item_title, null).findViewById<android.view.View>(R.id.checkAllbox) is android.widget.CheckBox)

        val toastView = inflater.inflate(R.layout.item_toast, null)
        ToastBuilder().setCustomView(toastView).setMessage("Saved").setImage(R.drawable.ic_error).build()
        assertEquals("Saved", toastView.findViewById<android.widget.TextView>(R.id.message).text.toString())
        assertTrue(toastView.findViewById<android.widget.ImageView>(com.facebook.stetho.R.id.image).drawable != null)

        val apps = listOf(pro.theboard.common.custom_views.dialogs.ShareDialog.ShareAppInfo().apply { name = "Mail" })
        val dialog = pro.theboard.common.custom_views.dialogs.ShareDialog(themed, R.style.AppTheme_NoMarginDialog, apps)
        val list = dialog.findViewById<android.support.v7.widget.RecyclerView>(pro.theboard.hyvinka.R.id.recycleView)
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("Share with", dialog.findViewById<android.widget.TextView>(android.support.v4.R.id.title).text.toString())
    }

    @Test
    fun revealSettingSurvivesTheBundle() {
        val setting = AnimationUtil.RevealAnimationSetting(10, 20, 300, 400)
        setting.centerY = setting.centerY + 56
        val parcel = Parcel.obtain()
        setting.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val copy = AnimationUtil.RevealAnimationSetting.CREATOR.createFromParcel(parcel)
        assertEquals(listOf(10, 76, 300, 400), listOf(copy.centerX, copy.centerY, copy.width, copy.height))
    }
}
