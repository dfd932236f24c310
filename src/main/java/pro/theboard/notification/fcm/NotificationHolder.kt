package pro.theboard.notification.fcm

import android.os.Bundle

import com.google.firebase.messaging.RemoteMessage

/**
 * The data payload of one push message. "action" names what happened (new_card, new_card_v3,
 * new_event, deleted_card) and "object_id" the card or event it is about; "title" and "body" are
 * the texts to show, when the sender gives them.
 */
class NotificationHolder private constructor(private val data: Map<String, String>) {

    val action: String?
        get() = data[ACTION]

    val objectId: String?
        get() = data[OBJECT_ID]

    val title: String?
        get() = data[TITLE]

    val body: String?
        get() = data[BODY]

    /**
     * The whole payload as extras of the intent a tap on the notification starts; the app reads
     * "action" and "object_id" from them.
     */
    fun toExtras(): Bundle = Bundle().apply {
        for ((key, value) in data) {
            putString(key, value)
        }
    }

    companion object {
        const val ACTION = "action"
        const val OBJECT_ID = "object_id"
        const val TITLE = "title"
        const val BODY = "body"

        fun newInstance(remoteMessage: RemoteMessage): NotificationHolder =
                NotificationHolder(remoteMessage.data)
    }
}
