// Stand-in for the Firebase Cloud Messaging SDK, which the registries here do not serve: only the
// members that FieldProMessagingService overrides. Firebase itself delivers tokens and messages;
// here a caller (a test or the start) calls them on the service.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** A Service that receives new registration tokens and data messages. */
abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) = Unit

    open fun onMessageReceived(message: RemoteMessage) = Unit

    override fun onBind(intent: Intent?): IBinder? = null
}
