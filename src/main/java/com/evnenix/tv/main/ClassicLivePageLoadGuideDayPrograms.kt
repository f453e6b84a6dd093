package com.evnenix.tv.main

import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.model.LiveEpgProgram
import com.evnenix.tv.network.PortalClient

/**
 * One channel's guide rows for one specific day.
 * A failed fetch returns an empty list and not an error.
 */
internal suspend fun loadGuideDayPrograms(
    client: PortalClient,
    channel: LiveChannel,
    date: String?
): List<LiveEpgProgram> {
    // A null date throws inside runCatching too, giving the empty list and no exception.
    return runCatching { client.loadLiveEpgPrograms(channel.id, date!!, 120) }
        .getOrDefault(emptyList())
}
