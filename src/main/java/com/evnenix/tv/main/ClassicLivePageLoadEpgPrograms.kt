package com.evnenix.tv.main

import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.model.LiveEpgProgram
import com.evnenix.tv.network.PortalClient

/**
 * Load one channel's guide rows.
 * It returns an empty list when the guide is unavailable.
 */
internal suspend fun loadEpgPrograms(
    client: PortalClient,
    channel: LiveChannel,
    today: String?
): List<LiveEpgProgram> {
    // A null today throws inside runCatching, so it also yields the empty list instead of
    // crashing.
    return runCatching { client.loadLiveEpgPrograms(channel.id, today!!, 12) }
        .getOrDefault(emptyList())
}
