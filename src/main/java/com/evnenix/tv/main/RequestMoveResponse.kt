/*
 * Wraps the pairing service's move request so any exception is returned as a failed Result instead
 * of thrown.
 */
package com.evnenix.tv.main

import com.evnenix.tv.network.PortalPairingResponse

internal fun requestMoveResponse(panel: PortalQrPanel, own: String, sourceCode: String): Result<PortalPairingResponse> {
    return runCatching {
        panel.host.portalPairingService.requestMove(own, sourceCode)
    }
}
