/*
 * Waits out a rate-limit cooldown as a one-second countdown, refreshing the status each tick and,
 * for startup connects, a loading panel whose action retries at once through retryFromHomeStage.
 * When the count ends it reconnects without saving the config, with the failure dialog only for
 * non-startup connects.
 */
package com.evnenix.tv.main

import com.evnenix.tv.R
import com.evnenix.tv.model.PortalConfig
import kotlinx.coroutines.delay

// Counts down the rate-limit cooldown once per second, then reconnects.
private suspend fun PortalConnectionSection.scheduleRateLimitRetry(
    cooldownMs: Long,
    startupFlow: Boolean,
    config: PortalConfig,
    navigateOnSuccess: Boolean,
    prefetchMovies: Boolean
) {
    // One extra second is added: cooldownMs 3_000 shows 4, 3, 2, 1 over four ticks.
    var remainingMs = cooldownMs + 1_000
    while (remainingMs > 0) {
        val seconds = ((remainingMs + 999) / 1_000L).coerceAtLeast(1)
        val message = host.getString(R.string.portal_rate_limit_retrying, seconds)
        host.updateStatus(message, true)
        if (startupFlow) {
            updateHomeStage(
                title = host.getString(R.string.home_stage_title),
                detail = message,
                loading = true,
                onAction = { retryFromHomeStage(config, navigateOnSuccess, prefetchMovies) },
                progress = 0
            )
        }
        delay(1_000)
        remainingMs -= 1_000
    }
    connectPortal(
        config,
        false,
        navigateOnSuccess,
        prefetchMovies,
        startupFlow,
        !startupFlow
    )
}
