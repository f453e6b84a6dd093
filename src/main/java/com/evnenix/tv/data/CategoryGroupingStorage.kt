/*
 * Persists one on/off grouping flag in private preferences.
 */
package com.evnenix.tv.data

import android.content.Context
import android.content.SharedPreferences

/** Stores the category grouping setting. Defaults to ON. */
object CategoryGroupingStorage {
    private const val PREFS_NAME = "evnenix_category_grouping"
    private const val KEY_ENABLED = "enabled"

    fun load(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, true)

    /**
     * apply writes in the background, and a load right afterwards already sees the new value.
     */
    fun save(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
