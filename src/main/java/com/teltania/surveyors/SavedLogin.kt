package com.teltania.surveyors

import android.content.Context

import org.json.JSONObject

/**
 * The remembered sign-in: whether remembering is on and the session cookies that SurveyorApi
 * saved, kept across restarts until cleared.
 */
class SavedLogin(context: Context) {
    private val preferences = context.getSharedPreferences("fieldpro_login", Context.MODE_PRIVATE)

    fun start() {
        // commit is synchronous, so the flag is on disk before sign-in continues.
        preferences.edit().putBoolean("active", true).commit()
    }

    fun active(): Boolean = preferences.getBoolean("active", false)

    fun save(login: JSONObject) {
        preferences.edit().putString("login", login.toString()).commit()
    }

    fun load(): JSONObject? = preferences.getString("login", null)?.let(::JSONObject)

    fun clear() {
        // This removes both the flag and the saved cookies.
        preferences.edit().clear().commit()
    }
}
