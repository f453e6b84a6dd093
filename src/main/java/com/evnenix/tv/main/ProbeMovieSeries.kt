/*
 * Asks the client to probe an item for series seasons. Any failure yields null.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.SeriesSeasonLoadResult
import com.evnenix.tv.network.PortalClient

suspend fun probeMovieSeries(client: PortalClient, item: MovieItem): SeriesSeasonLoadResult? =
    runCatching { client.probeMovieSeries(item) }.getOrNull()
