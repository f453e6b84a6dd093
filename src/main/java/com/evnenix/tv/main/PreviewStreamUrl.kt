/*
 * Resolves the URL for a live preview attempt and bypasses the stream cache from attempt 2 on.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.network.PortalClient

internal suspend fun previewStreamUrl(
    section: LiveSection,
    channel: LiveChannel,
    client: PortalClient,
    attempt: Int
): String {
    // From attempt 2, the session is refreshed unless the channel is listed as dead, and its
    // cached stream is dropped.
    if (attempt >= 2) {
        if (channel.id !in section.deadLinkChannelIds) {
            runCatching {
                client.refreshAuthorizedSession()
            }
        }
        section.clearCachedLiveStream(channel.id, reason = "session_refresh")
    }
    val useCache = attempt < 2
    val resolved = section.resolveLiveStreamWithCache(
        client = client,
        channel = channel,
        allowCached = useCache
    )
    return resolved.url
}
