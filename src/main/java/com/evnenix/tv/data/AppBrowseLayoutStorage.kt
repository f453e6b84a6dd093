/*
 * Persists the browse layout mode as its storage value under one key in a private preferences
 * file. load() passes the raw string, or null when nothing has been saved, to
 * AppBrowseLayoutMode.fromStorageValue to turn it back into a mode.
 */
package com.evnenix.tv.data

import android.content.Context
import android.content.SharedPreferences
import com.evnenix.tv.model.AppBrowseLayoutMode

object AppBrowseLayoutStorage {
    private const val PREFS_NAME = "evnenix_browse_layout"
    private const val KEY_MODE = "browse_layout_mode"

    fun load(context: Context): AppBrowseLayoutMode {
        return AppBrowseLayoutMode.fromStorageValue(
            prefs(context).getString(KEY_MODE, null)
        )
    }

    fun save(context: Context, mode: AppBrowseLayoutMode) {
        prefs(context)
            .edit()
            .putString(KEY_MODE, mode.storageValue)
            .apply()
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
