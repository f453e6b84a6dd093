/*
 * Immutable value grouping model, serial, two device ids and a signature.
 */
package com.evnenix.tv.main

internal data class PortalIdentity(
    val model: String,
    val serial: String,
    val deviceId: String,
    val deviceId2: String,
    val signature: String
)
