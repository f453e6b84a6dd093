package com.evnenix.tv.main

import android.content.Context
import com.evnenix.tv.R
import com.evnenix.tv.data.LicenceMoveNotice
import com.evnenix.tv.model.AppActivationState
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Locale
import org.json.JSONObject

/**
 * Display text for the licence state: expiry wording, move notices and the
 * reseller note.
 */
object ActivationDisplay {

    /** Sentinel stored for non-expiring licences. */
    const val LIFETIME = "lifetime"

    /**
     * Normalised expiry from a verify payload: the payload's expiry label if
     * present, else LIFETIME when the plan is lifetime or the status is
     * active, else empty.
     */
    fun expiryFromPayload(payload: JSONObject): String {
        // A label from the payload wins; without one, a lifetime plan or an active status counts
        // as lifetime.
        val label = ActivationPayload.extractExpiryLabel(payload)
        if (label.isNotBlank()) return label
        val plan = payload.optString("plan").trim().lowercase(Locale.US)
        val status = ActivationPayload.extractStatus(payload).trim().lowercase(Locale.US)
        return if (plan == LIFETIME || status == "active") LIFETIME else ""
    }

    /** True when the stored expiry is the LIFETIME sentinel. */
    fun isLifetime(state: AppActivationState): Boolean =
        state.expiryDate.trim().equals(LIFETIME, true)

    /** Reseller note, with the reseller contact when one is known. */
    fun resellerNote(context: Context, state: AppActivationState): String {
        if (!state.isReseller) return ""
        val contact = state.resellerContact.trim()
        return if (contact.isEmpty()) {
            context.getString(R.string.settings_activation_reseller_note)
        } else {
            context.getString(R.string.settings_activation_reseller_note_contact, contact)
        }
    }

    /**
     * Local-time display date for an expiry. When expiryEndIso is an ISO
     * instant on the same calendar date as the `YYYY-MM-DD` expiryDate, its
     * date in the system time zone is returned; otherwise the trimmed
     * expiryDate.
     */
    fun localExpiryDate(expiryDate: String, expiryEndIso: String): String {
        val date = expiryDate.trim()
        val iso = expiryEndIso.trim()
        // Only trust the instant when it shares the expiry's calendar date.
        if (date.length < 10 || date[4] != '-' || date[7] != '-' ||
            iso.length < 19 || iso[10] != 'T' || !iso.startsWith(date.substring(0, 10))
        ) return date
        return runCatching {
            // A trailing Z, a '+', or a '-' past the date part (index 10) marks an offset; without
            // one the time is read as UTC.
            val instant = if (iso.endsWith("Z") || iso.contains('+') || iso.lastIndexOf('-') > 10) iso
            else "${iso}Z"
            // An instant at 23:30 UTC lands on the following date in a UTC+2 zone. Parse failures
            // fall back to the plain date.
            OffsetDateTime.parse(instant).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate().toString()
        }.getOrDefault(date)
    }

    /** On-screen expiry date in the local time zone. */
    fun shownExpiry(state: AppActivationState): String =
        localExpiryDate(state.expiryDate, state.expiryEndIso)

    /** "Lifetime access" / "Expires …" / … wording shared by Settings + dialogs. */
    fun expiryText(context: Context, state: AppActivationState): String {
        val expiry = shownExpiry(state).trim()
        return when {
            // Resellers show the reseller line while the licence isn't expired.
            state.isReseller && state.normalizedStatus != "expired" ->
                context.getString(R.string.settings_activation_expiry_reseller)
            expiry.isBlank() || expiry == "-" -> "-"
            // The lifetime sentinel isn't date-shaped, so shownExpiry returns it unchanged; this
            // branch catches it before date formatting.
            isLifetime(state) -> context.getString(R.string.settings_activation_expiry_lifetime)
            // An expired licence that was moved shows where it moved to.
            state.normalizedStatus == "expired" -> movedText(context)
                ?: context.getString(R.string.settings_activation_expired_on, prettyDate(expiry))
            else -> context.getString(R.string.settings_activation_expires_on, prettyDate(expiry))
        }
    }

    /** "Moved to <Device>" or "Moved to <Device> on <date>" when the licence moved, else null. */
    fun movedText(context: Context): String? {
        val note = LicenceMoveNotice.load(context) ?: return null
        return if (note.movedAt.isBlank()) {
            context.getString(R.string.licence_moved_to, note.deviceName)
        } else {
            context.getString(R.string.licence_moved_to_on, note.deviceName, prettyDate(note.movedAt))
        }
    }

    /** Full sentence about the licence move, with the date when known, or null. */
    fun movedSentence(context: Context): String? {
        val note = LicenceMoveNotice.load(context) ?: return null
        return if (note.movedAt.isBlank()) {
            context.getString(R.string.activation_licence_moved_message_nodate, note.deviceName)
        } else {
            context.getString(R.string.activation_licence_moved_message, note.deviceName, prettyDate(note.movedAt))
        }
    }

    /** Human `YYYY-MM-DD` date for display; returns the trimmed input if it isn't one. */
    fun prettyDate(value: String): String {
        val raw = value.trim()
        // Only the first 10 characters are parsed; month names follow the device locale.
        if (raw.length < 10 || raw[4] != '-' || raw[7] != '-') return raw
        return runCatching {
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(raw.substring(0, 10))!!
            SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(date)
        }.getOrDefault(raw)
    }
}
