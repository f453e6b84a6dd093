/*
 * Cancels a pairing by id and ignores any exception the cancel throws.
 */
package com.evnenix.tv.main

private suspend fun ServerPortalEditorSection.stopPortalQrPairing(previousPairId: String) {
    runCatching { host.portalPairingService.cancelPairing(previousPairId) }
}
