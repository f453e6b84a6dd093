package com.evnenix.tv.main

/**
 * Start the inline pairing flow: polls the given pairing when [readyId] is set,
 * otherwise runs a new device update QR pairing.
 */
internal suspend fun DeviceUpdateQrSection.startInlinePairing(readyId: String?, pairingSeq: Int) {
    // A non-null readyId polls that existing pairing; no new pairing is created.
    if (readyId != null) {
        pollUntilResolved(readyId, pairingSeq)
    } else {
        runDeviceUpdateQrPairing(pairingSeq)
    }
}
