package com.evnenix.tv

import com.evnenix.tv.network.PortalPairingResponse

/** Loads the account move candidates for [deviceId], or null when the request fails. */
internal fun Settings2ActivityBase.accountMoveCandidatesOrNull(deviceId: String): PortalPairingResponse? = try {
    portalPairingService.accountMoveCandidates(deviceId)
} catch (_: Throwable) {
    // Every Throwable, Errors included, is swallowed unlogged; null is the only failure signal.
    null
}
