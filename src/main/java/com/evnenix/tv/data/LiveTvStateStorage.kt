/*
 * Keeps a per-portal list of recently watched live channel ids in private SharedPreferences. Each
 * list is stored as a JSON array string under a key built from the portal URL. Recording an id
 * reads the current list, puts the id at the front and writes it back. Removing an id also reads,
 * filters and rewrites the list. Clearing can target one portal's list or wipe the whole
 * preferences file.
 */
package com.evnenix.tv.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import java.util.Locale

class LiveTvStateStorage(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun loadHistoryChannelIds(portalUrl: String): List<String> {
        // A missing key and a stored blank string both give an empty list.
        val raw = prefs.getString(historyKey(portalUrl), null).orEmpty()
        if (raw.isBlank()) return emptyList()
        // Ids are trimmed, and blank ids and exact repeats are dropped. Malformed JSON yields an
        // empty list instead of throwing.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val id = array.optString(index).trim()
                    if (id.isNotBlank() && id !in this) add(id)
                }
            }
        }.getOrDefault(emptyList())
    }

    // Most recent id first, capped at HISTORY_LIMIT entries.
    fun recordHistoryChannelId(portalUrl: String, channelId: String) {
        val normalizedId = channelId.trim()
        if (normalizedId.isBlank()) return
        // The new id goes into the ordered set first, so an older copy of it from the stored list
        // is ignored. Re-watching a channel therefore moves it to the front rather than
        // duplicating it.
        val ids = linkedSetOf<String>().apply {
            add(normalizedId)
            loadHistoryChannelIds(portalUrl).forEach { id ->
                if (size >= HISTORY_LIMIT) return@forEach
                add(id)
            }
        }
        prefs.edit().putString(historyKey(portalUrl), ids.toJson()).apply()
    }

    fun removeHistoryChannelId(portalUrl: String, channelId: String): Boolean {
        val normalizedId = channelId.trim()
        if (normalizedId.isBlank()) return false
        val existing = loadHistoryChannelIds(portalUrl)
        // Matching ignores case, so removing "ABC" also drops a stored "abc".
        val updated = existing.filterNot { it.equals(normalizedId, ignoreCase = true) }
        // An unchanged size means nothing matched, so nothing is written and the method returns
        // false.
        if (updated.size == existing.size) return false
        prefs.edit().apply {
            // When the last id is removed, the key is deleted instead of storing an empty array.
            if (updated.isEmpty()) {
                remove(historyKey(portalUrl))
            } else {
                putString(historyKey(portalUrl), updated.toJson())
            }
        }.apply()
        return true
    }

    fun clearHistory(portalUrl: String) {
        prefs.edit().remove(historyKey(portalUrl)).apply()
    }

    fun clearAll() {
        // This drops every portal's history and every other key in this preferences file.
        prefs.edit().clear().apply()
    }

    private fun Collection<String>.toJson(): String =
        JSONArray().apply { forEach { put(it) } }.toString()

    private fun historyKey(portalUrl: String): String =
        "$HISTORY_PREFIX.${normalizePortalScope(portalUrl)}"

    // Turns the portal URL into a dotted, lowercase key segment.
    private fun normalizePortalScope(portalUrl: String): String {
        val normalized = portalUrl.trim()
            .lowercase(Locale.ROOT)
            .removeSuffix("/")
        return normalized
            .ifBlank { "portal.unknown" }
            .replace("://", ".")
            .replace('/', '.')
            .replace(':', '.')
            .replace('?', '.')
            .replace('&', '.')
            .replace('=', '.')
    }

    private companion object {
        const val PREFS_NAME = "evnenix_live_tv_state"
        const val HISTORY_PREFIX = "history"
        const val HISTORY_LIMIT = 80
    }
}
