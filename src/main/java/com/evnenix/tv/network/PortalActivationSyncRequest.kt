/*
 * Holds the data sent to sync one device's portal activation; the first five fields are required,
 * and makeActive defaults to true.
 */
package com.evnenix.tv.network

data class PortalActivationSyncRequest(
    val deviceId: String,
    val platform: String,
    val portalId: String,
    val portalName: String,
    val portalUrl: String,
    val macAddress: String = "",
    val portalKind: String = "",
    val username: String = "",
    val password: String = "",
    val epgUrl: String = "",
    val epgOffsetMinutes: Int = 0,
    val streamFormat: String = "",
    val makeActive: Boolean = true
)
