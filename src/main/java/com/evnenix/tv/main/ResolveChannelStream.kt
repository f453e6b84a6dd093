/*
 * Resolves a channel's live stream through the section's cache lookup, with cached results
 * allowed.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.network.PortalClient

internal suspend fun resolveChannelStream(
    section: LiveSection,
    client: PortalClient,
    channel: LiveChannel
): LiveStreamResolution = section.resolveLiveStreamWithCache(client, channel, allowCached = true)
