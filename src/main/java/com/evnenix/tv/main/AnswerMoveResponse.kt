/*
 * Sends an allow or deny decision on a pairing move to the portal pairing service, returning any
 * failure as Result.
 */
package com.evnenix.tv.main

import com.evnenix.tv.network.PortalPairingResponse

internal suspend fun DeviceUpdateQrSection.answerMoveResponse(
    pairId: String,
    deviceId: String,
    allow: Boolean
): Result<PortalPairingResponse> =
    runCatching {
        host.portalPairingService.approveMove(
            pairId,
            deviceId,
            allow
        )
    }
