package com.teltania.surveyors

/** Supported language codes; an empty preference follows the device, falling back to English. */
object LanguageChoice {
    val codes = listOf("", "en", "fr", "ar")

    fun resolve(preference: String, deviceLanguage: String): String {
        // A saved choice wins only when it is a supported, non-empty code.
        preference.takeIf { it in codes && it.isNotEmpty() }?.let { return it }
        // Device language is used next; anything unsupported falls back to English, e.g. "de"
        // gives "en".
        return deviceLanguage.takeIf { it in codes && it.isNotEmpty() } ?: "en"
    }
}
