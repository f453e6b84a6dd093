/*
 * Resolves the channel's live stream, accepting a cached result, and returns only its URL.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.network.PortalClient

internal suspend fun LiveSection.startLivePreviewStreamUrlInner(client: PortalClient, channel: LiveChannel): String {
    val resolved = resolveLiveStreamWithCache(client, channel, allowCached = true)
    return resolved.url
}
