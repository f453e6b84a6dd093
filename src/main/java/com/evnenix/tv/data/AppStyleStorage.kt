/*
 * Persists the app style in private preferences and, the first time load finds nothing stored,
 * picks and saves an initial style. That first pick moves a matching saved theme value into a
 * style and resets the theme to DEFAULT; otherwise it depends on whether user-added custom portals
 * exist.
 */
package com.evnenix.tv.data

import android.content.Context
import android.content.SharedPreferences
import com.evnenix.tv.model.AppStyleMode
import com.evnenix.tv.model.AppThemeMode

object AppStyleStorage {

    private const val PREFS_NAME = "evnenix_style"
    private const val KEY_MODE = "style_mode"

    /**
     * Theme values that became styles; "clarity" and "editorial" both map to DEFAULT.
     */
    private val MOVED_FROM_THEME = mapOf(
        "cinema" to AppStyleMode.CINEMA,
        "clarity" to AppStyleMode.DEFAULT,
        "broadcast" to AppStyleMode.BROADCAST,
        "editorial" to AppStyleMode.DEFAULT
    )

    fun load(context: Context): AppStyleMode {
        val stored = prefs(context).getString(KEY_MODE, null)
        if (stored == null) {
            val migrated = MOVED_FROM_THEME[AppThemeStorage.loadRawValue(context)]
            if (migrated != null) {
                save(context, migrated)
                // The moved value now lives here as a style, so the theme goes back to DEFAULT.
                AppThemeStorage.save(context, AppThemeMode.DEFAULT)
                return migrated
            }
            // A failed portal read counts as no custom portals and yields DEFAULT.
            val defaultStyle = if (runCatching {
                    PortalStorage(context).loadUserAddedCustomPortals().isNotEmpty()
                }.getOrDefault(false)) AppStyleMode.EARLIER_DEFAULT else AppStyleMode.DEFAULT
            save(context, defaultStyle)
            return defaultStyle
        }
        return AppStyleMode.fromStorageValue(stored)
    }

    fun save(context: Context, style: AppStyleMode) {
        prefs(context).edit().putString(KEY_MODE, style.storageValue).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
