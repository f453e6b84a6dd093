/*
 * Stores the font size mode's storage value under one key in its own preferences file. load()
 * hands the stored string to AppFontSizeMode.fromStorageValue, or null when unset. clear() removes
 * the key, so a following load() passes null to that mapping again.
 */
package com.evnenix.tv.data

import android.content.Context
import android.content.SharedPreferences
import com.evnenix.tv.model.AppFontSizeMode

object AppFontSizeStorage {
    private const val PREFS_NAME = "evnenix_app_font_size"
    private const val KEY_MODE = "font_size_mode"

    fun load(context: Context): AppFontSizeMode {
        return AppFontSizeMode.fromStorageValue(prefs(context).getString(KEY_MODE, null))
    }

    fun save(context: Context, fontSizeMode: AppFontSizeMode) {
        prefs(context)
            .edit()
            .putString(KEY_MODE, fontSizeMode.storageValue)
            .apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_MODE).apply()
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
