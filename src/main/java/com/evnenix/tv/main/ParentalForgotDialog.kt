package com.evnenix.tv.main

import android.app.Activity
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.evnenix.tv.AppDialogBuilder
import com.evnenix.tv.AppLook
import com.evnenix.tv.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "Forgot PIN?": asks the server for a PIN reset. The server asks the parent's other devices
 * and otherwise lets the reset through after a safety wait; the wait is started from here.
 * When the server reports the reset as done at once, the PIN is dropped on this device and
 * [onResetSetUp] offers a new one; a started wait ends in [onReset].
 */
internal class ParentalForgotDialog(
    private val activity: Activity,
    private val onReset: () -> Unit,
    private val onResetSetUp: () -> Unit,
) {
    fun show() {
        if (activity.isFinishing || activity.isDestroyed) return
        val hours = DEFAULT_WAIT_HOURS
        val dialog = AppDialogBuilder(activity, AppLook.dialogTheme(activity))
            .setTitle(R.string.parental_forgot_pin)
            .setMessage(activity.resources.getQuantityString(R.plurals.parental_forgot_wait_body, hours, hours))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(activity.resources.getQuantityString(R.plurals.parental_forgot_wait_start, hours, hours)) { _, _ ->
                requestReset()
            }
            .create()
        dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.requestFocus() }
        dialog.show()
    }

    private fun requestReset() {
        val owner = activity as? LifecycleOwner ?: return
        val context = activity.applicationContext
        owner.lifecycleScope.launch {
            val outcome = withContext(Dispatchers.IO) {
                val start = ParentalSync.resetStart(context)
                val id = start.body.optString("id")
                if (!start.ok || id.isBlank()) return@withContext null
                // A server that needs no wait (no other device, no PIN left) resets at once.
                if (start.body.optBoolean("reset_done")) return@withContext true
                val delayed = ParentalSync.resetDelayed(context, id)
                if (!delayed.ok) null else delayed.body.optBoolean("reset_done")
            }
            if (activity.isFinishing || activity.isDestroyed) return@launch
            when (outcome) {
                null -> Toast.makeText(activity, R.string.parental_network_error, Toast.LENGTH_SHORT).show()
                true -> {
                    ParentalPinStore.disable(context)
                    onResetSetUp()
                }
                false -> {
                    val hours = DEFAULT_WAIT_HOURS
                    Toast.makeText(
                        activity,
                        activity.resources.getQuantityString(R.plurals.parental_forgot_wait_body, hours, hours),
                        Toast.LENGTH_LONG,
                    ).show()
                    onReset()
                }
            }
        }
    }

    private companion object {
        /** The server's safety wait before a reset nobody approved goes through. */
        const val DEFAULT_WAIT_HOURS = 24
    }
}
