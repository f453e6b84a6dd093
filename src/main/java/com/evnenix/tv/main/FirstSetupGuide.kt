package com.evnenix.tv.main

import android.graphics.Bitmap
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R

/**
 * First setup: while no portal of the user's own is saved, the server page leads with the phone
 * setup — its subtitle tells what to do and the panel shows the code as soon as it exists.
 */
internal object FirstSetupGuide {

    private fun active(host: MainActivity): Boolean = !host.portalStorage.hasConfiguredPortal()

    /** Brings the server page's guidance in line with whether a portal exists yet. */
    fun sync(host: MainActivity) {
        if (!host.isBindingInitialized) return
        host.binding.serverPageSubtitleText.setText(
            if (active(host)) R.string.server_portal_qr_instruction else ServerPage.SERVER.subtitleResId
        )
    }

    /** A new pairing code was drawn: during first setup it goes straight onto the server page. */
    fun onQr(host: MainActivity, bitmap: Bitmap) {
        if (!active(host)) return
        host.portalQrPanel.showBitmap(bitmap)
        sync(host)
    }
}
