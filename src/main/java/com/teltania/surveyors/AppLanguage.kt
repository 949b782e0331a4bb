/*
 * Keeps the surveyor's language code in private preferences. wrap resolves that code against the
 * device's first system locale through LanguageChoice, then applies the locale and its layout
 * direction to a new context.
 */
package com.teltania.surveyors

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList

import java.util.Locale

/**
 * Wraps a base context in the surveyor's chosen language, applying its locale and layout
 * direction to the returned context.
 */
internal object AppLanguage {
    private fun preferences(context: Context) =
        context.getSharedPreferences("fieldpro_language", Context.MODE_PRIVATE)

    /**
     * Returns an empty string when nothing is saved, which resolve treats as following the device.
     */
    fun selected(context: Context): String =
        preferences(context).getString("language", "").orEmpty()

    fun save(context: Context, language: String) {
        // Unknown codes throw IllegalArgumentException; the empty code passes and means follow the
        // device.
        require(language in LanguageChoice.codes)
        preferences(context).edit().putString("language", language).commit()
    }

    fun wrap(context: Context): Context {
        // Reads the system configuration, not the context's, so a wrapped locale is never mistaken
        // for the device language.
        val device = Resources.getSystem().configuration
            .locales[0].language
        val code = LanguageChoice.resolve(selected(context), device)
        val locale = Locale.forLanguageTag(code)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocales(LocaleList(locale))
        configuration.setLayoutDirection(locale)
        return context.createConfigurationContext(configuration)
    }
}
