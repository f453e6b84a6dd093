/*
 * Keeps per-movie playback resume points in a private SharedPreferences file, each stored as a
 * JSON string with position, duration and save time. Every public call first builds a key from a
 * normalized portal scope plus the trimmed movie id, or the lowercased title when the id is blank.
 * With both blank there is no key, and the call does nothing or returns null. saveProgress writes
 * or deletes an entry, loadEntry reads it back, and the clear methods remove one movie, one portal
 * or everything.
 */
package com.evnenix.tv.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.util.Locale

class MovieResumeStorage(context: Context) {
    private companion object {
        const val PREFS_NAME = "evnenix_movie_resume"
        const val RESUME_PREFIX = "resume"
        const val MIN_RESUME_MS = 15_000L
        /**
         * With a known duration of 100000, positions from 85000 upward count as finished and are
         * not kept.
         */
        const val NEAR_END_WINDOW_MS = 15_000L
    }

    data class ResumeEntry(
        val positionMs: Long,
        val durationMs: Long
    )

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun loadEntry(portalUrl: String, movieId: String, movieTitle: String): ResumeEntry? {
        val key = buildResumeKey(portalUrl, movieId, movieTitle) ?: return null
        val raw = prefs.getString(key, null).orEmpty()
        if (raw.isBlank()) return null

        /**
         * The return null inside this inline lambda exits loadEntry itself. Malformed JSON is
         * caught and also yields null, and a missing duration reads as 0, meaning unknown.
         */
        return runCatching {
            val json = JSONObject(raw)
            val positionMs = json.optLong("positionMs", 0L).coerceAtLeast(0L)
            if (positionMs <= 0L) return null
            ResumeEntry(
                positionMs = positionMs,
                durationMs = json.optLong("durationMs", 0L).coerceAtLeast(0L)
            )
        }.getOrNull()
    }

    fun saveProgress(
        portalUrl: String,
        movieId: String,
        movieTitle: String,
        positionMs: Long,
        durationMs: Long,
        playbackCompleted: Boolean
    ) {
        val key = buildResumeKey(portalUrl, movieId, movieTitle) ?: return
        val normalizedPosition = positionMs.coerceAtLeast(0L)
        val normalizedDuration = durationMs.coerceAtLeast(0L)

        // Only keep progress that is far enough from both the start and the end of the movie.
        val shouldStore = !playbackCompleted &&
            normalizedPosition >= MIN_RESUME_MS &&
            (normalizedDuration <= 0L || normalizedPosition < normalizedDuration - NEAR_END_WINDOW_MS)

        // Removing here, rather than only skipping the write, stops an older saved position from
        // resuming a finished or barely started movie.
        if (!shouldStore) {
            prefs.edit().remove(key).apply()
            return
        }

        prefs.edit()
            .putString(
                key,
                JSONObject()
                    .put("positionMs", normalizedPosition)
                    .put("durationMs", normalizedDuration)
                    .put("updatedAt", System.currentTimeMillis())
                    .toString()
            )
            .apply()
    }

    fun clear(portalUrl: String, movieId: String, movieTitle: String) {
        val key = buildResumeKey(portalUrl, movieId, movieTitle) ?: return
        prefs.edit().remove(key).apply()
    }

    fun clearPortal(portalUrl: String) {
        // The trailing dot and the id/title marker after it keep a scope from matching keys of a
        // longer scope it prefixes, unless that longer scope itself continues with such a marker.
        val prefix = "$RESUME_PREFIX.${normalizePortalScope(portalUrl)}."
        prefs.edit().apply {
            prefs.all.keys
                .filter {
                    it.startsWith(prefix) &&
                        it.removePrefix(prefix).let { rest -> rest.startsWith("id.") || rest.startsWith("title.") }
                }
                .forEach { remove(it) }
        }.apply()
    }

    fun clearAll() {
        prefs.edit().clear().apply()
    }

    private fun buildResumeKey(portalUrl: String, movieId: String, movieTitle: String): String? {
        val portalScope = normalizePortalScope(portalUrl)
        val normalizedId = movieId.trim()
        val normalizedTitle = movieTitle.trim().lowercase(Locale.ROOT)
        // The id wins over the title, so a save with an id and one with only a title land on
        // different keys. Title lookups ignore case, while id lookups do not.
        val suffix = when {
            normalizedId.isNotBlank() -> "id.$normalizedId"
            normalizedTitle.isNotBlank() -> "title.$normalizedTitle"
            else -> return null
        }
        return "$RESUME_PREFIX.$portalScope.$suffix"
    }

    private fun normalizePortalScope(portalUrl: String): String {
        val normalized = portalUrl.trim().lowercase(Locale.ROOT).removeSuffix("/")
        // All blank URLs share this one fallback scope.
        if (normalized.isBlank()) return "portal.unknown"

        // URLs differing only in these separators, such as "a:b" and "a/b", collapse to the same
        // scope.
        return normalized
            .replace("://", ".")
            .replace('/', '.')
            .replace(':', '.')
            .replace('?', '.')
            .replace('&', '.')
            .replace('=', '.')
    }
}
