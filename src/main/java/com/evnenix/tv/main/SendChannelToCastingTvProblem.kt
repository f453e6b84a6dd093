/*
 * Resolves the channel's stream URL, allowing a cached result. It records the URL, headers and
 * title as the host's preview cast, then sends the same URL to the cast target and returns
 * CastHandoff.send's result.
 */
package com.evnenix.tv.main

import androidx.mediarouter.media.MediaRouter
import com.evnenix.tv.CastHandoff
import com.evnenix.tv.MainActivity
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.network.PortalClient

internal suspend fun LiveSection.sendChannelToCastingTvProblem(
    client: PortalClient,
    channel: LiveChannel,
    target: CastHandoff.Target,
    route: MediaRouter.RouteInfo?
): String? {
    val streamUrl = resolveLiveStreamWithCache(client, channel, allowCached = true).url
    // Stored before sending, so it is set whatever the handoff returns.
    host.livePreviewCast = MainActivity.PreviewCast(streamUrl, client.playbackHeaders(), channel.title)
    return CastHandoff.send(host, target, route, streamUrl, client.playbackHeaders(), channel.title, true)
}
