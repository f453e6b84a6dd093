/*
 * Fetches the episodes of the given season by its id. A failing client call gives an empty list
 * rather than an exception.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.SeriesEpisode
import com.evnenix.tv.model.SeriesSeason
import com.evnenix.tv.network.PortalClient

suspend fun playSingleFileEpisodes(
    client: PortalClient,
    show: MovieItem,
    only: SeriesSeason
): List<SeriesEpisode> =
    runCatching { client.loadSeriesEpisodes(show, only.id) }.getOrDefault(emptyList())
