/*
 * Re-resolves the current live channel's stream after no picture appears, then restarts it on a
 * fresh surface at stage 1 or through the VLC fallback otherwise.
 */
package com.evnenix.tv

import com.evnenix.tv.model.LiveChannel

internal suspend fun PlayerActivityBase.maybeRecoverFromLiveNoPicture(
    requestSeq: Int,
    stage: Int,
    channelId: String,
    channelTitle: String
) {
    // Skipped when the channel command is blank; a failed resolve becomes null.
    val refreshedPlayback = runCatching {
        currentLiveChannelCmd.takeIf { it.isNotBlank() }?.let {
            resolveLiveChannelPlayback(
                LiveChannel(
                    id = channelId,
                    title = channelTitle,
                    cmd = currentLiveChannelCmd
                )
            )
        }
    }.getOrNull()
    // A changed sequence means another live switch started meanwhile, so this stale request must
    // leave playback alone.
    if (requestSeq != liveSwitchRequestSeq || !isLivePlaybackMode()) {
        return
    }

    // With no refreshed result, the previous URL and headers are reused.
    if (refreshedPlayback != null) {
        currentStreamUrl = refreshedPlayback.url
        currentPlaybackHeaders = refreshedPlayback.headers
    }

    // Stage 1 retries on a fresh surface; later stages fall back to VLC.
    if (stage == 1) {
        startLiveOnFreshSurface(requestSeq, "live-no-picture-retry")
    } else {
        startLiveVlcFallback(currentStreamUrl, currentPlaybackHeaders)
    }
}
