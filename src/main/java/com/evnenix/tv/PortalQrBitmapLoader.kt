/*
 * Builds a QR code bitmap for the given URL, passing the base's dp(220) to QrCodeBitmapGenerator
 * as the size.
 */
package com.evnenix.tv

import android.graphics.Bitmap

/** Erzeugt das QR-Bitmap für die Portal-Adresse. */
internal class PortalQrBitmapLoader(private val qrUrl: String, private val base: Settings2ActivityBase) {
    suspend operator fun invoke(): Bitmap = with(base) {
        QrCodeBitmapGenerator.generate(qrUrl, dp(220))
    }
}
