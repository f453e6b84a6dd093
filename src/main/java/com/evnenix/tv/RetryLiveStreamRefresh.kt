/*
 * Re-resolves a live stream URL through the portal client from a channel built from the given id,
 * title and command.
 */
package com.evnenix.tv

import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.network.PortalClient

internal suspend fun retryLiveStreamRefresh(
    client: PortalClient,
    channelId: String,
    channelTitle: String,
    channelCmd: String
): String {
    return client.resolveLiveStream(
        LiveChannel(
            id = channelId,
            title = channelTitle,
            cmd = channelCmd
        )
    )
}
