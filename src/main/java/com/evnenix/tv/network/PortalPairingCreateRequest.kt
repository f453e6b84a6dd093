/*
 * Bundles the inputs for creating a portal pairing session.
 */
package com.evnenix.tv.network

/**
 * Only actionType and deviceId need values; the other fields default to portal_setup, empty or
 * zero.
 */
data class PortalPairingCreateRequest(
    val sessionType: String = "portal_setup",
    val actionType: String,
    val deviceId: String,
    val portalId: String = "",
    val currentPortalName: String = "",
    val currentPortalUrl: String = "",
    val currentVirtualMac: String = "",
    val expiresInSeconds: Int = 0,
    val tvPortals: List<PairingPortalSlot> = emptyList(),
    val stbProfile: Map<String, String> = emptyMap(),
)
