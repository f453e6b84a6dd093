/*
 * Saves and loads sets of favourite live-channel ids in shared preferences. Each portal gets its
 * own key, built from a normalised form of its URL.
 */
package com.evnenix.tv.data

import android.content.Context
import java.util.Locale

/**
 * Local favourite storage for live channels, scoped per portal.
 */
class LiveFavoriteStorage(
    context: Context,
) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun loadFavoriteIds(portalUrl: String): Set<String> =
        prefs.getStringSet(favoritesKey(portalUrl), emptySet()).orEmpty().toSet()

    fun saveFavoriteIds(portalUrl: String, favoriteIds: Set<String>) {
        val key = favoritesKey(portalUrl)
        val editor = prefs.edit()
        // An empty set removes the key instead of storing an empty set, and loading afterwards
        // still yields an empty set.
        if (favoriteIds.isEmpty()) {
            editor.remove(key)
        } else {
            editor.putStringSet(key, favoriteIds.toSet())
        }
        editor.apply()
    }

    private fun favoritesKey(portalUrl: String): String =
        "$FAVORITES_PREFIX.${normalizePortalScope(portalUrl)}"

    private fun normalizePortalScope(portalUrl: String): String =
        portalUrl.trim().lowercase(Locale.ROOT).removeSuffix("/").ifBlank { "default" }

    private companion object {
        const val PREFS_NAME = "evnenix_live_favorites"
        const val FAVORITES_PREFIX = "live_favorites"
    }
}
