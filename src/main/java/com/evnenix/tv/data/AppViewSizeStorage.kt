/*
 * Persists the app view size in private preferences. The first load sets a one-time flag, then
 * replaces an empty or MEDIUM value with SMALL and saves it. Later loads return the stored value
 * as is, so a MEDIUM chosen afterwards stays.
 */
package com.evnenix.tv.data

import android.content.Context
import android.content.SharedPreferences
import com.evnenix.tv.model.AppViewSizeMode

object AppViewSizeStorage {

    private const val PREFS_NAME = "evnenix_app_view_size"
    private const val KEY_MODE = "view_size_mode"
    private const val KEY_SMALL_DEFAULT_APPLIED = "small_default_applied"

    fun load(context: Context): AppViewSizeMode {
        val prefs = prefs(context)
        val stored = prefs.getString(KEY_MODE, null)
        if (!prefs.getBoolean(KEY_SMALL_DEFAULT_APPLIED, false)) {
            // The flag is written before the check, so the change runs once even when the stored
            // value is kept.
            prefs.edit().putBoolean(KEY_SMALL_DEFAULT_APPLIED, true).apply()
            if (stored == null || stored == AppViewSizeMode.MEDIUM.storageValue) {
                prefs.edit().putString(KEY_MODE, AppViewSizeMode.SMALL.storageValue).apply()
                return AppViewSizeMode.SMALL
            }
        }
        // After clear, stored is null here and fromStorageValue decides the mode.
        return AppViewSizeMode.fromStorageValue(stored)
    }

    fun save(context: Context, viewSizeMode: AppViewSizeMode) {
        prefs(context).edit().putString(KEY_MODE, viewSizeMode.storageValue).apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_MODE).apply()
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
