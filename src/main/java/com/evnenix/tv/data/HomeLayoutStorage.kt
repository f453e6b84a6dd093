/*
 * Persists the home layout mode as its storage string in private preferences. load hands the raw
 * value to HomeLayoutMode.fromStorageValue, which decides the mode. That value is null when
 * nothing was saved or after clear.
 */
package com.evnenix.tv.data

import android.content.Context
import android.content.SharedPreferences
import com.evnenix.tv.model.HomeLayoutMode

object HomeLayoutStorage {

    private const val PREFS_NAME = "evnenix_home_layout"
    private const val KEY_MODE = "layout_mode"

    fun load(context: Context): HomeLayoutMode {
        return HomeLayoutMode.fromStorageValue(
            prefs(context).getString(KEY_MODE, null)
        )
    }

    fun save(context: Context, layoutMode: HomeLayoutMode) {
        prefs(context).edit().putString(KEY_MODE, layoutMode.storageValue).apply()
    }

    /**
     * Removing the key makes the next load pass null again.
     */
    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_MODE).apply()
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
