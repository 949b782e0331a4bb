/*
 * Creates the notification channel for updates, stores the device's push token, sends it to the
 * panel while a surveyor is signed in, and turns each incoming data message into a notification.
 * On Android 8 and later a notification is posted to a channel by id, so initialize must create
 * the channel before receive posts to it. The token is stored whether or not anyone is signed in.
 */
package com.teltania.surveyors

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context

import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONObject

/** The push channel, the device's push token and the notifications posted from messages. */
object PushNotifications {
    /**
     * The channel id shared by initialize and receive; AppTest looks the channel up by this value.
     */
    private const val CHANNEL = "fieldpro_updates"
    // Each message gets its own id, so a new one never replaces one still shown.
    private val ids = AtomicInteger((System.currentTimeMillis() / 1000).toInt())

    fun initialize(context: Context) {
        val channel = NotificationChannel(
            CHANNEL, UiText.text(context, "FieldPro updates"), NotificationManager.IMPORTANCE_DEFAULT
        )
        channel.description = UiText.text(context, "Assignments, interview reviews and account updates")
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }

    fun tokenChanged(context: Context, token: String) {
        // commit writes synchronously, so the token is stored before the registration below runs.
        context.getSharedPreferences("fieldpro_push", Context.MODE_PRIVATE).edit()
            .putString("token", token).commit()
        // Only a signed-in surveyor can register; a failed registration waits for the next token.
        if (SurveyorApi.state != null) {
            // runCatching drops any failure, so a refused or unreachable post never throws from
            // the messaging callback.
            runCatching { SurveyorApi.post("/push-token", JSONObject().put("token", token)) }
        }
    }

    fun receive(context: Context, data: Map<String, String>) {
        // Null when the package has no launcher entry, and then the notification has no tap
        // action.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(data["title"] ?: UiText.text(context, "FieldPro updates"))
            .setContentText(
                data["body"] ?: UiText.text(context, "You have a new fieldwork update. Open the app to view it.")
            )
            .setContentIntent(launch?.let {
                // FLAG_IMMUTABLE is required from Android 12 on; with request code 0, every
                // notification shares one PendingIntent for the same launch intent.
                PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE)
            })
            .setAutoCancel(true)
            .build()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(ids.incrementAndGet(), notification)
    }
}
