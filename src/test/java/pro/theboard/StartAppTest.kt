/*
 * Runs the app once from its manifest's launcher under Robolectric, on a fixed 360x640 dp xhdpi
 * screen with native graphics, so the decor view can be drawn into a real bitmap. The test waits
 * for the onboarding fragment, lets the screen settle, collects the shown texts and writes the PNG
 * before its one assertion, so the printout and the screenshot exist even when the check fails.
 */
package pro.theboard

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v7.app.AppCompatActivity
import com.lapioworks.cards.R
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pro.theboard.network.until
import pro.theboard.authorization.visibleFragment
import pro.theboard.authorization.visibleTexts
import pro.theboard.common.authorization.general.LoginOnboardingFragment
import pro.theboard.network.StandInServer
import pro.theboard.network.settle
import java.io.File

/**
 * The README's start command: the app starts as on a phone (its Application from the manifest, then the
 * manifest's launcher activity with the launcher's intent) against the stand-in server, reaches its first
 * screen, prints what the screen shows and saves a screenshot of it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartAppTest {

    @get:Rule
    val server = StandInServer()

    @Test
    fun aNewUserReachesTheOnboarding() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is BoardApp)
        // The intent comes from the manifest; the !! fails here if the package declares no
        // launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class is read from the intent's component, so whatever activity the manifest names
        // is the one built.
        val launcher = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        // setup() runs create, start, resume and makes the window visible; the cast is needed
        // because visibleFragment works on an AppCompatActivity.
        val activity = Robolectric.buildActivity(launcher, launch).setup().get() as AppCompatActivity

        until("the first screen") { activity.visibleFragment<LoginOnboardingFragment>() != null }
        // Gives the screen further time after the fragment appears, before its texts are read and
        // its frame drawn.
        settle(500)

        val decor = activity.window.decorView
        val texts = decor.visibleTexts()
        println("The app started ${launcher.simpleName}; its first screen, the onboarding, shows:")
        texts.forEach { println("  $it") }
        // The bitmap has the laid-out size of the decor view, at most 720x1280 pixels on this
        // xhdpi (density 2) screen.
        val screenshot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(screenshot))
        val file = File("target/start-screen.png")
        // use closes the file even if compress throws; PNG is lossless, so the quality of 100 has
        // no effect.
        file.outputStream().use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot (${decor.width}x${decor.height}): ${file.absolutePath}")

        // containsAll ignores order and extra texts, so other labels on the screen do not fail the
        // check.
        assertTrue(texts.containsAll(listOf(
                app.getString(R.string.new_login_onboarding_hub_title),
                app.getString(R.string.new_login_button_sign_up),
                app.getString(R.string.new_login_button_login),
                app.getString(R.string.auth_button_anonymous))))
    }
}
