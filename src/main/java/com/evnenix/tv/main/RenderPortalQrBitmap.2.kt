package com.evnenix.tv.main

import android.graphics.Bitmap

import com.evnenix.tv.QrCodeBitmapGenerator

/**
 * The QR bitmap side is 180 dp converted to pixels.
 */
private fun ServerPortalEditorSection.renderPortalQrBitmap(qrUrl: String): Bitmap =
    QrCodeBitmapGenerator.generate(qrUrl, host.dpToPx(180))
