/*
 * Limits the first preview's URL resolution to 15 seconds. A timeout reaches
 * startLivePreviewResolve's catch as an exception.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.network.PortalClient
import kotlinx.coroutines.withTimeout

internal suspend fun LiveSection.startLivePreviewStreamUrl(client: PortalClient, channel: LiveChannel): String {
    return withTimeout(15_000L) {
        startLivePreviewStreamUrlInner(client, channel)
    }
}
