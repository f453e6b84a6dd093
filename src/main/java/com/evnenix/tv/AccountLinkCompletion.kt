/*
 * Finishes an account-link claim: runs the request on the IO dispatcher, re-enables submit once it
 * returns, then hands off to finishLinked or shows an error note.
 */
package com.evnenix.tv

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal suspend fun Settings2ActivityBase.completeAccountLink(
    submit: Button,
    note: TextView,
    deviceId: String,
    typed: String,
    platform: String,
    pollJob: Ref.ObjectRef<Job?>,
    timerJob: Ref.ObjectRef<Job?>,
    dialog: AlertDialog,
) {
    val response = withContext(Dispatchers.IO) { requestAccountLinkClaim(deviceId, typed, platform) }
    submit.isEnabled = true
    if (response?.ok == true) {
        // A missing payload or email yields an empty string.
        finishLinked(pollJob, timerJob, dialog, response.payload?.optString("email").orEmpty())
    } else {
        note.visibility = View.VISIBLE
        // A non-blank server errorMessage wins; otherwise, including a null response, the
        // account_link_failed string is shown.
        note.text = response?.errorMessage?.takeIf { it.isNotBlank() } ?: getString(R.string.account_link_failed)
    }
}
