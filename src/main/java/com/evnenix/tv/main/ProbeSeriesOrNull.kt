/*
 * Runs the client's series probe for an item, and returns null instead of propagating any
 * exception.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.SeriesSeasonLoadResult
import com.evnenix.tv.network.PortalClient

internal fun probeSeriesOrNull(client: PortalClient, item: MovieItem): SeriesSeasonLoadResult? =
    runCatching { client.probeMovieSeries(item) }.getOrNull()
