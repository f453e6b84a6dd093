/*
 * Runs one delayed retry of resolving and starting a live preview for a channel. After the wait,
 * it drops the attempt if a newer preview request, a different selected channel or a non-preview
 * destination has taken over. Otherwise it resolves the stream URL on the IO dispatcher and then
 * does one of four things: starts playback, hands off to rate-limit waiting, schedules another
 * attempt, or shows the failure placeholder.
 */
package com.evnenix.tv.main

import androidx.lifecycle.lifecycleScope
import com.evnenix.tv.AppLogging
import com.evnenix.tv.model.LiveChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun LiveSection.retryLivePreviewAttempt(attempt: Int, requestSeq: Int, channel: LiveChannel) {
    // Back off about 1.5s per attempt, spread by jitter.
    delay(RetryPacing.spread(1_500L * attempt.coerceAtLeast(1), 0.5f))
    // These bail-outs compare against the requestSeq captured when the request began, so a
    // superseded request stops without touching the UI.
    if (requestSeq != host.livePreviewRequestSeq) return
    if (host.selectedLiveChannel?.id != channel.id) return
    if (!isLivePreviewDestination()) return
    val client = host.currentClient
    if (client == null) {
        // Attempt 1 schedules attempt 2; attempt 2 or higher gives up with the placeholder.
        if (attempt < 2) {
            AppLogging.w("EvneNix", "live_preview_no_client channelId=${channel.id} attempt=$attempt; retrying")
            retryLivePreview(channel, attempt + 1)
        } else {
            showLivePreviewPlaceholder(livePreviewFailureMessage())
        }
        return
    }
    try {
        val streamUrl = withContext(Dispatchers.IO) {
            retryLivePreviewStreamUrl(attempt, channel, client)
        }
        // Checked again because the host may have moved on while the URL was resolving.
        if (requestSeq != host.livePreviewRequestSeq) return
        if (host.selectedLiveChannel?.id != channel.id) return
        startLivePreviewPlayback(channel, streamUrl, client.playbackHeaders(), attempt)
    } catch (e: Exception) {
        if (requestSeq != host.livePreviewRequestSeq) return
        if (host.selectedLiveChannel?.id != channel.id) return
        if (stopPreviewIfSubscriptionExpired(channel, "retry_resolve")) return
        val rateLimitWaitMs = rateLimitWaitMs(e)
        if (rateLimitWaitMs != null) {
            AppLogging.w("EvneNix", "live_preview_rate_limited channelId=${channel.id} waitMs=$rateLimitWaitMs")
            // Both coroutines run on the host's lifecycle scope and outlive this call. They get
            // this request's requestSeq and channel.
            host.lifecycleScope.launch { waitForPreviewBusy(this@retryLivePreviewAttempt, rateLimitWaitMs, requestSeq, channel) }
            host.lifecycleScope.launch { retryAfterDelay(this@retryLivePreviewAttempt, rateLimitWaitMs, requestSeq, channel, attempt) }
            return
        }
        if (attempt < 2) {
            AppLogging.w("EvneNix", "live_preview_resolve_retry channelId=${channel.id} attempt=${attempt + 1} error=${e.message}")
            retryLivePreview(channel, attempt + 1)
        } else {
            showLivePreviewPlaceholder(livePreviewFailureMessage())
        }
    }
}
