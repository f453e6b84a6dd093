package com.evnenix.tv.main

import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.evnenix.tv.R
import com.evnenix.tv.network.ActivationService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "Verify device" action: asks the backend to verify this device.
 *
 * @param deviceId this device's backend id. No-op (does nothing) when blank.
 * @param button optional; disabled and relabeled while the request is in flight.
 * @param onVerified invoked only after the server confirms success.
 */
object DeviceVerify {
    fun run(
        activity: AppCompatActivity,
        service: ActivationService,
        deviceId: String,
        button: Button?,
        onVerified: () -> Unit
    ) {
        if (deviceId.isBlank()) return
        // Saved so the label is restored after the request, whether it succeeds or fails.
        val prevText = button?.text
        button?.isEnabled = false
        button?.text = activity.getString(R.string.device_verify_progress)
        // Tied to the activity's lifecycle: if it is destroyed mid-request, onVerified never runs.
        activity.lifecycleScope.launch {
            val verified = withContext(Dispatchers.IO) {
                // Any error becomes null and is reported as failure.
                runCatching { service.verifyDevice(deviceId) }.getOrNull()
            }
            button?.isEnabled = true
            button?.text = prevText
            // Only an explicit true success flag counts; a missing payload or field means failure.
            val ok = verified?.payload?.optBoolean("success") == true
            Toast.makeText(
                activity,
                if (ok) R.string.device_verify_done else R.string.device_verify_failed,
                Toast.LENGTH_LONG
            ).show()
            if (ok) onVerified()
        }
    }
}
