/*
 * Polls the link status for the current code until the device is linked, the code expires, the
 * dialog closes or the coroutine is cancelled. Each round checks the stored expiry, waits an
 * interval that grows with time since startedAt, then queries the status on the IO dispatcher.
 */
package com.evnenix.tv

import android.os.SystemClock
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal suspend fun Settings2ActivityBase.accountLinkPoller(
    dialog: AlertDialog,
    code: Ref.ObjectRef<String>,
    startedAt: Long,
    codeExpiresAtMs: Ref.LongRef,
    status: TextView,
    deviceId: String,
    pollJob: Ref.ObjectRef<Job?>,
    timerJob: Ref.ObjectRef<Job?>,
) {
    while (currentCoroutineContext().isActive && dialog.isShowing && code.element.isNotBlank()) {
        // startedAt must come from elapsedRealtime too, or this difference is meaningless.
        val elapsed = SystemClock.elapsedRealtime() - startedAt
        // Expiry is checked before the wait, so a code that lapses mid-wait is caught one request
        // later.
        if (codeExpiresAtMs.element > 0L && System.currentTimeMillis() >= codeExpiresAtMs.element) {
            status.text = getString(R.string.account_link_expired)
            break
        }
        // Poll often at first, then back off the longer the dialog stays open.
        val interval = when {
            elapsed < 60_000L -> 3000L
            // For example, at 90 seconds elapsed the loop waits 10 s between requests.
            elapsed < 300_000L -> 10_000L
            else -> 30_000L
        }
        delay(interval)
        val response = withContext(Dispatchers.IO) {
            // A failed request gives null, which yields an empty status, so the loop just tries
            // again.
            runCatching { activationService.linkStatus(code.element, deviceId) }.getOrNull()
        }
        // Any status other than linked or expired keeps polling.
        when (response?.payload?.optString("status").orEmpty()) {
            "linked" -> {
                finishLinked(pollJob, timerJob, dialog, response?.payload?.optString("email").orEmpty())
                break
            }
            "expired" -> {
                status.text = getString(R.string.account_link_expired)
                break
            }
        }
    }
}
