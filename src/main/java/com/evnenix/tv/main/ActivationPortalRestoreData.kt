/*
 * Pairs the active portal id with the portal list used for restoring.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.ServerPortal

data class ActivationPortalRestoreData(
    val activePortalId: String,
    val portals: List<ServerPortal>,
)
