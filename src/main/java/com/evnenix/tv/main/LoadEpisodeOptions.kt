/*
 * Loads the quality options for one episode of the chosen season by the season's id. Any exception
 * from the client becomes an empty list.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.SeriesEpisode
import com.evnenix.tv.model.SeriesQualityOption
import com.evnenix.tv.model.SeriesSeason
import com.evnenix.tv.network.PortalClient

suspend fun loadEpisodeOptions(
    client: PortalClient,
    show: MovieItem,
    chosen: SeriesSeason,
    episode: SeriesEpisode
): List<SeriesQualityOption> =
    runCatching { client.loadSeriesQualityOptions(show, chosen.id, episode) }.getOrDefault(emptyList())
