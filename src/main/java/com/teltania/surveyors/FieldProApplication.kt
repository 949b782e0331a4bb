/*
 * Initializes the API client, then push notifications, once when the process starts.
 */
package com.teltania.surveyors

import android.app.Application

/** Installs process-wide services. */
class FieldProApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        SurveyorApi.initialize(this)
        PushNotifications.initialize(this)
    }
}
