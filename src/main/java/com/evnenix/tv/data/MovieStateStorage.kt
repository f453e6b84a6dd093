/*
 * Keeps a watch history of MovieItem entries for each portal as one JSON array string in private
 * SharedPreferences, under a key built from the normalized portal URL. Each method that changes
 * the history reads the full list through loadHistoryMovies, edits it in memory and rewrites the
 * whole array through writeHistoryMovies, which deletes the key when the list is empty. Rows are
 * deduplicated by historyKeyForMovie, so episodes of one series collapse into one row. matches
 * picks the rows that progress, removal and poster updates act on. Writes use apply and are
 * asynchronous.
 */
package com.evnenix.tv.data

import android.content.Context
import com.evnenix.tv.model.MovieItem
import org.json.JSONArray
import org.json.JSONObject

class MovieStateStorage(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * While this is true, loading keeps one row per film, matches compares ids whenever both sides
     * have one, and historyKeyForMovie groups rows by parent title.
     */
    private val oneRowPerFilm = true

    fun loadHistoryRaw(portalUrl: String): String {
        // Returns the stored JSON text without parsing it, or an empty string when this portal has
        // nothing stored.
        return prefs.getString(historyKey(portalUrl), null).orEmpty()
    }

    fun loadHistoryMovies(portalUrl: String): List<MovieItem> {
        val raw = prefs.getString(historyKey(portalUrl), null).orEmpty()
        if (raw.isBlank()) return emptyList()
        // Any parse failure, such as a stored value that is not a JSON array, gives an empty list
        // instead of throwing.
        return runCatching {
            val array = JSONArray(raw)
            val loaded = buildList {
                for (index in 0 until array.length()) {
                    // Non-object elements and objects with neither a title nor an id are skipped,
                    // so one bad element does not fail the whole load.
                    val item = array.optJSONObject(index) ?: continue
                    val movie = buildMovieItem(item) ?: continue
                    add(movie)
                }
            }
            if (!oneRowPerFilm) {
                loaded
            } else {
                // Keep only the first (most recent) row for each film.
                val seen = HashSet<String>()
                buildList {
                    for (movie in loaded) {
                        // HashSet.add returns false for a key already seen, so two episodes whose
                        // seriesParentTitle is "Show" both map to "film:show" and only the earlier
                        // one stays.
                        if (seen.add(historyKeyForMovie(movie))) add(movie)
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    fun recordHistoryMovie(portalUrl: String, movie: MovieItem) {
        val movieId = movie.id.trim()
        val movieTitle = movie.title.trim()
        // An item with neither an id nor a title has no key, so nothing is recorded.
        if (movieId.isBlank() && movieTitle.isBlank()) return
        val entries = loadHistoryMovies(portalUrl)
        // Because keys group by parent title, a new episode finds the earlier row of the same
        // series as existing.
        val existing = entries.firstOrNull { historyKeyForMovie(it) == historyKeyForMovie(movie) }
        // Keep the previously stored poster when the new entry has no usable one.
        val preservedPoster = existing?.posterUrl?.takeIf {
            !movie.posterUrl.isUsablePosterValue() && it.isUsablePosterValue()
        }
        val rememberedMovie = if (preservedPoster == null) {
            movie
        } else {
            movie.copy(posterUrl = preservedPoster)
        }
        // Insertion order puts the new entry first, so the list stays newest-first. putIfAbsent
        // drops any older row with the same key, so watching a film again moves it to the top
        // instead of adding a second row.
        val updated = LinkedHashMap<String, MovieItem>()
        updated[historyKeyForMovie(rememberedMovie)] = rememberedMovie
        for (item in entries) {
            // Caps the history at HISTORY_LIMIT, which is 80. Once 80 keys are held, the remaining
            // older rows are dropped.
            if (updated.size >= HISTORY_LIMIT) break
            updated.putIfAbsent(historyKeyForMovie(item), item)
        }
        writeHistoryMovies(portalUrl, updated.values.toList())
    }

    fun updateHistoryResumeProgress(
        portalUrl: String,
        movieId: String,
        movieTitle: String,
        resumeSeconds: Int,
        playbackCompleted: Boolean,
        durationSeconds: Int
    ): Boolean {
        val targetId = movieId.trim()
        val targetTitle = movieTitle.trim().lowercase()
        if (targetId.isBlank() && targetTitle.isBlank()) return false
        val entries = loadHistoryMovies(portalUrl)
        if (entries.isEmpty()) return false

        var changed = false
        val updated = entries.map { item ->
            if (!matches(item, targetId, targetTitle)) return@map item
            // A completed playback resets the resume point to 0, so the next play starts from the
            // beginning. Negative positions are clamped to 0.
            val nextResume = if (playbackCompleted) 0 else resumeSeconds.coerceAtLeast(0)
            val nextDuration = durationSeconds.coerceAtLeast(0)
            // A duration of 0 keeps the stored duration and does not count as a change. For
            // example, a stored row with resume 0 and duration 5400, given resume 0 and duration
            // 0, stays the same, and the method returns false without writing.
            if (item.resumeSeconds != nextResume || (nextDuration > 0 && item.durationSeconds != nextDuration)) {
                changed = true
            }
            item.copy(
                resumeSeconds = nextResume,
                durationSeconds = nextDuration.takeIf { it > 0 } ?: item.durationSeconds
            )
        }
        // No write happens when no row matched or every matching row already held these values.
        if (!changed) return false
        writeHistoryMovies(portalUrl, updated)
        return true
    }

    fun removeHistoryMovie(portalUrl: String, movieId: String, movieTitle: String): Boolean {
        val targetId = movieId.trim()
        val targetTitle = movieTitle.trim().lowercase()
        if (targetId.isBlank() && targetTitle.isBlank()) return false
        val entries = loadHistoryMovies(portalUrl)
        if (entries.isEmpty()) return false

        val updated = entries.filterNot { matches(it, targetId, targetTitle) }
        // Equal sizes mean nothing matched. If every row is removed, writeHistoryMovies deletes
        // the key.
        if (updated.size == entries.size) return false
        writeHistoryMovies(portalUrl, updated)
        return true
    }

    fun repairHistoryMoviePoster(
        portalUrl: String,
        movieId: String,
        movieTitle: String,
        posterUrl: String
    ): Boolean {
        val repairedPoster = posterUrl.trim()
        // Placeholder posters such as "null" are refused, so a repair never puts an unusable value
        // over a stored poster.
        if (!repairedPoster.isUsablePosterValue()) return false

        val targetId = movieId.trim()
        val targetTitle = movieTitle.trim().lowercase()
        if (targetId.isBlank() && targetTitle.isBlank()) return false

        val entries = loadHistoryMovies(portalUrl)
        if (entries.isEmpty()) return false

        var changed = false
        val updated = entries.map { item ->
            if (!matches(item, targetId, targetTitle)) return@map item
            // Values are compared after trimming, so a difference in surrounding whitespace does
            // not count as a change.
            if (item.posterUrl.trim() == repairedPoster) return@map item
            changed = true
            item.copy(posterUrl = repairedPoster)
        }
        if (!changed) return false
        writeHistoryMovies(portalUrl, updated)
        return true
    }

    fun clearHistory(portalUrl: String) {
        // Removes only this portal's history.
        prefs.edit().remove(historyKey(portalUrl)).apply()
    }

    fun clearAll() {
        // Clears every key in this preferences file, so the history of every portal is removed.
        prefs.edit().clear().apply()
    }

    // Matches by id when both sides have one; otherwise falls back to the lowercased title.
    private fun matches(item: MovieItem, targetId: String, targetTitle: String): Boolean {
        // For example, when the target id is "42", a row with id "43" and the same title does not
        // match. The title is used only when one side has no id. Callers pass the target title
        // already trimmed and lowercased.
        if (oneRowPerFilm && targetId.isNotBlank() && item.id.isNotBlank()) {
            return item.id.trim() == targetId
        }
        if (targetId.isNotBlank() && item.id.trim() == targetId) return true
        return targetTitle.isNotBlank() && item.title.trim().lowercase() == targetTitle
    }

    /**
     * Keys missing from the JSON fall back to an empty string, false or 0 through the opt getters,
     * so rows written with fewer keys still load.
     */
    private fun buildMovieItem(item: JSONObject): MovieItem? {
        val title = item.optString("title").trim()
        val id = item.optString("id").trim()
        if (title.isBlank() && id.isBlank()) return null
        return MovieItem(
            id = id,
            title = title,
            cmd = item.optString("cmd"),
            categoryId = item.optString("categoryId"),
            posterUrl = item.optString("posterUrl"),
            description = item.optString("description"),
            year = item.optString("year"),
            rating = item.optString("rating"),
            duration = item.optString("duration"),
            genre = item.optString("genre"),
            isProtected = item.optBoolean("isProtected", false),
            protectionPassword = item.optString("protectionPassword"),
            forcedStorage = item.optString("forcedStorage"),
            isSeriesEpisode = item.optBoolean("isSeriesEpisode", false),
            seriesSeasonId = item.optInt("seriesSeasonId", 0),
            seriesEpisodeId = item.optInt("seriesEpisodeId", 0),
            seriesIndex = item.optInt("seriesIndex", 0),
            seriesEpisodeTitle = item.optString("seriesEpisodeTitle"),
            seriesFileId = item.optInt("seriesFileId", 0),
            seriesStorageId = item.optString("seriesStorageId"),
            seriesParentTitle = item.optString("seriesParentTitle"),
            resumeSeconds = item.optInt("resumeSeconds", 0),
            durationSeconds = item.optInt("durationSeconds", 0),
            isSeries = item.optBoolean("isSeries", false),
            rowHint = item.optString("rowHint")
        )
    }

    /**
     * Writes the same keys that buildMovieItem reads, so a field added here must also be read
     * there.
     */
    private fun writeHistoryMovies(portalUrl: String, movies: List<MovieItem>) {
        val key = historyKey(portalUrl)
        // An empty list removes the key instead of storing "[]".
        if (movies.isEmpty()) {
            prefs.edit().remove(key).apply()
            return
        }
        val array = JSONArray()
        for (movie in movies) {
            array.put(JSONObject().apply {
                put("id", movie.id)
                put("title", movie.title)
                put("cmd", movie.cmd)
                put("categoryId", movie.categoryId)
                put("posterUrl", movie.posterUrl)
                put("description", movie.description)
                put("year", movie.year)
                put("rating", movie.rating)
                put("duration", movie.duration)
                put("genre", movie.genre)
                put("isProtected", movie.isProtected)
                put("protectionPassword", movie.protectionPassword)
                put("forcedStorage", movie.forcedStorage)
                put("isSeriesEpisode", movie.isSeriesEpisode)
                put("seriesSeasonId", movie.seriesSeasonId)
                put("seriesEpisodeId", movie.seriesEpisodeId)
                put("seriesIndex", movie.seriesIndex)
                put("seriesEpisodeTitle", movie.seriesEpisodeTitle)
                put("seriesFileId", movie.seriesFileId)
                put("seriesStorageId", movie.seriesStorageId)
                put("seriesParentTitle", movie.seriesParentTitle)
                put("resumeSeconds", movie.resumeSeconds)
                put("durationSeconds", movie.durationSeconds)
                put("isSeries", movie.isSeries)
                put("rowHint", movie.rowHint)
            })
        }
        prefs.edit().putString(key, array.toString()).apply()
    }

    private fun historyKey(portalUrl: String): String {
        return "$HISTORY_PREFIX.${normalizePortalScope(portalUrl)}"
    }

    // Series episodes share one key with their parent title so a film occupies a single row.
    private fun historyKeyForMovie(movie: MovieItem): String {
        if (oneRowPerFilm) {
            // For example, an episode whose seriesParentTitle is "Show A" and a film titled "Show
            // A" both get the key "film:show a".
            val parentTitle = movie.seriesParentTitle.ifBlank { movie.title }.trim().lowercase()
            if (parentTitle.isNotBlank()) return "film:$parentTitle"
        }
        // Reached only when no title is available, so the trimmed id becomes the key.
        return movie.id.trim().ifBlank { movie.title.trim().lowercase() }
    }

    // Rejects placeholder values such as "null" or "false", also when they are the last path segment.
    private fun String.isUsablePosterValue(): Boolean {
        val value = trim()
        if (value.isBlank()) return false
        val normalized = value.lowercase()
        val fileName = normalized.substringBefore('?').substringBefore('#').trimEnd('/').substringAfterLast('/')
        return normalized !in INVALID_POSTER_VALUES && fileName !in INVALID_POSTER_VALUES
    }

    private fun normalizePortalScope(portalUrl: String): String {
        val trimmed = portalUrl.trim().lowercase().removeSuffix("/")
        // Every blank portal URL shares this one fallback scope.
        if (trimmed.isBlank()) return "portal.unknown"
        return trimmed
            .replace("://", ".")
            .replace('/', '.')
            .replace(':', '.')
            .replace('?', '.')
            .replace('&', '.')
            .replace('=', '.')
    }

    private companion object {
        const val PREFS_NAME = "evnenix_movie_state"
        const val HISTORY_PREFIX = "history"
        const val HISTORY_LIMIT = 80
        /**
         * These values are checked against both the whole lowercased value and its last path
         * segment.
         */
        val INVALID_POSTER_VALUES = setOf(
            "false", "true", "0", "1", "null", "none", "undefined", "no", "yes"
        )
    }
}
