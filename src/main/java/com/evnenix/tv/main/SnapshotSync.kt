/*
 * Pushes an updated portal list for an existing pairing to the portal pairing service, so any
 * failure never interrupts the caller.
 */
package com.evnenix.tv.main

import com.evnenix.tv.AppLogging
import com.evnenix.tv.network.PortalPairingCreateRequest

/** Best-effort snapshot sync; failures are only logged. */
internal suspend fun DeviceUpdateQrSection.snapshotSync(pairId: String, request: PortalPairingCreateRequest) {
    runCatching {
        // Any exception thrown here is caught and reduced to a warning that names the pairId and
        // the error message.
        host.portalPairingService.updatePairingPortals(pairId, request)
    }.onFailure { e ->
        AppLogging.w("EvneNix", "device_update_qr_snapshot_failed pairId=$pairId error=${e.message}")
    }
}
