/*
 * Immutable value carrying one device update: a portal action, the portal's identity and state, a
 * virtual MAC, then optional slot, credential, EPG and set-top fields.
 */
package com.evnenix.tv.main

/**
 * Optional strings default to empty, slot to 0, makeDefault to false and epgOffsetMinutes to null.
 */
data class CompletedDeviceUpdateQrPayload(
    val actionType: String,
    val remotePortalId: String,
    val portalName: String,
    val portalUrl: String,
    val isActive: Boolean,
    val virtualMac: String,
    val hasPortalData: Boolean,
    val slot: Int = 0,
    val makeDefault: Boolean = false,
    val kind: String = "",
    val username: String = "",
    val password: String = "",
    val epgUrl: String = "",
    val epgOffsetMinutes: Int? = null,
    val streamFormat: String = "",
    val stbModel: String = "",
    val stbSerial: String = "",
    val stbDeviceId: String = "",
    val stbDeviceId2: String = "",
    val stbSignature: String = ""
)
