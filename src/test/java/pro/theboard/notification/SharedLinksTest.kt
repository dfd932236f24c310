package pro.theboard.notification

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pro.theboard.authorization.accountOnServer
import pro.theboard.authorization.awaitStarted
import pro.theboard.authorization.follow
import pro.theboard.common.MainActivity
import pro.theboard.common.authorization.AuthActivity
import pro.theboard.network.StandInServer
import pro.theboard.storage.Account

@RunWith(RobolectricTestRunner::class)
class SharedLinksTest {

    @get:Rule
    val server = StandInServer()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun explore() {
        val token = accountOnServer("olli@example.fi", "secret-1")
        Account.getUserProfile().saveUserHash(token)
        Account.getUserProfile().setUserStatusInSystem(Account.UserLogStatus.LOG_IN)
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("https://cards.board-app.example/101"))
        println("RESOLVE " + app.packageManager.queryIntentActivities(view, 0).map { it.activityInfo.name })
        view.setPackage(app.packageName)
        view.setClass(app, AuthActivity::class.java)
        val auth = Robolectric.buildActivity(AuthActivity::class.java, view).setup().get()
        val next = auth.awaitStarted()
        println("EXTRAS " + next.extras?.keySet()?.map { it + "=" + next.extras!!.get(it) })
        val main = follow(next, MainActivity::class.java).get()
        val details = main.awaitStarted()
        println("DETAILS " + details.component + " " + details.extras?.keySet())
    }
}
