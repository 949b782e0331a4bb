/*
 * Robolectric tests of the application as the manifest builds it. They check that startup created
 * the updates channel with its name and description, and that UiText returns and formats English
 * keys unchanged. They also check that the messaging service posts one notification per message.
 * Notifications are read from the shadow NotificationManager and keyed by body text, so each test
 * message needs a distinct body.
 */
package com.teltania.surveyors

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app as the manifest starts it: its channel, its texts and its push messages. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The application Robolectric created from the manifest; the first test checks its class.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Test fun startsFromTheManifestWithItsChannel() {
        assertTrue(app is FieldProApplication)
        val channel = notifications.getNotificationChannel("fieldpro_updates")
        assertEquals("FieldPro updates", channel.name)
        assertEquals("Assignments, interview reviews and account updates", channel.description)
    }

    @Test fun textsComeFromThePinnedResources() {
        // Spacing, apostrophes and placeholders survive the resource table.
        assertEquals("3 remaining  ·  1 awaiting review", UiText.format(app, "%1\$d remaining  ·  %2\$d awaiting review", 3, 1))
        assertEquals("Let's get to work, Ada.", UiText.format(app, "Let's get to work, %1\$s.", "Ada"))
        assertEquals("Do great fieldwork.\nBuild your future.", UiText.text(app, "Do great fieldwork.\nBuild your future."))
        assertEquals("Not a registered text", UiText.text(app, "Not a registered text"))
        // Unlike text, format refuses a template it does not hold and throws.
        assertThrows(IllegalArgumentException::class.java) { UiText.format(app, "Not a template %1\$s", "x") }
    }

    @Test fun pushMessagesPostNotificationsOnTheChannel() {
        val service = Robolectric.buildService(FieldProMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Assignment ready", "body" to "Water access study")))
        // An empty data map exercises both fallback texts.
        service.onMessageReceived(RemoteMessage(emptyMap()))
        val posted = shadowOf(notifications).allNotifications.associateBy { it.extras.getString(Notification.EXTRA_TEXT) }
        assertEquals("Assignment ready", posted.getValue("Water access study").extras.getString(Notification.EXTRA_TITLE))
        val fallback = posted.getValue("You have a new fieldwork update. Open the app to view it.")
        assertEquals("fieldpro_updates", fallback.channelId)
        assertEquals(R.drawable.ic_notification, fallback.smallIcon.resId)
        // A content intent shows that the launch intent was found for the package.
        assertNotNull(fallback.contentIntent)
    }
}
