package pro.theboard.notification

import android.content.Intent
import android.net.Uri
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pro.theboard.authorization.accountOnServer
import pro.theboard.authorization.awaitStarted
import pro.theboard.authorization.follow
import pro.theboard.authorization.until
import pro.theboard.authorization.visibleFragment
import pro.theboard.common.MainActivity
import pro.theboard.common.authorization.AuthActivity
import pro.theboard.common.fragments.feedback.incidents.MainPageFeedFragment
import pro.theboard.network.StandInServer
import pro.theboard.network.settle
import pro.theboard.storage.Account
import pro.theboard.utils.ApplicationUtil
import standin.server.BoardServer

@RunWith(RobolectricTestRunner::class)
class SharedLinksTest {

    @get:Rule
    val server = StandInServer()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun explore() {
        val s = BoardServer.start(0)
        System.setProperty(ApplicationUtil.SERVER_URL_PROPERTY, s.url)
        s.setFeatureEnabled("open311", false)
        val token = accountOnServer("olli@example.fi", "secret-1")
        Account.getUserProfile().saveUserHash(token)
        Account.getUserProfile().setUserStatusInSystem(Account.UserLogStatus.LOG_IN)
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("https://feedback.board-app.example/2"))
        println("RESOLVE " + app.packageManager.queryIntentActivities(view, 0).map { it.activityInfo.name })
        view.setClass(app, AuthActivity::class.java)
        app.contentResolver.acquireContentProviderClient("com.lapioworks.cards.com.squareup.picasso")?.close()
        val auth = Robolectric.buildActivity(AuthActivity::class.java, view).setup().get()
        val next = auth.awaitStarted()
        println("EXTRAS " + next.extras?.keySet()?.map { it + "=" + next.extras!!.get(it) })
        val main = follow(next, MainActivity::class.java).get()
        until("feed") { main.visibleFragment<MainPageFeedFragment>() != null }
        settle(3000)
        println("FRAGMENTS " + main.supportFragmentManager.fragments.map { it.javaClass.simpleName + ":" + it.isVisible })
        s.stop()
    }
}
