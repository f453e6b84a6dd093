/*
 * Starts an account move for this device's activation id from the given source row, returning
 * exceptions as a failed Result instead of throwing them.
 */
package com.evnenix.tv.main

import com.evnenix.tv.network.PortalPairingResponse

internal fun startAccountMoveResponse(panel: PortalQrPanel, sourceRowId: String, own: String): Result<PortalPairingResponse> {
    return runCatching {
        panel.host.portalPairingService.accountMoveStart(
            panel.host.buildActivationDeviceId(),
            sourceRowId,
            own
        )
    }
}
