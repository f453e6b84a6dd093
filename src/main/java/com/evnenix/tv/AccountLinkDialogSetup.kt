/*
 * Starts account linking for this device and fills the open dialog with the result. It requests a
 * link code on the IO dispatcher, then either finishes at once if the device is already linked, or
 * stores the code, link URL and expiry in the shared holders. It then starts the countdown, shows
 * the code, link text and QR image, and hands the same holders to the polling loop, which reads
 * the code and expiry from them.
 */
package com.evnenix.tv

import android.net.Uri
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import java.util.Locale

internal suspend fun Settings2ActivityBase.accountLinkDialogSetup(
    status: TextView,
    code: Ref.ObjectRef<String>,
    linkUrl: Ref.ObjectRef<String>,
    codeExpiresAtMs: Ref.LongRef,
    codeLabel: TextView,
    codeText: TextView,
    linkText: TextView,
    actions: LinearLayout,
    deviceId: String,
    platformLabelMobile: String,
    pollJob: Ref.ObjectRef<Job?>,
    timerJob: Ref.ObjectRef<Job?>,
    dialog: AlertDialog,
    timerText: TextView,
    qrImage: ImageView,
    qrContainer: FrameLayout,
) {
    val result = withContext(Dispatchers.IO) {
        requestAccountLinkStart(deviceId, platformLabelMobile)
    }
    val payload = result?.payload
    // A missing result, a missing payload or a non-ok result all end setup here, showing the
    // server's message if it has one and the generic failure text otherwise.
    if (result == null || payload == null || !result.ok) {
        status.text = result?.errorMessage?.takeIf { it.isNotBlank() }
            ?: getString(R.string.account_link_failed)
        return
    }
    if (payload.optBoolean("linked")) {
        finishLinked(pollJob, timerJob, dialog, payload.optString("email"))
        return
    }

    code.element = payload.optString("code")
    linkUrl.element = payload.optString("url")
    val expiresIn = payload.optLong("expires_in", 0L)
    // The code is given as seconds to live, so 600 becomes now plus 600000 ms; a missing or
    // non-positive value stores 0, which the poller reads as no expiry.
    codeExpiresAtMs.element = if (expiresIn > 0) System.currentTimeMillis() + expiresIn * 1000L else 0L
    Settings2ActivityBase.showAccountLinkDialogStartTimer(
        timerJob, this,
        dialog, codeExpiresAtMs, timerText,
    )

    // A blank code_display falls back to the raw code in upper case, so "ab12" is shown as "AB12".
    val codePayload = payload.optString("code_display").ifBlank { code.element.uppercase(Locale.US) }
    // A URL that fails to parse or has no host falls back to the fixed host.
    val host = runCatching { Uri.parse(linkUrl.element).host }.getOrNull()
        ?: "accounts.example"
    status.text = getString(R.string.account_link_scan, "$host/link")
    codeLabel.isVisible = true
    codeText.isVisible = true
    codeText.text = codePayload
    linkText.isVisible = true
    linkText.text = linkUrl.element.removePrefix("https://").removePrefix("http://")
    actions.isVisible = true
    // If the QR bitmap cannot be built, no image is set and the container's visibility is left
    // unchanged.
    val qr = runCatching { QrCodeBitmapGenerator.generate(linkUrl.element, showAccountLinkDialogDp(196)) }
        .getOrNull()
    if (qr != null) {
        qrImage.setImageBitmap(qr)
        qrContainer.isVisible = true
    }

    Settings2ActivityBase.showAccountLinkDialogStartPolling(
        pollJob, this,
        dialog, code, codeExpiresAtMs,
        status, deviceId, timerJob,
    )
}
