/*
 * Retries a stalled live stream by re-resolving it through the portal client when portal, MAC and
 * command are known, otherwise reusing the current URL and headers, and then restarting the
 * player. Failures are logged and shown as a transient overlay, and the stall-recovery flag is
 * cleared on every exit.
 */
package com.evnenix.tv

import com.evnenix.tv.model.LiveChannel

internal suspend fun PlayerActivityBase.maybeRecoverFromLiveStall(
    channelId: String,
    channelTitle: String,
    requestSeq: Int
) {
    try {
        try {
            val channel = LiveChannel(id = channelId, title = channelTitle, cmd = currentLiveChannelCmd)
            val refreshedPlayback = if (
                currentLivePortalUrl.isNotBlank() &&
                currentLiveMacAddress.isNotBlank() &&
                currentLiveChannelCmd.isNotBlank()
            ) {
                resolveLiveChannelPlaybackViaClient(channel)
            } else {
                PlayerActivityBase.ResolvedLivePlayback(
                    url = currentStreamUrl,
                    headers = currentPlaybackHeaders,
                    phase = "live-stall-retry-same"
                )
            }

            // Stop if another live switch began or live mode ended while resolving; the finally
            // block still clears the flag.
            if (requestSeq != liveSwitchRequestSeq || !isLivePlaybackMode()) return
            currentStreamUrl = refreshedPlayback.url
            currentPlaybackHeaders = refreshedPlayback.headers
            // The old player is released before the new one starts with the refreshed stream.
            releasePlayer()
            startPlayback(
                url = currentStreamUrl,
                headers = currentPlaybackHeaders,
                phase = "live-stall-retry",
                isLiveStream = true
            )
            sendPendingCastIfAny()
        } catch (error: Exception) {
            AppLogging.e(
                "EvneNix",
                "player_live_stall_retry_failed channelId=$channelId title=$channelTitle",
                error
            )
            // The error overlay appears only while this request is still the latest switch.
            if (requestSeq == liveSwitchRequestSeq) {
                showTransientLiveOverlay(channelTitle, getString(R.string.playback_error))
            }
        }
    } finally {
        setLiveStallRecoveryInProgress(false)
    }
}
