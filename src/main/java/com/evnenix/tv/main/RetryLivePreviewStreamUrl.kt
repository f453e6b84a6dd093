/*
 * Resolves a retry attempt's stream URL through previewStreamUrl. If that takes over 15 seconds,
 * withTimeout throws, and the caller's catch handles it as a failure.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.network.PortalClient
import kotlinx.coroutines.withTimeout

internal suspend fun LiveSection.retryLivePreviewStreamUrl(
    attempt: Int,
    channel: LiveChannel,
    client: PortalClient
): String = withTimeout(15_000L) {
    previewStreamUrl(this@retryLivePreviewStreamUrl, channel, client, attempt)
}
