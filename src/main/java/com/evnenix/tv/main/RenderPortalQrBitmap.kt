/*
 * Turns a portal URL into a QR bitmap, sizing it in dp that the section's host converts to pixels.
 */
package com.evnenix.tv.main

import android.graphics.Bitmap

import com.evnenix.tv.QrCodeBitmapGenerator

internal fun DeviceUpdateQrSection.renderPortalQrBitmap(qrUrl: String): Bitmap =
    QrCodeBitmapGenerator.generate(qrUrl, host.dpToPx(220))

/**
 * Private duplicate for the portal editor section, using 180 dp instead of 220.
 */
private fun ServerPortalEditorSection.renderPortalQrBitmap(qrUrl: String): Bitmap =
    QrCodeBitmapGenerator.generate(qrUrl, host.dpToPx(180))
