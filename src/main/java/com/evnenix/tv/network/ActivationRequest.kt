/*
 * Groups device, network and licence fields for an activation request; only deviceId and platform
 * lack defaults, others fall back to blanks or false.
 */
package com.evnenix.tv.network

data class ActivationRequest(
    val deviceId: String,
    val platform: String,
    val virtualMac: String = "",
    val deviceVendor: String = "",
    val deviceModel: String = "",
    val firmware: String = "",
    val serial: String = "",
    val ipAddress: String = "",
    val connectionStatus: String = "",
    val licenseCode: String = "",
    val confirmTransfer: Boolean = false,
    val appVersion: String = "0.4.357-debug",
    val appBuild: Int = 399,
)
