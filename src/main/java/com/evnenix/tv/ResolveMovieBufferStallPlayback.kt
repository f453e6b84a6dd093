/*
 * Handles a movie buffer stall by re-resolving the current series episode's playback.
 */
package com.evnenix.tv

internal suspend fun PlayerActivityBase.resolveMovieBufferStallPlayback(
    state: PlayerActivityBase.SeriesEpisodePlaybackState
): PlayerActivityBase.ResolvedSeriesEpisodePlayback {
    return resolveCurrentSeriesEpisodePlayback(state)
}
