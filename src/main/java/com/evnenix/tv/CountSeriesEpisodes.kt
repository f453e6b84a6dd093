/*
 * Counts the cached episodes of the series described by a playback state, using the shared portal
 * client for the stored resume portal and MAC address.
 */
package com.evnenix.tv

import com.evnenix.tv.network.PortalClient

internal suspend fun PlayerActivityBase.countSeriesEpisodes(
    state: PlayerActivityBase.SeriesEpisodePlaybackState
): Int {
    // Any failure while building the client or loading episodes yields 0.
    return runCatching {
        val client = PortalClient.shared(this, storedPortalConfig(movieResumePortalUrl, currentVodMacAddress))
        loadCachedSeriesEpisodes(
            client = client,
            seriesMovie = buildSeriesBaseMovie(state),
            state = state
        ).size
    }.getOrDefault(0)
}
