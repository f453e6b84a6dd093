/*
 * Groups a movie's id, category, history item and series episode details.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.MovieItem

/**
 * Only usingHistoryFallback is mutable, defaulting to false; other fields stay fixed after
 * construction.
 */
data class PendingHomeMovieReturnContext(
    val movieId: String,
    val preferredCategoryId: String,
    val historyMovie: MovieItem,
    val seriesSeasonId: Int,
    val seriesEpisodeId: Int,
    val seriesEpisodeTitle: String,
    var usingHistoryFallback: Boolean = false
)
