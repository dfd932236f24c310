package pro.theboard.notification.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat

import com.sydalio.android.Sydalio
import com.lapioworks.cards.R

import pro.theboard.BoardApp
import pro.theboard.common.authorization.AuthActivity
import pro.theboard.storage.Account

/**
 * Shows the system notifications for pushed cards and events and takes back the one of a card
 * that was deleted. Each notification is tagged with the id of its card or event; a tap opens
 * the app's entry screen with the push payload as extras, which routes to the card or event.
 * The ids of the cards notified since the app was last opened are kept as unread notifications.
 */
class NotificationController private constructor(private val context: Context) {

    fun showNewCardNotification(holder: NotificationHolder) {
        val cardId = holder.objectId ?: ""
        if (cardId.isNotEmpty()) {
            Account.getUserProfile().saveUnreadNotifications(listOf(cardId))
        }
        notify(holder, CARD_NOTIFICATION_ID, R.drawable.ic_main_tab_second, R.string.notification_new_card)
    }

    fun showNewEventNotification(holder: NotificationHolder) {
        notify(holder, EVENT_NOTIFICATION_ID, R.drawable.ic_main_tab_third, R.string.notification_new_event)
    }

    /**
     * Removes the notification of the deleted card, if it is still shown, and the card from the
     * unread ones.
     */
    fun deleteCard(holder: NotificationHolder) {
        val cardId = holder.objectId ?: ""
        NotificationManagerCompat.from(context).cancel(cardId, CARD_NOTIFICATION_ID)
        val profile = Account.getUserProfile()
        val unread = profile.unreadNotifications.filter { it != cardId }
        profile.clearAllUnreadNotification()
        profile.saveUnreadNotifications(unread)
    }

    private fun notify(holder: NotificationHolder, notificationId: Int, iconRes: Int, defaultTextRes: Int) {
        createChannel()
        val tag = holder.objectId ?: ""
        val intent = Intent(context, AuthActivity::class.java).apply {
            putExtras(holder.toExtras())
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val pendingIntent = PendingIntent.getActivity(context, "${holder.action}:$tag".hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val title = holder.title ?: context.getString(R.string.app_name)
        val text = holder.body ?: Sydalio.getString(defaultTextRes, context.getString(defaultTextRes))
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(iconRes)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()
        NotificationManagerCompat.from(context).notify(tag, notificationId, notification)
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val name = Sydalio.getString(R.string.notification_channel_name,
                    context.getString(R.string.notification_channel_name))
            manager.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT))
        }
    }

    companion object {
        const val CHANNEL_ID = "board_news"
        const val CARD_NOTIFICATION_ID = 1
        const val EVENT_NOTIFICATION_ID = 2

        fun newInstance(): NotificationController = NotificationController(BoardApp.context)
    }
}
