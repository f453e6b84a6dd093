/*
 * Counts down a portal-busy message on the preview placeholder once a second, until time runs out
 * or the request or channel changes.
 */
package com.evnenix.tv.main

import android.os.SystemClock
import com.evnenix.tv.R
import com.evnenix.tv.model.LiveChannel
import kotlinx.coroutines.delay

internal suspend fun waitForPreviewBusy(
    section: LiveSection,
    busyMs: Long,
    requestSeq: Int,
    channel: LiveChannel
) {
    val deadline = SystemClock.elapsedRealtime() + busyMs
    while (requestSeq == section.host.livePreviewRequestSeq &&
        section.host.selectedLiveChannel?.id == channel.id
    ) {
        // This is the number of whole seconds left, rounded down: 2500 ms gives 2, and 900 ms
        // gives 0, which ends the wait.
        val left = ((deadline - SystemClock.elapsedRealtime()) / 1000).toInt()
        if (left <= 0) {
            break
        }
        section.showLivePreviewPlaceholder(
            section.host.getString(R.string.live_preview_portal_busy, left),
            loading = true
        )
        delay(1_000)
    }
}
