/*
 * Asks the pairing service for account move candidates for a device, and returns null if the call
 * throws.
 */
package com.evnenix.tv.main

import com.evnenix.tv.network.PortalPairingResponse

internal fun accountMoveCandidatesOrNull(panel: PortalQrPanel, deviceId: String): PortalPairingResponse? {
    return runCatching {
        panel.host.portalPairingService.accountMoveCandidates(deviceId)
    }.getOrNull()
}
