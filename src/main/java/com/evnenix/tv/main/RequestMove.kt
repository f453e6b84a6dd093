/*
 * Sends a move request from a source code to this device's code off the main thread, then updates
 * the panel. On success it starts held-code polling. On failure it shows an inline error built
 * from the best available message.
 */
package com.evnenix.tv.main

import com.evnenix.tv.AppLogging
import com.evnenix.tv.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun requestMove(panel: PortalQrPanel, sourceCode: String, own: String) {
    val response = withContext(Dispatchers.IO) {
        requestMoveResponse(panel, own, sourceCode)
    }
    val payload = response.getOrNull()
    // A thrown exception leaves payload null, so it takes the failure path along with ok == false.
    if (payload?.ok == true) {
        AppLogging.i("EvneNix", "portal_qr_move_requested source=$sourceCode target=$own")
        panel.host.deviceUpdateQrSection.ensureHeldCodePolling()
        return
    }
    val message = buildString {
        append(
            payload?.payload?.optString("message").orEmpty().ifBlank {
                payload?.errorMessage?.takeIf { it.isNotBlank() }
                    ?: payload?.rawBody?.take(120)
                    ?: response.exceptionOrNull()?.message.orEmpty()
            }
        )
    }
    AppLogging.w("EvneNix", "portal_qr_move_request_failed source=$sourceCode error=$message")
    panel.host.setInlineDeviceUpdateQrStatus(
        panel.host.getString(R.string.portal_qr_move_failed, message.ifBlank { "network" }),
        true
    )
}
