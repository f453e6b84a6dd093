/*
 * Fetches page 1 of a season's episodes from the portal client by the season's id; it does not
 * switch dispatcher itself.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.SeriesEpisodePage
import com.evnenix.tv.model.SeriesSeason
import com.evnenix.tv.network.PortalClient

internal suspend fun loadFirstSeriesEpisodesPage(
    client: PortalClient,
    movie: MovieItem,
    season: SeriesSeason
): SeriesEpisodePage {
    return client.loadSeriesEpisodesPage(movie, season.id, 1)
}
