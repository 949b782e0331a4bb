/*
 * Drives MainActivity under Robolectric against StandInPanel. Each test starts the panel, then
 * resets SurveyorApi with Process.restart. A flow launches the activity, fills in fields found by
 * id and clicks. It waits with Process.until, because sign-in, restore and sign-out finish on
 * other threads and post back to the main looper. Screens are checked by collecting the text of
 * every TextView under the window's decor view.
 */
package com.teltania.surveyors

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import standin.panel.StandInPanel

/** The launcher as the manifest starts it, against the stand-in panel. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @Before fun start() {
        StandInPanel.start()
        // Restarting after the panel starts means SurveyorApi begins each test with no cookies,
        // token or state left by an earlier one.
        Process.restart(app)
    }

    private fun launch() {
        // setup() runs create, start and resume, so onCreate has already chosen between the form
        // and a restore.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Walks the tree depth first, each view before its children.
     */
    private fun views(view: View = activity.window.decorView): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun texts() = views().filterIsInstance<TextView>().map { it.text.toString() }

    private fun signIn(email: String, password: String) {
        launch()
        view<EditText>(R.id.native_email).setText(email)
        view<EditText>(R.id.native_password).setText(password)
        view<View>(R.id.native_signin).performClick()
    }

    /**
     * The !! makes a missing id fail the test at once.
     */
    private fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!

    private fun tab(id: Int) = view<View>(id).performClick()

    @Test fun signingInOpensTheWorkspace() {
        signIn(PanelTest.AMINA, PanelTest.PASSWORD)
        // The home column appears only once the login thread has handed the state back.
        Process.until { activity.findViewById<View>(R.id.native_home) != null }
        assertTrue("Let's get to work, Amina Otieno." in texts())
        assertTrue("15 remaining  ·  4 awaiting review" in texts())
    }

    @Test fun aWrongPasswordShowsWhy() {
        signIn(PanelTest.AMINA, "wrong")
        // The 401 message appears in the notice once the failed login reaches the UI thread.
        Process.until { AppErrorMessages.http(401) in texts() }
    }

    @Test fun theTabsSwitchTheContent() {
        signIn(PanelTest.KOFI, "survey-pass-7")
        Process.until { activity.findViewById<View>(R.id.native_home) != null }
        // Tab clicks rebuild the content at once, so no waiting is needed.
        tab(R.id.native_tab_surveys)
        assertTrue(listOf("Market prices", "2 of 10 interviews   →", "Due 2027-01-15").all { it in texts() })
        tab(R.id.native_tab_earnings)
        assertNotNull(activity.findViewById<EarningsScene>(R.id.native_earnings_art))
        assertTrue(listOf("UGX: 18000", "Market prices", "UGX 9000.00").all { it in texts() })
        tab(R.id.native_tab_profile)
        assertTrue(listOf("Kofi Mensah", PanelTest.KOFI, "Sign out").all { it in texts() })
        // Only the selected tab's screen is attached, so home's id is gone.
        assertEquals(null, activity.findViewById<View>(R.id.native_home))
    }

    @Test fun thePreviewShowsSampleDataAndExits() {
        launch()
        view<View>(R.id.native_preview).performClick()
        // The preview makes no call on another thread, so it is checked straight after the click.
        assertTrue(listOf("PREVIEW  ·  Sample data", "Let's get to work, Ada Muthoni.").all { it in texts() })
        tab(R.id.native_tab_profile)
        view<View>(R.id.native_logout).performClick()
        assertNotNull(activity.findViewById<View>(R.id.native_signin))
    }

    @Test fun choosingArabicLaysTheAppOutRightToLeft() {
        launch()
        // Index 3 is the fourth option, Arabic, which saves "ar" and recreates the activity.
        views().filterIsInstance<Spinner>().single().setSelection(3)
        Process.until { AppLanguage.selected(app) == "ar" }
        Process.until { activity.window.decorView.layoutDirection == View.LAYOUT_DIRECTION_RTL }
    }

    @Test fun signingOutReturnsToSignIn() {
        signIn(PanelTest.AMINA, PanelTest.PASSWORD)
        Process.until { activity.findViewById<View>(R.id.native_home) != null }
        tab(R.id.native_tab_profile)
        view<View>(R.id.native_logout).performClick()
        Process.until { activity.findViewById<View>(R.id.native_signin) != null }
        // Sign-out also clears SurveyorApi's state.
        assertEquals(null, SurveyorApi.state)
    }

    @Test fun aRememberedSignInOpensTheWorkspace() {
        launch()
        view<CheckBox>(R.id.native_remember_me).isChecked = true
        view<EditText>(R.id.native_email).setText(PanelTest.KOFI)
        view<EditText>(R.id.native_password).setText("survey-pass-7")
        view<View>(R.id.native_signin).performClick()
        // The workspace shows once login has returned, its cookies saved.
        Process.until { activity.findViewById<View>(R.id.native_home) != null }
        // After the restart, the new launch finds the saved login and restores it without the
        // form.
        Process.restart(app)
        launch()
        Process.until { "Let's get to work, Kofi Mensah." in texts() }
    }
}
