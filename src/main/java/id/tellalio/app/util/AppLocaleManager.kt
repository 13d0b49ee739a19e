/*
 * Stores the chosen language tag in shared preferences and builds a Context that uses it. Reads
 * default to Indonesian, and set keeps English only for the exact English tag, mapping every other
 * input to Indonesian. wrap also makes the stored locale the JVM default and applies its layout
 * direction to the returned context.
 */
package id.tellalio.app.util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object AppLocaleManager {
    private const val PREFS = "tellalio_settings"
    private const val KEY_LANGUAGE = "language_tag"
    const val INDONESIAN = "id-ID"
    const val ENGLISH = "en-US"

    fun current(context: Context): String {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LANGUAGE, INDONESIAN) ?: INDONESIAN
    }

    fun hasExplicitSelection(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .contains(KEY_LANGUAGE)
    }

    /**
     * Writing back the current value, which is Indonesian when unset, makes hasExplicitSelection
     * return true from then on.
     */
    fun rememberCurrent(context: Context) = set(context, current(context))

    fun set(context: Context, languageTag: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(
                KEY_LANGUAGE,
                if (languageTag == ENGLISH) ENGLISH else INDONESIAN,
            )
            .apply()
    }

    fun wrap(base: Context): Context {
        val locale = Locale.forLanguageTag(current(base))
        Locale.setDefault(locale)
        val configuration = Configuration(base.resources.configuration).apply {
            setLocale(locale)
            setLayoutDirection(locale)
        }
        return base.createConfigurationContext(configuration)
    }
}
