package com.evnenix.tv.data

import android.content.Context
import android.content.SharedPreferences
import com.evnenix.tv.model.AppStyleMode
import com.evnenix.tv.model.AppThemeMode

object AppThemeStorage {

    private const val PREFS_NAME = "evnenix_theme"
    private const val KEY_MODE = "theme_mode"
    private const val KEY_FOX_DEFAULT_APPLIED = "fox_default_applied"
    private const val KEY_LAYOUT_LOOK_APPLIED = "layout_look_applied"

    // Saved values treated like "unset" when the default palette is applied.
    private val FORMER_DEFAULTS = setOf("aurora")

    fun load(context: Context): AppThemeMode {
        val prefs = prefs(context)
        var stored = prefs.getString(KEY_MODE, null)

        // Apply the default palette once when nothing or a former default is stored.
        if (!prefs.getBoolean(KEY_FOX_DEFAULT_APPLIED, false)) {
            // The flag is set before the check, so a kept choice is never revisited on later
            // loads.
            prefs.edit().putBoolean(KEY_FOX_DEFAULT_APPLIED, true).apply()
            if (stored == null || stored in FORMER_DEFAULTS) {
                prefs.edit().putString(KEY_MODE, AppThemeMode.DEFAULT.storageValue).apply()
                return AppThemeMode.DEFAULT
            }
        }

        // Second once-only step. When the first step returns early, this step runs on the next
        // load instead. It then sees the DEFAULT value and only sets its flag.
        if (!prefs.getBoolean(KEY_LAYOUT_LOOK_APPLIED, false)) {
            prefs.edit().putBoolean(KEY_LAYOUT_LOOK_APPLIED, true).apply()
            // Once, move a stored Fire TV palette to the Fox palette unless the Classic style is active.
            if (stored == AppThemeMode.FIRE_TV_NATIVE_DARK.storageValue &&
                AppStyleStorage.load(context) != AppStyleMode.CLASSIC
            ) {
                prefs.edit().putString(KEY_MODE, AppThemeMode.FOX.storageValue).apply()
                return AppThemeMode.FOX
            }
        }

        return AppThemeMode.fromStorageValue(stored)
    }

    // Raw stored value, or null if none is stored.
    fun loadRawValue(context: Context): String? = prefs(context).getString(KEY_MODE, null)

    fun save(context: Context, themeMode: AppThemeMode) {
        prefs(context).edit().putString(KEY_MODE, themeMode.storageValue).apply()
    }

    // Removes the saved choice.
    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_MODE).apply()
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
