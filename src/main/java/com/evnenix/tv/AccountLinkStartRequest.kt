/*
 * Starts account linking for the device, returning null instead of propagating any thrown failure.
 */
package com.evnenix.tv

import com.evnenix.tv.network.ActivationResponse

internal suspend fun Settings2ActivityBase.requestAccountLinkStart(
    deviceId: String,
    platform: String,
): ActivationResponse? = runCatching { activationService.linkStart(deviceId, platform) }.getOrNull()
