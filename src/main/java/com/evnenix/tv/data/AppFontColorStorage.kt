/*
 * Stores the font color mode's storage value under one key in its own preferences file. load()
 * hands the stored string to AppFontColorMode.fromStorageValue, or null if the key was never saved
 * or has been cleared. clear() removes the key, so the next load() passes null again.
 */
package com.evnenix.tv.data

import android.content.Context
import android.content.SharedPreferences
import com.evnenix.tv.model.AppFontColorMode

object AppFontColorStorage {
    private const val PREFS_NAME = "evnenix_app_font_color"
    private const val KEY_MODE = "font_color_mode"

    fun load(context: Context): AppFontColorMode {
        return AppFontColorMode.fromStorageValue(prefs(context).getString(KEY_MODE, null))
    }

    fun save(context: Context, fontColorMode: AppFontColorMode) {
        prefs(context)
            .edit()
            .putString(KEY_MODE, fontColorMode.storageValue)
            .apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_MODE).apply()
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
