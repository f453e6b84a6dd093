/*
 * Keeps, per content kind and portal, the set of category ids the user has hidden. Each set is
 * stored under the kind prefix joined with the portal's lowercased host. When no host parses, the
 * whole trimmed URL is used instead, so URLs that differ only in scheme, port or path share one
 * set. Blank URLs and ids are ignored.
 */
package com.evnenix.tv.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.util.Locale

class CategoryVisibilityStorage(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun loadHiddenIds(kind: Kind, portalUrl: String): Set<String> {
        val key = buildStorageKey(kind, portalUrl)
        if (key.isBlank()) return emptySet()
        // Copies the set, because the instance from preferences must not be changed in place.
        return prefs.getStringSet(key, emptySet())?.toSet().orEmpty()
    }

    fun setHidden(kind: Kind, portalUrl: String, categoryId: String, hidden: Boolean) {
        val key = buildStorageKey(kind, portalUrl)
        val id = categoryId.trim()
        if (key.isBlank() || id.isBlank()) return

        // A new set is written each time, so the change persists.
        val next = loadHiddenIds(kind, portalUrl).toMutableSet()
        if (hidden) {
            next.add(id)
        } else {
            next.remove(id)
        }
        prefs.edit().putStringSet(key, next).apply()
    }

    /**
     * Drops the hidden sets of every kind and portal.
     */
    fun clearAll() {
        prefs.edit().clear().apply()
    }

    private fun buildStorageKey(kind: Kind, portalUrl: String): String {
        val scope = normalizePortalScope(portalUrl)
        if (scope.isBlank()) return ""
        return "${kind.keyPrefix}|$scope"
    }

    private fun normalizePortalScope(portalUrl: String): String {
        val raw = portalUrl.trim()
        if (raw.isBlank()) return ""

        val host = runCatching { Uri.parse(raw).host }
            .getOrNull()
            .orEmpty()
        val base = if (host.isNotBlank()) host else raw
        return base.lowercase(Locale.US)
    }

    enum class Kind(val keyPrefix: String) {
        TV("tv"),
        MOVIE("movie")
    }

    private companion object {
        const val PREFS_NAME = "evnenix_firetv_category_visibility"
    }
}
