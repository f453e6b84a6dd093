/*
 * Sends the typed account-link claim through activationService, turning any thrown failure into a
 * null response.
 */
package com.evnenix.tv

import com.evnenix.tv.network.ActivationResponse

internal suspend fun Settings2ActivityBase.requestAccountLinkClaim(
    deviceId: String,
    typed: String,
    platform: String,
): ActivationResponse? = runCatching { activationService.linkClaim(deviceId, typed, platform) }.getOrNull()
