/*
 * Receives Firebase Cloud Messaging pushes and token refreshes for the app. A message with a data
 * payload goes to handleMessage, which reads the account settings and, only when cards are
 * permitted, wraps the message in a NotificationHolder and dispatches on its action string to a
 * NotificationController. A refreshed token is logged, put into a Bundle and handed to
 * FcmRegistrationPresenter to register the device.
 */
package pro.theboard.fcm

import android.os.Bundle

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import pro.theboard.network.presenters.FcmRegistrationPresenter
import pro.theboard.notification.fcm.NotificationController
import pro.theboard.notification.fcm.NotificationHolder
import pro.theboard.storage.Account
import pro.theboard.utils.RealtimeLogger

import timber.log.Timber

class FcmMessagingService : FirebaseMessagingService() {

    /**
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Timber.e("remoteMessage::onMessageReceived : $remoteMessage")
        // A message whose data map is empty never reaches handleMessage, so nothing is shown or
        // deleted for it.
        when (hasMessagePayloadData(remoteMessage)) {
            true -> handleMessage(remoteMessage)
            else -> Unit
        }
    }

    private fun handleMessage(remoteMessage: RemoteMessage) {
        Timber.e("remoteMessage::handleMessage : $remoteMessage")
        val applicationSettings = Account.getAccountSettings()
        // When cards are not permitted, every action is skipped, including "deleted_card", so an
        // existing card stays in place.
        when (applicationSettings.isCardsPermitted) {
            true -> {
                val notificationController = NotificationController.newInstance()
                val notificationCard = NotificationHolder.newInstance(remoteMessage)
                // "new_card_v3" and "new_card" lead to the same call, and an unknown action is
                // dropped without logging.
                when (notificationCard.action) {
                    "new_event" -> notificationController.showNewEventNotification(notificationCard)
                    "new_card_v3" -> notificationController.showNewCardNotification(notificationCard)
                    "new_card" -> notificationController.showNewCardNotification(notificationCard)
                    "deleted_card" -> notificationController.deleteCard(notificationCard)
                    else -> Unit
                }
            }
            else -> Unit
        }
    }

    /**
     * Check if remote message contains data payload from Firebase.
     *
     * @param remoteMessage
     * @return `true` if the [RemoteMessage] has data payload, `false` otherwise.
     */
    private fun hasMessagePayloadData(remoteMessage: RemoteMessage) =
        !remoteMessage.data.isEmpty()


    override fun onNewToken(token: String?) {
        // The token is typed nullable here and is logged and put into the bundle exactly as
        // received.
        super.onNewToken(token)
        RealtimeLogger.getLogger().logEvent("onNewToken $token")
        val metaData = Bundle()
        metaData.putString("pro.theboard.hyvinka_hash", token)
        FcmRegistrationPresenter().registerDevice(metaData)
    }
}
