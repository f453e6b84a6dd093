/*
 * Holds the library metadata for a downloaded movie or episode and turns it into UTF-8 JSON bytes
 * that travel with a download request, then parses those bytes back when the download is read. The
 * companion builds download ids from a normalized portal URL, a trimmed movie id and, for
 * episodes, the season and episode numbers, so the same item always maps to the same id. Parsing
 * tolerates missing keys and reports malformed data as null rather than throwing.
 */
package com.evnenix.tv.download

import org.json.JSONObject

/** Library metadata stored as [DownloadRequest.data] bytes. */
data class DownloadMeta(
    val id: String,
    val title: String,
    val subtitle: String = "",
    val posterUrl: String = "",
    val portalUrl: String = "",
    val macAddress: String = "",
    val movieId: String = "",
    val categoryId: String = "",
    val isProtected: Boolean = false,
    val isEpisode: Boolean = false,
    val seriesTitle: String = "",
    val seasonId: Int = 0,
    val episodeId: Int = 0,
    val seriesIndex: Int = 0,
    val fileId: Int = 0,
    val storageId: String = "",
    val episodeTitle: String = "",
    val createdAtMs: Long = System.currentTimeMillis()
) {
    /**
     * Each property is written under a key equal to its name, and fromBytes reads exactly these
     * keys, so renaming a key on one side silently drops that value on the round trip.
     */
    fun toJson(): String {
        return JSONObject().apply {
            put("id", id)
            put("title", title)
            put("subtitle", subtitle)
            put("posterUrl", posterUrl)
            put("portalUrl", portalUrl)
            put("macAddress", macAddress)
            put("movieId", movieId)
            put("categoryId", categoryId)
            put("isProtected", isProtected)
            put("isEpisode", isEpisode)
            put("seriesTitle", seriesTitle)
            put("seasonId", seasonId)
            put("episodeId", episodeId)
            put("seriesIndex", seriesIndex)
            put("fileId", fileId)
            put("storageId", storageId)
            put("episodeTitle", episodeTitle)
            put("createdAtMs", createdAtMs)
        }.toString()
    }

    fun toBytes(): ByteArray = toJson().toByteArray(Charsets.UTF_8)

    companion object {
        fun movieId(portalUrl: String, movieId: String): String =
            "movie|${portalKey(portalUrl)}|${movieId.trim()}"

        // Season and episode numbers are appended as they are, so two episodes of the same movie
        // id differ only in the last two segments.
        fun episodeId(portalUrl: String, movieId: String, seasonId: Int, episodeId: Int): String =
            "episode|${portalKey(portalUrl)}|${movieId.trim()}|$seasonId|$episodeId"

        private fun portalKey(portalUrl: String): String =
            portalUrl.trim().trimEnd('/').lowercase()

        // Returns null for null or empty bytes and for any JSON failure caught by runCatching. A
        // missing id falls back to fallbackId, missing strings become empty, and a missing
        // createdAtMs becomes 0 rather than the current time.
        fun fromBytes(bytes: ByteArray?, fallbackId: String): DownloadMeta? {
            if (bytes == null || bytes.isEmpty()) return null
            return runCatching {
                val o = JSONObject(String(bytes, Charsets.UTF_8))
                DownloadMeta(
                    id = o.optString("id", fallbackId),
                    title = o.optString("title"),
                    subtitle = o.optString("subtitle"),
                    posterUrl = o.optString("posterUrl"),
                    portalUrl = o.optString("portalUrl"),
                    macAddress = o.optString("macAddress"),
                    movieId = o.optString("movieId"),
                    categoryId = o.optString("categoryId"),
                    isProtected = o.optBoolean("isProtected", false),
                    isEpisode = o.optBoolean("isEpisode", false),
                    seriesTitle = o.optString("seriesTitle"),
                    seasonId = o.optInt("seasonId", 0),
                    episodeId = o.optInt("episodeId", 0),
                    seriesIndex = o.optInt("seriesIndex", 0),
                    fileId = o.optInt("fileId", 0),
                    storageId = o.optString("storageId"),
                    episodeTitle = o.optString("episodeTitle"),
                    createdAtMs = o.optLong("createdAtMs", 0L)
                )
            }.getOrNull()
        }
    }
}
