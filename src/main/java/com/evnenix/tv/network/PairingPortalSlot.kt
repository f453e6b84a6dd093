/*
 * Holds one numbered portal slot as an immutable value: the first five fields are required, and
 * the rest default to empty text, zero or false.
 */
package com.evnenix.tv.network

data class PairingPortalSlot(
    val slot: Int,
    val name: String,
    val url: String,
    val remotePortalId: String,
    val isActive: Boolean,
    val isDefault: Boolean = false,
    val mac: String = "",
    val kind: String = "",
    val username: String = "",
    val password: String = "",
    val epgUrl: String = "",
    val epgOffsetMinutes: Int = 0,
    val streamFormat: String = "",
    val stbModel: String = "",
    val stbSerial: String = "",
    val stbDeviceId: String = "",
    val stbDeviceId2: String = "",
    val stbSignature: String = ""
)
