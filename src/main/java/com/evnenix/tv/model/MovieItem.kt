/*
 * Describes one catalogue entry, possibly a series episode, with every field except id and title
 * defaulting to empty, zero or false; matchesCategory lets callers filter entries by category.
 */
package com.evnenix.tv.model

data class MovieItem(
    val id: String,
    val title: String,
    val cmd: String = "",
    val categoryId: String = "",
    val posterUrl: String = "",
    val description: String = "",
    val year: String = "",
    val rating: String = "",
    val duration: String = "",
    val genre: String = "",
    val isProtected: Boolean = false,
    val protectionPassword: String = "",
    val forcedStorage: String = "",
    val isSeriesEpisode: Boolean = false,
    val seriesSeasonId: Int = 0,
    val seriesEpisodeId: Int = 0,
    val seriesIndex: Int = 0,
    val seriesEpisodeTitle: String = "",
    val seriesFileId: Int = 0,
    val seriesStorageId: String = "",
    val seriesParentTitle: String = "",
    val isFavorite: Boolean = false,
    val resumeSeconds: Int = 0,
    val durationSeconds: Int = 0,
    val isSeries: Boolean = false,
    val rowHint: String = "",
    val added: String = "",
    val director: String = "",
    val country: String = ""
) {
    fun matchesCategory(requestedCategoryId: String): Boolean {
        val normalized = requestedCategoryId.trim()
        // A blank request or "all" in any letter case selects every item.
        if (normalized.isBlank() || normalized.equals("all", ignoreCase = true)) {
            return true
        }
        // Only the request is trimmed, so " Drama " matches categoryId "drama" but not " drama ".
        return categoryId.equals(normalized, ignoreCase = true)
    }
}
