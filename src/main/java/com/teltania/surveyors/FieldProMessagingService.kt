/*
 * Forwards Firebase callbacks to PushNotifications: rotated tokens go to tokenChanged, and
 * incoming messages pass only their data map to receive.
 */
package com.teltania.surveyors

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives messages and token rotations from Firebase. */
class FieldProMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PushNotifications.tokenChanged(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        PushNotifications.receive(this, message.data)
    }
}
