/*
 * Renders the QR code for a held pairing URL and moves the editor dialog into its waiting state.
 * It then shows the link without its scheme and starts the countdown timer.
 */
package com.evnenix.tv.main

import androidx.core.view.isVisible

import com.evnenix.tv.R

private suspend fun ServerPortalEditorSection.showHeldCode(
    views: ServerPortalEditorSection.EditorViews,
    url: String,
    seq: Int,
) {
    views.renderPortalQrCode(url)
    // Rendering suspends, so a newer pairing may have begun in the meantime, and a changed seq
    // drops this stale result.
    if (seq != views.pairingSeq) return
    val currentDialog = views.dialog ?: return
    if (!currentDialog.isShowing) return

    views.setQrLoading(false)
    views.setQrStatus(host.getString(R.string.server_portal_qr_waiting))
    views.binding.serverPortalDialogQrLinkText.text = url.removePrefix("https://").removePrefix("http://")
    views.binding.serverPortalDialogQrLinkText.isVisible = true
    views.startHeldTimer()
}
