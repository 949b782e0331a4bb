package com.teltania.surveyors

import android.content.Context
import android.os.Looper
import java.lang.reflect.Field
import java.net.CookieManager
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** What tests need of a process: SurveyorApi started afresh, and waiting for background work. */
internal object Process {
    /** Drops SurveyorApi's memory as a process restart would, then lets it initialize again. */
    fun restart(context: Context) {
        // These are reflective looks at SurveyorApi's private fields, so their names must match
        // the declared fields.
        field("savedLogin").set(null, null)
        (field("cookies").get(null) as CookieManager).cookieStore.removeAll()
        field("csrf").set(null, "")
        SurveyorApi.state = null
        SurveyorApi.initialize(context)
    }

    /** One of SurveyorApi's own fields, as a restart or a stale token needs them. */
    fun field(name: String): Field = SurveyorApi::class.java.getDeclaredField(name).apply { isAccessible = true }

    /** Runs the main looper until the condition holds, as work handed back from threads lands there. */
    fun until(condition: () -> Boolean) {
        // Waits at most 15 seconds. The final assert then fails with the condition still false.
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives background threads time to post their results to the main looper.
            Thread.sleep(20)
        }
        assertTrue(condition())
    }
}
