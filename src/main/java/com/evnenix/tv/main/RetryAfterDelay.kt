/*
 * Retries a live preview after a delay, but only if no newer preview request was made and the same
 * channel is still selected.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.LiveChannel
import kotlinx.coroutines.delay

internal suspend fun retryAfterDelay(
    section: LiveSection,
    delayMs: Long,
    requestSeq: Int,
    channel: LiveChannel,
    attempt: Int
) {
    delay(delayMs)
    if (requestSeq == section.host.livePreviewRequestSeq &&
        section.host.selectedLiveChannel?.id == channel.id
    ) {
        section.retryLivePreview(channel, attempt)
    }
}
