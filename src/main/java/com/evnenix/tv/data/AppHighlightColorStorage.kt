/*
 * Stores the highlight color mode's storage value under one key in its own private preferences
 * file. load() hands the stored string to AppHighlightColorMode.fromStorageValue, or null when
 * nothing is stored. clear() deletes the key, so the next load() passes null to the mapping once
 * more.
 */
package com.evnenix.tv.data

import android.content.Context
import android.content.SharedPreferences
import com.evnenix.tv.model.AppHighlightColorMode

object AppHighlightColorStorage {
    private const val PREFS_NAME = "evnenix_app_highlight_color"
    private const val KEY_MODE = "highlight_color_mode"

    fun load(context: Context): AppHighlightColorMode {
        return AppHighlightColorMode.fromStorageValue(prefs(context).getString(KEY_MODE, null))
    }

    fun save(context: Context, highlightColorMode: AppHighlightColorMode) {
        prefs(context)
            .edit()
            .putString(KEY_MODE, highlightColorMode.storageValue)
            .apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_MODE).apply()
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
