package com.evnenix.tv.main

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import com.evnenix.tv.AppLogging
import com.evnenix.tv.R

/**
 * Parental PIN biometric unlock. Runs the platform biometric prompt; failures fall back to the
 * PIN keypad via `onFallback`, and the icon and label name the device's biometric kind where it
 * can be told apart.
 */
internal object ParentalBiometric {

    private const val TAG = "EvneNixParental"

    /** Consecutive `onAuthenticationFailed` misses before the keypad takes over. */
    const val MAX_MISSES = 3

    /** Which kind of biometric the device can be identified as having. [FACE] and [FINGERPRINT]
     *  only when that is the only option; anything else is [ANY]. */
    enum class Kind { FINGERPRINT, FACE, ANY }

    /** Biometric unlock is not offered; always false. */
    fun available(context: Context): Boolean = false

    /** Biometric sensors are not reported; always false. */
    fun hasSensor(context: Context): Boolean = false

    /** [Kind] for this device, based on [PackageManager] feature flags only. */
    fun kind(context: Context): Kind {
        val pm = context.packageManager
        val fingerprint = pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
        // Face and iris flags are only checked from API 29; earlier devices can only be
        // FINGERPRINT or ANY.
        val face = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            (pm.hasSystemFeature(PackageManager.FEATURE_FACE) ||
                pm.hasSystemFeature(PackageManager.FEATURE_IRIS))
        return when {
            // Both kinds present, or neither, gives ANY.
            fingerprint && !face -> Kind.FINGERPRINT
            face && !fingerprint -> Kind.FACE
            else -> Kind.ANY
        }
    }

    /** [com.evnenix.tv.R.drawable] resource id whose glyph matches the device's [Kind]. */
    fun iconRes(context: Context): Int = when (kind(context)) {
        Kind.FINGERPRINT -> R.drawable.ic_parental_fingerprint
        Kind.FACE -> R.drawable.ic_parental_face
        Kind.ANY -> R.drawable.ic_parental_biometric
    }

    /** Label for the biometric switch, naming the device's [Kind]. */
    fun switchLabel(context: Context): String = context.getString(
        when (kind(context)) {
            Kind.FINGERPRINT -> R.string.parental_biometric_fingerprint
            Kind.FACE -> R.string.parental_biometric_face
            Kind.ANY -> R.string.parental_biometric_any
        }
    )

    /**
     * Runs the platform prompt. Exactly one of the three callbacks fires, on the main thread,
     * at most once: success runs [onSuccess], a cancel runs [onCancel], anything else runs
     * [onFallback]. Below API 29 [onFallback] runs right away.
     */
    fun authenticate(
        activity: Activity,
        title: String,
        subtitle: String,
        onSuccess: () -> Unit,
        onFallback: () -> Unit,
        onCancel: () -> Unit
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            onFallback()
            return
        }
        var settled = false
        var misses = 0
        val authSignal = CancellationSignal()
        // Whatever terminates the prompt first wins; later callbacks are ignored.
        fun finish(outcome: () -> Unit) {
            // Keeps each prompt to one outcome even when the platform reports an error after a
            // success, fallback or cancel.
            if (settled) return
            settled = true
            activity.runOnUiThread { outcome() }
        }
        val executor = activity.mainExecutor
        val builder = BiometricPrompt.Builder(activity)
            .setTitle(title)
            .setSubtitle(subtitle)
            // The negative button leads to the PIN keypad.
            .setNegativeButton(activity.getString(R.string.parental_use_pin), executor) { _, _ ->
                finish(onFallback)
            }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Allows weak-class biometrics as well as strong; this setter exists only from API 30.
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setConfirmationRequired(false)
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                finish(onSuccess)
            }

            override fun onAuthenticationFailed() {
                // Misses are never reset within a prompt, so the third failed read in total ends
                // it.
                misses++
                AppLogging.i(TAG, "biometric_miss count=$misses")
                if (misses >= MAX_MISSES) {
                    // finish runs before the cancel, so the cancel error that follows finds the
                    // prompt settled and cannot turn this into onCancel.
                    finish(onFallback)
                    // Dismiss the system prompt as well.
                    runCatching { authSignal.cancel() }
                }
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                AppLogging.i(TAG, "biometric_error code=$errorCode")
                // Only a system or user cancel reaches onCancel; lockout, timeout and every other
                // error go to the keypad.
                when (errorCode) {
                    // Cancelled by the system or the user.
                    BiometricPrompt.BIOMETRIC_ERROR_CANCELED,
                    BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED -> finish(onCancel)
                    else -> finish(onFallback)
                }
            }
        }
        // If the prompt cannot be built or started, the keypad still appears.
        runCatching {
            builder.build().authenticate(authSignal, executor, callback)
        }.onFailure { error ->
            AppLogging.w(TAG, "biometric_start_failed ${error.message}")
            finish(onFallback)
        }
    }
}
