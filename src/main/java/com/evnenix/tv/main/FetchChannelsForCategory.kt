/*
 * Fetches a category's live channels from the portal, with an empty list on failure.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.network.PortalClient

internal suspend fun fetchChannelsForCategory(
    client: PortalClient,
    category: LiveCategory
): List<LiveChannel> {
    // runCatching catches every Throwable, cancellation included.
    return runCatching {
        client.loadAllLiveChannelsForCategory(category.id)
    }.getOrDefault(emptyList())
}
