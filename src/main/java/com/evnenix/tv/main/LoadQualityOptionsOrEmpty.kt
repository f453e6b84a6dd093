/*
 * Asks the client for an episode's quality options within a season, and turns any thrown exception
 * into an empty list, so a failure looks like having no options.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.SeriesEpisode
import com.evnenix.tv.model.SeriesQualityOption
import com.evnenix.tv.model.SeriesSeason
import com.evnenix.tv.network.PortalClient

internal fun loadQualityOptionsOrEmpty(
    client: PortalClient,
    item: MovieItem,
    season: SeriesSeason,
    episode: SeriesEpisode,
): List<SeriesQualityOption> = runCatching { client.loadSeriesQualityOptions(item, season.id, episode) }.getOrElse { emptyList() }
