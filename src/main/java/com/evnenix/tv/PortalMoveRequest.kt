/*
 * Calls portalPairingService.requestMove with both codes, returning null whenever the call throws.
 */
package com.evnenix.tv

import com.evnenix.tv.network.PortalPairingResponse

internal suspend fun Settings2ActivityBase.requestPortalMove(own: String, sourceCode: String): PortalPairingResponse? =
    runCatching { portalPairingService.requestMove(own, sourceCode) }.getOrNull()
