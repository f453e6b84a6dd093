/*
 * Makes the first attempt at starting a live preview. It resolves the stream URL on the IO
 * dispatcher, then starts playback only if the request is still current, the preview destination
 * is showing and the same channel is selected.
 */
package com.evnenix.tv.main

import com.evnenix.tv.AppLogging
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.network.PortalClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LiveSection.startLivePreviewResolve(requestSeq: Int, channel: LiveChannel, client: PortalClient) {
    try {
        val streamUrl = withContext(Dispatchers.IO) {
            startLivePreviewStreamUrl(client, channel)
        }
        if (requestSeq != host.livePreviewRequestSeq) return
        if (!isLivePreviewDestination()) return
        if (host.selectedLiveChannel?.id != channel.id) return
        startLivePreviewPlayback(channel, streamUrl, client.playbackHeaders())
    } catch (e: Exception) {
        if (requestSeq != host.livePreviewRequestSeq) return
        if (host.selectedLiveChannel?.id != channel.id) return
        if (stopPreviewIfSubscriptionExpired(channel, "resolve")) return
        AppLogging.w("EvneNix", "live_preview_resolve_failed channelId=${channel.id} error=${e.message}; retrying")
        // Any other failure, including the 15-second timeout, hands off to retryLivePreview as
        // attempt 1. An expired subscription is the exception, since it stops the preview instead.
        retryLivePreview(channel, 1)
    }
}
