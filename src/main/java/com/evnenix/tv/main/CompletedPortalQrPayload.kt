/*
 * Portal-only value: action, identity, name, URL and active flag.
 */
package com.evnenix.tv.main

data class CompletedPortalQrPayload(
    val actionType: String,
    val remotePortalId: String,
    val portalName: String,
    val portalUrl: String,
    val isActive: Boolean
)
