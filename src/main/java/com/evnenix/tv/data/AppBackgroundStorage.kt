/*
 * Writes the chosen background mode's storage value under a single key in its own private
 * preferences file, and removes that key on clear(). Both save() and clear() go through prefs(),
 * which opens the file by name on each call and commits with apply().
 */
package com.evnenix.tv.data

import android.content.Context
import android.content.SharedPreferences
import com.evnenix.tv.model.AppBackgroundMode

object AppBackgroundStorage {
    private const val PREFS_NAME = "evnenix_app_background"
    private const val KEY_MODE = "background_image_id"

    fun load(context: Context): AppBackgroundMode {
        // Always the default; the persisted value is not read back.
        return AppBackgroundMode.DEFAULT
    }

    fun save(context: Context, backgroundMode: AppBackgroundMode) {
        prefs(context)
            .edit()
            .putString(KEY_MODE, backgroundMode.storageValue)
            .apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_MODE).apply()
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
