/*
 * Feeds push data messages straight into FcmMessagingService instances built as Android builds
 * them. It then checks what the shadowed notification manager holds, which ids the account profile
 * keeps as unread, and where a tap on a notification leads. Each test stores a signed-in account
 * and starts the app once through AuthActivity before any message, so the app holds the server's
 * config. With cards off, the flag is set on the server before that start.
 */
package pro.theboard.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.theboard.authorization.awaitFragment
import pro.theboard.authorization.awaitStarted
import pro.theboard.network.until
import pro.theboard.authorization.visibleTexts
import pro.theboard.common.authorization.AuthActivity
import pro.theboard.common.events.details.SingleEventDetailsFragment
import pro.theboard.fcm.FcmMessagingService
import pro.theboard.network.StandInServer
import pro.theboard.network.resolvePicassoProvider
import pro.theboard.network.accounts
import pro.theboard.network.field
import pro.theboard.network.data.models.cards.Card
import pro.theboard.storage.Account

/** Push data messages handed to the app's messaging service, and the notifications they leave. */
@RunWith(RobolectricTestRunner::class)
class PushMessagesTest {

    @get:Rule
    val server = StandInServer()

    /**
     * Robolectric starts Picasso's manifest provider only once it is resolved, so this runs before
     * any activity of a test.
     */
    @Before
    fun startPicassoProvider() {
        resolvePicassoProvider()
    }

    /**
     * Read anew on each use; the shadow reports what the service posted or cancelled on the
     * application's notification manager.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** The messaging service as Android creates it for a message. */
    private fun service() = Robolectric.buildService(FcmMessagingService::class.java).create().get()

    /**
     * The body key is added only when one is given, so the new_card_v3 and new_event messages
     * below carry none.
     */
    private fun message(action: String, objectId: String, body: String? = null) = RemoteMessage.Builder("app@fcm")
            .addData("action", action).addData("object_id", objectId)
            .apply { if (body != null) addData("body", body) }.build()

    /** The intent a tap on the notification starts. */
    private fun tap(notification: Notification): Intent = shadowOf(notification.contentIntent).savedIntent

    @Test
    fun aPushedCardIsNotifiedOpensThatCardAndADeletedOneIsWithdrawn() {
        storedAccount("olli@example.fi")
        // The app has run once: it holds the server's config, which permits cards.
        startApp(Intent(app, AuthActivity::class.java))
        // Two card messages give two notifications and leave both object ids unread; the ids are
        // compared as a set, so their order is not checked.
        service().onMessageReceived(message("new_card", "102", "Is line 3 often enough?"))
        service().onMessageReceived(message("new_card_v3", "101"))
        assertEquals(2, notifications.size())
        assertEquals(setOf("102", "101"), Account.getUserProfile().unreadNotifications.toSet())

        // deleted_card for 101 cancels that notification and drops its unread id, leaving 102's
        // notification with its body as text.
        service().onMessageReceived(message("deleted_card", "101"))
        val left = notifications.allNotifications.single()
        assertEquals("Is line 3 often enough?", left.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("102"), Account.getUserProfile().unreadNotifications.toList())

        // The notification's saved intent goes back through AuthActivity; the next intent
        // MainActivity starts carries card 102.
        val main = startApp(tap(left))
        val opened = main.awaitStarted()
        assertEquals(102, opened.getParcelableExtra<Card>(Card.TAG)!!.id)
    }

    @Test
    fun aPushedEventIsNotifiedAndOpensThatEvent() {
        storedAccount("aino@example.fi")
        startApp(Intent(app, AuthActivity::class.java))
        service().onMessageReceived(message("new_event", "801"))
        val note = notifications.allNotifications.single()
        // No body was sent, so the text is the app's own string for a new event.
        assertEquals(app.getString(com.lapioworks.cards.R.string.notification_new_event),
                note.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        val main = startApp(tap(note))
        val details = main.awaitFragment<SingleEventDetailsFragment>()
        until("the event shown") { details.requireView().visibleTexts().contains("Christmas concert") }
    }

    @Test
    fun withCardsOffMessagesAreIgnoredAndANewTokenIsRegistered() {
        val token = storedAccount("eero@example.fi")
        // Set before startApp so the config the app loads at start has cards off.
        server.server.setConfigFlag("cards_enabled", false)
        startApp(Intent(app, AuthActivity::class.java))
        service().onMessageReceived(message("new_event", "801"))
        assertEquals(0, notifications.size())

        service().onNewToken("token-of-this-phone")
        // The server's accounts keep users by token in a private map, read by reflection; getValue
        // throws if the stored token is absent.
        val user = server.accounts().field<Map<String, Any>>("byToken").getValue(token)
        // Polled, not checked once: the new token must show up in that user's devices map.
        until("the token registered") { user.field<Map<String, String>>("devices").containsKey("token-of-this-phone") }
    }
}
