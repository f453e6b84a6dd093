/*
 * Data class holding a device's current and replacement virtual MAC, plus its platform, for an
 * update request.
 */
package com.evnenix.tv.network

data class VirtualMacUpdateRequest(
    val deviceId: String,
    val platform: String,
    val currentVirtualMac: String,
    val newVirtualMac: String
)
