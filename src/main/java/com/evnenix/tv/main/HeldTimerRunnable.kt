/*
 * Keeps the held setup code's countdown label current while the portal editor dialog is open. Each
 * run reads the host's expiry time, hides the label once the expiry is unset or past, and
 * otherwise shows the remaining time. It then posts itself again on the host's UI handler.
 * timeLeft turns milliseconds into the minute or hour text that the label shows.
 */
package com.evnenix.tv.main

import androidx.core.view.isVisible

import com.evnenix.tv.R

internal class HeldTimerRunnable(
    private val views: ServerPortalEditorSection.EditorViews,
    private val section: ServerPortalEditorSection,
) : Runnable {
    override fun run() {
        val dialog = views.dialog ?: return
        if (!dialog.isShowing) return

        val host = section.host
        val msRemaining = host.heldPairExpiresAtMs - System.currentTimeMillis()
        val timerText = views.binding.serverPortalDialogQrTimerText

        // An expiry of zero or less means no code is being held.
        if (host.heldPairExpiresAtMs <= 0 || msRemaining <= 0) {
            timerText.isVisible = false
            return
        }

        timerText.text = host.getString(R.string.service_setup_code_time_left, timeLeft(msRemaining))
        timerText.isVisible = true

        // This repost keeps the loop going until the dialog closes or the time runs out.
        host.uiHandler.postDelayed(this, 30_000L)
    }

    companion object {
        /** The time left, as the setup code's timers show it (the editor's and the Server page's). */
        fun timeLeft(msRemaining: Long): String {
            // Remaining time rounded up to whole minutes.
            val totalMin = (msRemaining + 59_999L) / 60_000L
            // For example, 125 minutes becomes "2 h 5 min".
            val timeStr =
                if (totalMin >= 60) {
                    "${totalMin / 60} h ${totalMin % 60} min"
                } else {
                    "$totalMin min"
                }
            return timeStr
        }
    }
}
