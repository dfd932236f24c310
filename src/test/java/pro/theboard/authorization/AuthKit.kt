package pro.theboard.authorization

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import pro.theboard.common.authorization.AuthActivity
import pro.theboard.common.authorization.general.LoginOnboardingFragment
import pro.theboard.network.settle
import pro.theboard.network.until
import pro.theboard.utils.ApplicationUtil
import java.net.HttpURLConnection
import java.net.URL

// Helpers for the tests of the app's start, sign-in and setup screens.

/** Draws the activity's window once, as a frame on screen does (scrolling views move on when drawn). */
internal fun Activity.drawFrame() {
    // Drawing needs a laid-out window: createBitmap throws on a zero width or height.
    val decor = window.decorView
    if (decor.width > 0 && decor.height > 0) {
        decor.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.width, decor.height,
                android.graphics.Bitmap.Config.ARGB_8888)))
    }
}

/** Starts the launcher activity as the launcher does. */
internal fun launchApp(): ActivityController<AuthActivity> = Robolectric.buildActivity(AuthActivity::class.java).setup()

/** The fragment of type [F] that is added and visible in this activity, if any. */
internal inline fun <reified F : Fragment> AppCompatActivity.visibleFragment(): F? =
        supportFragmentManager.fragments.filterIsInstance<F>().firstOrNull { it.isVisible }

/** Waits for the fragment of type [F] to be shown. */
internal inline fun <reified F : Fragment> AppCompatActivity.awaitFragment(): F {
    // Polls until a visible fragment of that type is added, then looks it up again for the result.
    until("${F::class.java.simpleName} shown") { visibleFragment<F>() != null }
    return visibleFragment<F>()!!
}

/** Waits for the onboarding and taps one of its buttons (Log in, Sign up, the anonymous login). */
internal fun AuthActivity.tapOnOnboarding(buttonId: Int) =
        awaitFragment<LoginOnboardingFragment>().requireView().findViewById<View>(buttonId).performClick()

/** The activity the app started next from [activity], waited for. */
internal fun Activity.awaitStarted(): Intent {
    // nextStartedActivity removes the intent from the shadow's queue, so the intent is kept from
    // the poll that found it.
    var next: Intent? = null
    until("an activity started from ${javaClass.simpleName}") {
        next = shadowOf(this).nextStartedActivity
        next != null
    }
    return next!!
}

/** Starts the activity the app asked for, with the intent it built. */
internal fun <A : Activity> follow(intent: Intent, type: Class<A>): ActivityController<A> {
    // A different screen fails with both class names here, before anything is built.
    if (intent.component?.className != type.name) fail("expected ${type.name}, the app started ${intent.component}")
    return Robolectric.buildActivity(type, intent).setup()
}

/** The dialog on screen, waited for. */
internal fun awaitDialog(): AlertDialog {
    // getLatestDialog keeps the last dialog even after it was dismissed. isShowing makes the wait
    // end only while one is on screen.
    until("a dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
    return ShadowDialog.getLatestDialog() as AlertDialog
}

/**
 * An empty string when the dialog has no message view.
 */
internal val AlertDialog.message: String
    get() = findViewById<TextView>(android.R.id.message)?.text?.toString() ?: ""

/**
 * Fails with a cast error on a dialog that is not an AlertDialog. The settle lets the app handle
 * the click before the test goes on.
 */
internal fun Dialog.click(which: Int) {
    (this as AlertDialog).getButton(which).performClick()
    settle(100)
}

/** The texts of the TextViews (buttons included) that show on screen, in view-tree order. */
internal fun View.visibleTexts(): List<String> {
    val out = ArrayList<String>()
    fun walk(v: View) {
        // isShown covers the ancestors too. getGlobalVisibleRect is false for views clipped away,
        // such as pager pages off screen.
        if (!v.isShown || !v.getGlobalVisibleRect(android.graphics.Rect())) return
        if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(this)
    return out
}

/** The TextView showing exactly [text] in this view's tree, if any. */
internal fun View.textView(text: String): TextView? {
    if (this is TextView && this.text.toString() == text) return this
    // Depth first: the first match in view-tree order wins.
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).textView(text)?.let { return it }
    return null
}

/** A call to the stand-in server the app is pointed at: the status and the JSON answer. */
internal fun serverCall(method: String, path: String, token: String? = null, body: String? = null): Pair<Int, JsonElement> {
    val base = System.getProperty(ApplicationUtil.SERVER_URL_PROPERTY)
    // The base is joined as is, so a leading slash on the path is dropped to avoid doubling the
    // one the base ends with.
    val connection = URL(base + path.removePrefix("/")).openConnection() as HttpURLConnection
    connection.requestMethod = method
    // The same "CUSTOMER <token>" form the app sends.
    if (token != null) connection.setRequestProperty("Authorization", "CUSTOMER $token")
    if (body != null) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
    }
    val status = connection.responseCode
    // HttpURLConnection throws when the input stream is read on a status of 400 or more, so
    // refusals are read from the error stream.
    val stream = if (status < 400) connection.inputStream else connection.errorStream
    val text = stream.bufferedReader().use { it.readText() }
    return status to JsonParser.parseString(text)
}

/** An account made on the server by another device; its token. */
internal fun accountOnServer(email: String, password: String, profile: String? = null): String {
    // The sign-up answer carries the new account's auth_token.
    val token = serverCall("POST", "auth/signup", body = """{"email":"$email","password":"$password"}""")
            .second.asJsonObject.get("auth_token").asString
    // The profile is posted with the token just issued.
    if (profile != null) serverCall("POST", "profile", token, profile)
    return token
}

/** The profile the server holds for the token. */
internal fun profileOnServer(token: String): JsonObject {
    val (status, profile) = serverCall("GET", "profile", token)
    if (status != 200) fail("GET /profile answered $status: $profile")
    return profile.asJsonObject
}
