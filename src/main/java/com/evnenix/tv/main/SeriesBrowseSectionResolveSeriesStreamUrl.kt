/*
 * Resolves a playable stream URL for one chosen quality option by delegating to the portal client,
 * without switching dispatcher.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.SeriesQualityOption
import com.evnenix.tv.network.PortalClient

internal suspend fun resolveSeriesStreamUrl(
    client: PortalClient,
    movie: MovieItem,
    option: SeriesQualityOption
): String {
    return client.resolveSeriesStream(movie, option)
}
