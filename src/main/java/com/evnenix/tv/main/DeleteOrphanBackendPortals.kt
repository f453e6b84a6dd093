/*
 * Issues one backend portal delete per remote id, passing the device id and vendor, and logs each
 * outcome.
 */
package com.evnenix.tv.main

import com.evnenix.tv.AppLogging
import com.evnenix.tv.network.PortalActivationSyncRequest

/* Deletes each orphaned portal on the backend and logs whether the call succeeded. */
internal suspend fun deleteOrphanBackendPortals(section: ActivationSection, remoteIds: List<String>, deviceId: String) {
        // Calls run one after another, and runCatching keeps a failing delete from stopping the
        // rest.
        remoteIds.forEach { remotePortalId ->
            val result = runCatching {
                section.host.activationService.deletePortal(
                    PortalActivationSyncRequest(
                        deviceId,
                        section.host.buildActivationDeviceVendor(),
                        remotePortalId,
                        "",
                        "",
                    ),
                )
            }
            // ok reports whether that single call completed without throwing.
            AppLogging.i(
                "EvneNix",
                "portal_orphan_backend_delete remotePortalId=$remotePortalId ok=${result.isSuccess}"
            )
        }
    }
