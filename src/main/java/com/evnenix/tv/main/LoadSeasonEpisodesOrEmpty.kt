/*
 * Loads a season's episodes for an item through the client, and returns an empty list instead of
 * throwing when the call fails.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.SeriesEpisode
import com.evnenix.tv.model.SeriesSeason
import com.evnenix.tv.network.PortalClient

internal fun loadSeasonEpisodesOrEmpty(client: PortalClient, item: MovieItem, season: SeriesSeason): List<SeriesEpisode> =
    runCatching { client.loadSeriesEpisodes(item, season.id) }.getOrElse { emptyList() }
