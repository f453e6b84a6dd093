package com.evnenix.tv

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Ticks the "time left" countdown on the account-linking dialog every
 * second while the dialog is showing. Once the code has expired the label
 * switches to the expired message and the countdown stops.
 */
internal suspend fun Settings2ActivityBase.runAccountLinkTimer(
    dialog: AlertDialog,
    codeExpiresAtMs: Ref.LongRef,
    timerText: TextView,
) {
    // Ends on cancellation, on dismissal, or when the expiry is zero or less. The expiry is read
    // again on every pass, so a new value set elsewhere applies at once.
    while (coroutineContext.isActive && dialog.isShowing && codeExpiresAtMs.element > 0L) {
        val remainingMs = codeExpiresAtMs.element - System.currentTimeMillis()
        if (remainingMs <= 0L) {
            timerText.text = getString(R.string.account_link_expired)
            break
        }
        // Division truncates, e.g. 125,400 ms gives 125 s, shown as "2:05".
        val totalSeconds = (remainingMs / 1000L).toInt()
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        val timeLabel = String.format(Locale.US, "%d:%02d", minutes, seconds)
        timerText.text = getString(R.string.account_link_time_left, timeLabel)
        timerText.visibility = View.VISIBLE
        delay(1000L)
    }
}
