/*
 * Converts MovieItem values to and from org.json objects and serialized JSON arrays, the text
 * MovieFavoriteStorage keeps in preferences. toJson writes each field under its property name and
 * fromJson reads the same names back with defaults, so both must change together when a field is
 * added or renamed. listFromJson returns an empty list instead of throwing on bad input.
 */
package com.evnenix.tv.data

import com.evnenix.tv.model.MovieItem
import org.json.JSONArray
import org.json.JSONObject

object MovieItemJson {
    /**
     * Values are written as they are; fromJson trims only id and title when reading them back.
     */
    fun toJson(m: MovieItem): JSONObject = JSONObject().apply {
        put("id", m.id)
        put("title", m.title)
        put("cmd", m.cmd)
        put("categoryId", m.categoryId)
        put("posterUrl", m.posterUrl)
        put("description", m.description)
        put("year", m.year)
        put("rating", m.rating)
        put("duration", m.duration)
        put("genre", m.genre)
        put("isProtected", m.isProtected)
        put("protectionPassword", m.protectionPassword)
        put("forcedStorage", m.forcedStorage)
        put("isSeriesEpisode", m.isSeriesEpisode)
        put("seriesSeasonId", m.seriesSeasonId)
        put("seriesEpisodeId", m.seriesEpisodeId)
        put("seriesIndex", m.seriesIndex)
        put("seriesEpisodeTitle", m.seriesEpisodeTitle)
        put("seriesFileId", m.seriesFileId)
        put("seriesStorageId", m.seriesStorageId)
        put("seriesParentTitle", m.seriesParentTitle)
        put("resumeSeconds", m.resumeSeconds)
        put("durationSeconds", m.durationSeconds)
        put("isSeries", m.isSeries)
        put("rowHint", m.rowHint)
    }

    fun fromJson(row: JSONObject): MovieItem? {
        // optString yields an empty string for a missing key, so a row with neither title nor id
        // is rejected by returning null.
        val title = row.optString("title").trim()
        val id = row.optString("id").trim()
        if (title.isBlank() && id.isBlank()) return null
        // Absent or non-numeric numbers fall back to 0, and absent flags fall back to false.
        return MovieItem(
            id = id,
            title = title,
            cmd = row.optString("cmd"),
            categoryId = row.optString("categoryId"),
            posterUrl = row.optString("posterUrl"),
            description = row.optString("description"),
            year = row.optString("year"),
            rating = row.optString("rating"),
            duration = row.optString("duration"),
            genre = row.optString("genre"),
            isProtected = row.optBoolean("isProtected", false),
            protectionPassword = row.optString("protectionPassword"),
            forcedStorage = row.optString("forcedStorage"),
            isSeriesEpisode = row.optBoolean("isSeriesEpisode", false),
            seriesSeasonId = row.optInt("seriesSeasonId", 0),
            seriesEpisodeId = row.optInt("seriesEpisodeId", 0),
            seriesIndex = row.optInt("seriesIndex", 0),
            seriesEpisodeTitle = row.optString("seriesEpisodeTitle"),
            seriesFileId = row.optInt("seriesFileId", 0),
            seriesStorageId = row.optString("seriesStorageId"),
            seriesParentTitle = row.optString("seriesParentTitle"),
            false,
            resumeSeconds = row.optInt("resumeSeconds", 0),
            durationSeconds = row.optInt("durationSeconds", 0),
            isSeries = row.optBoolean("isSeries", false),
            rowHint = row.optString("rowHint"),
        )
    }

    fun listToJson(movies: List<MovieItem>): String =
        JSONArray().apply {
            for (movie in movies) {
                put(toJson(movie))
            }
        }.toString()

    fun listFromJson(raw: String?): List<MovieItem> {
        // Nothing stored, or blank text, gives an empty list without parsing.
        if (raw.isNullOrBlank()) return emptyList()
        // Any parse failure, such as malformed text or an element that is not an object, discards
        // the whole list, including rows already read before it.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val row = array.getJSONObject(index)
                    // Rows rejected by fromJson are dropped silently, so the result can be shorter
                    // than the array.
                    fromJson(row)?.let(::add)
                }
            }
        }.getOrDefault(emptyList())
    }
}
