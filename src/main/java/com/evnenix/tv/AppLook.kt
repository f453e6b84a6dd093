/*
 * Resolves activity, launch and dialog theme resource ids from the saved style and theme, which
 * are read from storage on every call. Each getter asks ThemeLookTable.styleFor first. If that
 * returns null, it falls back to the style's own id and then the theme's.
 */
package com.evnenix.tv

import android.content.Context
import com.evnenix.tv.data.AppStyleStorage
import com.evnenix.tv.data.AppThemeStorage
import com.evnenix.tv.model.AppStyleMode
import com.evnenix.tv.model.AppThemeMode

/**
 * One selector for the active style and the theme resources derived from it
 * and the persisted theme.
 */
object AppLook {

    fun style(context: Context): AppStyleMode = AppStyleStorage.load(context)

    fun isClassic(context: Context): Boolean =
        style(context) == AppStyleMode.CLASSIC

    /**
     * Activity theme, using the persisted palette.
     */
    fun activityTheme(context: Context): Int {
        // Under the classic style the only fallback is the fixed ClassicTv resource, so the style
        // and theme ids are never consulted.
        if (classicTv(context)) {
            return ThemeLookTable.styleFor(
                AppStyleMode.CLASSIC,
                AppThemeStorage.load(context),
                0,
            ) ?: R.style.Theme_EvneNix_FireTV_ClassicTv
        }
        val theme = AppThemeStorage.load(context)
        return activityThemeFor(context, theme)
    }

    /**
     * Takes the theme from the caller instead of storage and skips the classic-only fallback.
     */
    fun activityThemeFor(context: Context, theme: AppThemeMode): Int =
        ThemeLookTable.styleFor(style(context), theme, 0)
            ?: style(context).activityThemeResId
            ?: theme.activityThemeResId

    private fun classicTv(context: Context): Boolean = isClassic(context)

    /** Launch (splash) theme, using the persisted palette. */
    fun launchTheme(context: Context): Int {
        val mode = AppThemeStorage.load(context)
        if (classicTv(context)) {
            // The third argument picks the kind of theme: 0 in the activity getters, 1 here and 2
            // in dialogTheme.
            return ThemeLookTable.styleFor(AppStyleMode.CLASSIC, mode, 1)
                ?: R.style.Theme_EvneNix_FireTV_ClassicTv_Launch
        }
        return ThemeLookTable.styleFor(style(context), mode, 1)
            ?: style(context).launchThemeResId
            ?: mode.launchThemeResId
    }

    /** Dialog theme, using the persisted palette. */
    fun dialogTheme(context: Context): Int {
        val mode = AppThemeStorage.load(context)
        if (classicTv(context)) {
            return ThemeLookTable.styleFor(AppStyleMode.CLASSIC, mode, 2)
                ?: R.style.Theme_EvneNix_FireTV_ClassicTv_Dialog
        }
        return ThemeLookTable.styleFor(style(context), mode, 2)
            ?: style(context).dialogThemeResId
            ?: mode.dialogThemeResId
    }
}
