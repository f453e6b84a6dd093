package com.evnenix.tv

import com.evnenix.tv.model.PortalConfig
import com.evnenix.tv.network.PortalClient

/**
 * Create or reuse a client and authorize its session. When the refresh is rate-limited, return null instead of creating another client.
 * Otherwise a failed refresh is retried once with a freshly created client, which is remembered on success.
 */
internal suspend fun refreshedPortalClient(activity: MainActivity, config: PortalConfig): PortalClient? {
    val shared = runCatching {
        val client = activity.currentClient ?: PortalClient.shared(activity, config)
        client.refreshAuthorizedSession()
        client
    }
    shared.exceptionOrNull()?.let { error ->
        val message = error.message.orEmpty()
        // Rate limiting is detected only from the error text: a 429 status or the words "rate
        // limit" in any case.
        val rateLimited = message.contains("429") || message.contains("rate limit", ignoreCase = true)
        if (rateLimited) return null
    }
    shared.getOrNull()?.let { return it }
    // Any other failure, including one creating the shared client, gets one retry with a new
    // client; failing again yields null.
    return runCatching {
        val fresh = PortalClient.create(activity, config)
        fresh.refreshAuthorizedSession()
        PortalClient.remember(config, fresh)
        fresh
    }.getOrNull()
}
