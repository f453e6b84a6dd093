/*
 * Fetches episodes for one season id of the item; a failing call, whatever the exception type,
 * gives an empty list rather than an error.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.SeriesEpisode
import com.evnenix.tv.model.SeriesSeason
import com.evnenix.tv.network.PortalClient

internal fun loadSingleSeasonEpisodesOrEmpty(client: PortalClient, item: MovieItem, season: SeriesSeason): List<SeriesEpisode> =
    runCatching { client.loadSeriesEpisodes(item, season.id) }.getOrElse { emptyList() }
