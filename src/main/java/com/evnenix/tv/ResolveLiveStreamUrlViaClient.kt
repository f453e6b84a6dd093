/*
 * Returns the live stream URL that the given portal client resolves for a channel.
 */
package com.evnenix.tv

import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.network.PortalClient

internal suspend fun resolveLiveStreamUrlViaClient(
    client: PortalClient,
    channel: LiveChannel
): String {
    return client.resolveLiveStream(channel)
}
