/*
 * Keeps one device's activation record in a private preferences file, one key per field. load()
 * rebuilds an AppActivationState and fills gaps with defaults: status becomes "unknown" and expiry
 * "-" when missing or blank, other text fields become empty, and the last-check time becomes 0.
 * save() writes every field in a single edit, trimming text and writing "-" for a blank expiry, so
 * a later load() gets back the same defaults.
 */
package com.evnenix.tv.data

import android.content.Context
import com.evnenix.tv.model.AppActivationState

class ActivationStorage(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(): AppActivationState {
        // getString is typed nullable, so a null result and a stored blank both fall back to the
        // unknown status.
        val status = prefs.getString(KEY_STATUS, STATUS_UNKNOWN)
            ?.takeIf { it.isNotBlank() }
            ?: STATUS_UNKNOWN

        val expiry = prefs.getString(KEY_EXPIRY_DATE, EXPIRY_NONE)
            ?.takeIf { it.isNotBlank() }
            ?: EXPIRY_NONE

        // Stays 0 until save() has stored a time.
        val lastChecked = prefs.getLong(KEY_LAST_CHECKED_AT, 0L)

        // These fields have no sentinel: an unset key reads as an empty string.
        val backendVirtualMac = prefs.getString(KEY_BACKEND_VIRTUAL_MAC, "").orEmpty()
        val ownerEmail = prefs.getString(KEY_OWNER_EMAIL, "").orEmpty()
        val licenseSource = prefs.getString(KEY_LICENSE_SOURCE, "").orEmpty()
        val resellerContact = prefs.getString(KEY_RESELLER_CONTACT, "").orEmpty()
        val plan = prefs.getString(KEY_PLAN, "").orEmpty()
        val shortCode = prefs.getString(KEY_SHORT_CODE, "").orEmpty()
        val expiryEndIso = prefs.getString(KEY_EXPIRY_END_ISO, "").orEmpty()

        return AppActivationState(
            status = status,
            expiryDate = expiry,
            lastCheckedAtMillis = lastChecked,
            backendVirtualMac = backendVirtualMac,
            ownerEmail = ownerEmail,
            licenseSource = licenseSource,
            resellerContact = resellerContact,
            plan = plan,
            shortCode = shortCode,
            expiryEndIso = expiryEndIso
        )
    }

    fun save(state: AppActivationState) {
        // All puts go into one editor and land together; apply() updates the in-memory preferences
        // at once and writes to disk in the background.
        prefs.edit()
            .putString(KEY_STATUS, state.normalizedStatus)
            .putString(KEY_EXPIRY_DATE, state.expiryDate.ifBlank { EXPIRY_NONE })
            .putLong(KEY_LAST_CHECKED_AT, state.lastCheckedAtMillis)
            .putString(KEY_BACKEND_VIRTUAL_MAC, state.backendVirtualMac.trim())
            .putString(KEY_OWNER_EMAIL, state.ownerEmail.trim())
            .putString(KEY_LICENSE_SOURCE, state.licenseSource.trim())
            .putString(KEY_RESELLER_CONTACT, state.resellerContact.trim())
            .putString(KEY_PLAN, state.plan.trim())
            // Never blank a short code the device already holds: a blank
            // incoming code keeps the stored one.
            .putString(
                KEY_SHORT_CODE,
                state.shortCode.trim().ifBlank { prefs.getString(KEY_SHORT_CODE, "").orEmpty() }
            )
            .putString(KEY_EXPIRY_END_ISO, state.expiryEndIso.trim())
            .apply()
    }

    private companion object {
        private const val PREFS_NAME = "evnenix_firetv_activation"
        private const val KEY_STATUS = "status"
        private const val KEY_EXPIRY_DATE = "expiry_date"
        private const val KEY_LAST_CHECKED_AT = "last_checked_at"
        private const val KEY_BACKEND_VIRTUAL_MAC = "backend_virtual_mac"
        private const val KEY_OWNER_EMAIL = "owner_email"
        private const val KEY_LICENSE_SOURCE = "license_source"
        private const val KEY_RESELLER_CONTACT = "reseller_contact"
        private const val KEY_PLAN = "plan"
        private const val KEY_SHORT_CODE = "short_code"
        private const val KEY_EXPIRY_END_ISO = "expiry_end_iso"
        /**
         * These are the values load() returns for an absent status or expiry, and save() writes
         * EXPIRY_NONE for a blank expiry.
         */
        private const val STATUS_UNKNOWN = "unknown"
        private const val EXPIRY_NONE = "-"
    }
}
