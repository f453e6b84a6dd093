package com.evnenix.tv

import com.evnenix.tv.network.PortalPairingResponse

// Any failure, including an uninitialised service, yields null.
internal suspend fun Settings2ActivityBase.accountMoveStart(
    sourceRowId: String,
    own: String,
): PortalPairingResponse? = runCatching {
    // runCatching also catches CancellationException, so cancellation also returns null.
    portalPairingService.accountMoveStart(
        buildActivationDeviceId(),
        sourceRowId,
        own,
    )
}.getOrNull()
