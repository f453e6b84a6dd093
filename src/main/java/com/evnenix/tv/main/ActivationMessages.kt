/*
 * Turns licence activation results into short user-facing text. `success` picks one of two fixed
 * sentences from the server message, and `status` maps a licence status and expiry date to a
 * status line. `error` classifies a failure by matching phrases in the lowercased message, the
 * status and the HTTP code, in a fixed order where the first match wins. `status` and `line`
 * prefer a localized line from FormParts and fall back to the English text, and `status` hands
 * unknown statuses to `error` with the check context.
 */
package com.evnenix.tv.main

import android.content.Context
import com.evnenix.tv.R
import java.util.Locale

internal object ActivationMessages {
    /**
     * Context tags passed to `error`, which trims and lowercases them before comparing, so
     * "CheckLicense" matches too.
     */
    const val CONTEXT_ACTIVATE = "activatelicense"
    const val CONTEXT_CHECK = "checklicense"

    fun success(rawMessage: String, status: String): String {
        val lower = rawMessage.trim().lowercase(Locale.US)
        // Only the message decides between the two texts; the status value does not change the
        // result.
        return if (lower.contains("already active") || lower.contains("already activated")) {
            "This device is already activated."
        } else {
            "Your device is now activated. You can start watching."
        }
    }

    /**
     * The status is trimmed and lowercased, so " Active " counts as "active". Any status other
     * than active, trial or unverified is reported through `error` as a check failure.
     */
    fun status(appContext: Context, status: String, rawMessage: String, expiryDate: String, isReseller: Boolean = false): String =
        when (status.trim().lowercase(Locale.US)) {
            "active" -> {
                val date = expiryDate.trim()
                when {
                    // This branch comes first, so a reseller gets the plain active line even when
                    // the expiry is "lifetime" or a real date.
                    isReseller -> line(appContext, "active", "Your device is active.")
                    date.equals("lifetime", ignoreCase = true) -> line(appContext, "lifetime", "Your device has a lifetime licence.")
                    // A dash is treated like a blank date, meaning no expiry is known.
                    date.isBlank() || date == "-" -> line(appContext, "active", "Your device is active.")
                    else -> {
                        // The prettified date feeds both the localized line and the English
                        // fallback, so they show the same text.
                        val pretty = ActivationDisplay.prettyDate(date)
                        line(appContext, "active_until", "Your device is active until $pretty.", pretty)
                    }
                }
            }
            "trial" -> {
                val date = expiryDate.trim()
                if (date.isBlank() || date == "-") {
                    line(appContext, "trial", "Trial access is active.")
                } else {
                    val pretty = ActivationDisplay.prettyDate(date)
                    line(appContext, "trial_until", "Trial access is active until $pretty.", pretty)
                }
            }
            "unverified" -> appContext.getString(R.string.settings_activation_demo_only_unverified)
            else -> error(appContext, rawMessage, status, CONTEXT_CHECK)
        }

    /**
     * Uses the FormParts line when it is non-null, otherwise the English sentence. The date
     * defaults to empty for kinds that show none.
     */
    fun line(appContext: Context, kind: String, english: String, date: String = ""): String =
        FormParts.licenceStatusLine(appContext, kind, date) ?: english

    fun error(appContext: Context, rawMessage: String, status: String, context: String, statusCode: Int = 0): String {
        val c = context.trim().lowercase(Locale.US)
        val s = status.trim().lowercase(Locale.US)
        val m = rawMessage.trim().lowercase(Locale.US)

        // A blank message on a check that reports active is not a failure, so it yields the normal
        // active line.
        if (m.isBlank() && c == CONTEXT_CHECK && s == "active") return line(appContext, "active", "Your device is active.")
        if (m.contains("enter a license code") || m.contains("license code is required") || m.contains("license code required")) {
            return appContext.getString(R.string.settings_activation_message_code_required)
        }
        // Earlier tests win. For example, "timeout: unable to reach server" gets the timeout text,
        // because this test runs before the reach test.
        if (m.contains("timeout") || m.contains("timed out")) {
            return "The request took too long. Check your internet connection and try again."
        }
        if (
            m.contains("unable to reach") ||
            m.contains("request start failed") ||
            m.contains("request failed") ||
            m.contains("service unavailable") ||
            m.contains("http 500") ||
            m.contains("http 502") ||
            m.contains("http 503") ||
            m.contains("http 504")
        ) {
            return "We could not reach the activation service right now. Please try again in a moment."
        }
        if (m.contains("already active") || m.contains("already activated")) return "This device is already activated."
        if (m.contains("device not found") || m.contains("open the app on your tv first")) {
            return "Device not found. Please open the app on your TV first."
        }
        // Matches only with code 403. A "transfer limit" message with another code falls through
        // to the in-use text further down.
        if (statusCode == 403 && (m.contains("transfer limit reached") || m.contains("transfer limit") || m.contains("too many transfer"))) {
            return "Transfer limit reached for this license code."
        }
        // With 400 on a check, "invalid" means an unidentified device. Elsewhere it reaches the
        // invalid-code text below.
        if (statusCode == 400 && c == CONTEXT_CHECK && (m.contains("device id") || m.contains("device identity") || m.contains("missing") || m.contains("invalid"))) {
            return "This Fire TV device could not be identified. Restart the app and try again."
        }
        if (
            s == "blocked" ||
            m.contains("blocked") ||
            m.contains("not allowed") ||
            m.contains("denied") ||
            m.contains("forbidden")
        ) {
            return "This device cannot be activated with this code. Please contact support."
        }
        // Code 409 alone is enough here, whatever the message says. The broad "transfer" phrase
        // also lands here once the 403 case above has not matched.
        if (
            statusCode == 409 ||
            m.contains("another device") ||
            m.contains("different device") ||
            m.contains("already used") ||
            m.contains("linked to another device") ||
            m.contains("confirm transfer") ||
            m.contains("transfer") ||
            m.contains("in use")
        ) {
            return "This code is already being used on another device."
        }
        // The "expire" substring already covers "expired". Only the context chooses between the
        // two sentences.
        if (s == "expired" || m.contains("expired") || m.contains("expire")) {
            return if (c == CONTEXT_ACTIVATE) {
                "This code has expired. Please use a new code."
            } else {
                "Your access has expired. Enter a new activation code to continue."
            }
        }
        if (s == "inactive" || m.contains("inactive") || m.contains("not active")) {
            return "This device is not activated yet."
        }
        if (m.contains("invalid") || m.contains("incorrect") || m.contains("wrong") || m.contains("does not exist")) {
            return "Invalid license code. Check the code and try again."
        }
        // The default code of 0 never matches the range, so only the message text, for example
        // "http 404", can select this branch then.
        if ((statusCode in 400..499) || m.contains("http 4")) {
            return if (c == CONTEXT_ACTIVATE) {
                "We could not activate your device. Please check your code and try again."
            } else {
                "We could not verify your activation right now. Please try again."
            }
        }
        // Any context other than check, including an unknown one, gets the activation wording.
        if (c == CONTEXT_CHECK) return "We could not verify your activation right now. Please try again."
        return "We could not activate your device right now. Please try again."
    }
}
