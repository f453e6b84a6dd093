/*
 * Bundles the result of loading seasons, with episodes or episode pages preloaded per season id;
 * every field defaults to false or empty.
 */
package com.evnenix.tv.model

data class SeriesSeasonLoadResult(
    val isSeries: Boolean = false,
    val directEpisodes: Boolean = false,
    val seasons: List<SeriesSeason> = emptyList(),
    val preloadedEpisodesBySeasonId: Map<Int, List<SeriesEpisode>> = emptyMap(),
    val preloadedEpisodePagesBySeasonId: Map<Int, SeriesEpisodePage> = emptyMap()
)
