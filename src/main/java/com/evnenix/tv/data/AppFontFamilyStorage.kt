/*
 * Stores the font family mode's storage value under one key in its own preferences file. load()
 * hands the stored string to AppFontFamilyMode.fromStorageValue, or null when the key is absent.
 * clear() removes the key, so the next load() passes null to the mapping again.
 */
package com.evnenix.tv.data

import android.content.Context
import android.content.SharedPreferences
import com.evnenix.tv.model.AppFontFamilyMode

object AppFontFamilyStorage {
    private const val PREFS_NAME = "evnenix_app_font_family"
    private const val KEY_MODE = "font_family_mode"

    fun load(context: Context): AppFontFamilyMode {
        return AppFontFamilyMode.fromStorageValue(prefs(context).getString(KEY_MODE, null))
    }

    fun save(context: Context, fontFamilyMode: AppFontFamilyMode) {
        prefs(context)
            .edit()
            .putString(KEY_MODE, fontFamilyMode.storageValue)
            .apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_MODE).apply()
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
