/*
 * Sends a saved portal's activation to the backend, marking it default if asked to or if it is
 * already the stored default. Any failure is ignored.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.ServerPortal

private suspend fun ServerPortalEditorSection.syncSavedPortal(
    makeDefault: Boolean,
    saved: ServerPortal,
) {
    val isDefault = makeDefault || saved.id == host.portalStorage.loadDefaultPortalId()
    runCatching {
        host.syncConnectedPortalActivationToBackend(
            saved,
            saved.toConfig(),
            isDefault,
        )
    }
}
