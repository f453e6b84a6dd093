/*
 * Loads the episodes of the chosen season by its id through the client. Any exception thrown there
 * yields an empty list.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.SeriesEpisode
import com.evnenix.tv.model.SeriesSeason
import com.evnenix.tv.network.PortalClient

suspend fun openSeasonEpisodes(
    client: PortalClient,
    show: MovieItem,
    chosen: SeriesSeason
): List<SeriesEpisode> =
    runCatching { client.loadSeriesEpisodes(show, chosen.id) }.getOrDefault(emptyList())
