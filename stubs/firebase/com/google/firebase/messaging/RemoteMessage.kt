// Stand-in for the Firebase Cloud Messaging SDK's RemoteMessage: only its data payload.
package com.google.firebase.messaging

/** A message as delivered to FirebaseMessagingService, carrying its key and value data. */
class RemoteMessage(val data: Map<String, String>)
