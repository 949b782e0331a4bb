/*
 * Calls SurveyorApi directly against StandInPanel, after a Process.restart that wipes its memory.
 * Login returns the state or throws a failure that AppErrorMessages words by HTTP status. Only
 * remember-me keeps a session through a restart, and saved logins are dropped when expired or tied
 * to another origin. POSTs need the current session token. Notifications, attempt results, photo
 * upload size and push-token registration are checked too. The constants at the end are the
 * accounts the panel accepts.
 */
package com.teltania.surveyors

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.panel.StandInPanel

/** SurveyorApi, as FieldProApplication sets it up, against the stand-in panel. */
@RunWith(RobolectricTestRunner::class)
class PanelTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun start() {
        StandInPanel.start()
        Process.restart(app)
    }

    /**
     * Expects the call to throw any Exception and returns the wording AppErrorMessages gives for
     * it, so tests compare surveyor-facing texts rather than exception types.
     */
    private fun failure(call: () -> Unit) = AppErrorMessages.forError(assertThrows(Exception::class.java, call))

    @Test fun signInAnswersTheStateOrWhyNot() {
        assertEquals("Amina Otieno", SurveyorApi.login(AMINA, PASSWORD, false).getJSONObject("user").getString("name"))
        assertEquals(AppErrorMessages.http(401), failure { SurveyorApi.login(AMINA, "wrong", false) })
        // An empty password is refused with 422, a wrong one with 401.
        assertEquals(AppErrorMessages.http(422), failure { SurveyorApi.login(AMINA, "", false) })
    }

    @Test fun rememberMeAloneSurvivesARestart() {
        SurveyorApi.login(AMINA, PASSWORD, true)
        Process.restart(app)
        assertTrue(SurveyorApi.hasSavedLogin())
        assertEquals(AMINA, SurveyorApi.fetchState().getJSONObject("user").getString("email"))
        // A later login without remember-me leaves nothing saved after the next restart, and the
        // fetch is then refused with 401.
        SurveyorApi.login(AMINA, PASSWORD, false)
        Process.restart(app)
        assertFalse(SurveyorApi.hasSavedLogin())
        assertEquals(AppErrorMessages.http(401), failure { SurveyorApi.fetchState() })
    }

    @Test fun aCookieForTheDottedPanelDomainIsKeptAcrossRestarts() {
        val saved = SavedLogin(app)
        SurveyorApi.login(AMINA, PASSWORD, true)
        // As a panel's "Domain=.127.0.0.1" leaves it.
        saved.save(saved.load()!!.apply { getJSONArray("cookies").getJSONObject(0).put("domain", ".127.0.0.1") })
        // Repeating the restart checks that the saved login still works after it has been loaded
        // and used once.
        repeat(2) {
            Process.restart(app)
            assertEquals(AMINA, SurveyorApi.fetchState().getJSONObject("user").getString("email"))
        }
    }

    @Test fun expiredOrForeignSavedSignInsAreDropped() {
        val saved = SavedLogin(app)
        SurveyorApi.login(AMINA, PASSWORD, true)
        val login = saved.load()!!
        // Marks the first saved cookie as expired before the restart.
        login.getJSONArray("cookies").getJSONObject(0).put("expiry", 1L)
        saved.save(login)
        Process.restart(app)
        // The panel refuses the session without its cookie, and the app forgets it.
        assertEquals(AppErrorMessages.http(401), failure { SurveyorApi.fetchState() })
        assertFalse(SurveyorApi.hasSavedLogin())

        SurveyorApi.login(AMINA, PASSWORD, true)
        // A saved login for another origin is dropped during the restart itself, before any call
        // is made.
        saved.save(saved.load()!!.put("origin", "https://elsewhere.example"))
        Process.restart(app)
        assertNull(saved.load())
        assertFalse(SurveyorApi.hasSavedLogin())
    }

    @Test fun signOutEndsTheSessionAndForgetsIt() {
        SurveyorApi.login(AMINA, PASSWORD, true)
        SurveyorApi.logout(JSONObject())
        assertNull(SurveyorApi.state)
        assertFalse(SurveyorApi.hasSavedLogin())
        assertEquals(AppErrorMessages.http(401), failure { SurveyorApi.fetchState() })
    }

    @Test fun aPostWithoutTheSessionTokenIsRefused() {
        SurveyorApi.login(AMINA, PASSWORD, false)
        // Overwrites SurveyorApi's private csrf value, so the next POST carries a wrong token and
        // the panel answers 419.
        Process.field("csrf").set(null, "stale")
        assertEquals(AppErrorMessages.http(419), failure { SurveyorApi.post("/push-token", JSONObject().put("token", "t")) })
    }

    @Test fun notificationsAndAttemptResultsAreTheSurveyors() {
        SurveyorApi.login(AMINA, PASSWORD, false)
        assertEquals("Assignment ready", SurveyorApi.notifications().getJSONArray("data").getJSONObject(0).getString("title"))
        assertEquals("pending_review", SurveyorApi.attemptResult("attempt-7").getJSONObject("data").getString("review_status"))
        // The failure for an attempt that is not this surveyor's is an ApiFailure carrying status
        // 404.
        assertEquals(404, assertThrows(ApiFailure::class.java) { SurveyorApi.attemptResult("attempt-9") }.status)
    }

    @Test fun anUploadedPhotoComesBackAt512PixelsAtMost() {
        SurveyorApi.login(KOFI, "survey-pass-7", false)
        // A 1200 by 800 upload comes back 300 by 200, keeping its 3:2 shape and its colour.
        val photo = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val bytes = ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val profile = SurveyorApi.upload("profile", bytes, "image/png").getJSONObject("data").getJSONObject("profile")
        assertTrue(profile.getBoolean("has_profile_photo"))
        val image = SurveyorApi.profileImage(profile.getString("profile_photo_url"))!!
        assertEquals(listOf(300, 200), listOf(image.width, image.height))
        assertEquals(Color.RED, image.getPixel(10, 10))
    }

    @Test fun aNewPushTokenIsRegisteredOnlyWhileSignedIn() {
        val service = Robolectric.buildService(FieldProMessagingService::class.java).create().get()
        // A token arriving while signed out is not registered, and signing in does not send it
        // either; only the next token while signed in reaches the panel.
        service.onNewToken("signed-out")
        SurveyorApi.login(KOFI, "survey-pass-7", false)
        assertNull(StandInPanel.pushTokens[KOFI])
        service.onNewToken("token-2")
        assertEquals("token-2", StandInPanel.pushTokens[KOFI])
    }

    companion object {
        const val AMINA = "amina@example.test"
        const val PASSWORD = "fieldwork-2026"
        const val KOFI = "kofi@example.test"
    }
}
