/*
 * Persists an optional language tag and applies it to contexts. The tag is held in a process-wide
 * cache: load() reads preferences only on its first call, and save() and clear() update both the
 * file and the cache, so later loads skip the file. wrap() builds a context whose configuration
 * carries the stored locale, or returns the given context unchanged when no tag is stored.
 */
package com.evnenix.tv.data

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import java.util.Locale

object AppLocaleStorage {
    private const val PREFS_NAME = "evnenix_app_locale"
    private const val KEY_LOCALE_TAG = "locale_tag"

    // Process-wide cache of the stored tag; read once from preferences and
    // kept in step by save() and clear().
    @Volatile private var cached: String? = null
    @Volatile private var cachedLoaded: Boolean = false

    fun load(context: Context): String? {
        if (!cachedLoaded) {
            val raw = prefs(context).getString(KEY_LOCALE_TAG, null)
            // A blank stored string counts as no tag, so load() returns null for it.
            cached = if (raw.isNullOrBlank()) null else raw
            cachedLoaded = true
        }
        return cached
    }

    fun save(context: Context, localeTag: String?) {
        val editor = prefs(context).edit()
        if (localeTag.isNullOrBlank()) {
            editor.remove(KEY_LOCALE_TAG)
        } else {
            editor.putString(KEY_LOCALE_TAG, localeTag)
        }
        editor.apply()
        // Mirrors the preference write: a null or blank tag caches null, matching the removed key.
        cached = localeTag?.ifBlank { null }
        cachedLoaded = true
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_LOCALE_TAG).apply()
        cached = null
        cachedLoaded = true
    }

    /** [base] with the stored language, if any, for an activity to be built on. */
    fun wrap(base: Context): Context {
        val tag = load(base) ?: return base
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(tag))
        return base.createConfigurationContext(configuration)
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
