/*
 * Records in private shared preferences which version of the legal texts the user accepted and
 * when, and reports whether that matches the current VERSION. accept writes both values together,
 * and isAccepted and acceptedAtIso read them back. A stored acceptance of any other version counts
 * as not accepted.
 */
package com.evnenix.tv.data

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Stores only the app-owned terms/privacy acceptance state. */
object LegalAcceptance {
    const val VERSION = "2026-10-02"
    const val TERMS_ASSET = "legal_terms.txt"
    const val PRIVACY_ASSET = "legal_privacy.txt"

    private const val PREFS = "evnenix_legal"
    private const val KEY_VERSION = "accepted_version"
    private const val KEY_AT = "accepted_at"

    /**
     * Only exact string equality with VERSION counts, so an empty or different stored version
     * returns false.
     */
    fun isAccepted(context: Context): Boolean =
        acceptedVersion(context) == VERSION

    fun acceptedVersion(context: Context): String =
        prefs(context).getString(KEY_VERSION, "") ?: ""

    fun acceptedAtMillis(context: Context): Long =
        prefs(context).getLong(KEY_AT, 0L)

    fun accept(context: Context) {
        prefs(context).edit()
            .putString(KEY_VERSION, VERSION)
            .putLong(KEY_AT, System.currentTimeMillis())
            .apply()
    }

    fun acceptedAtIso(context: Context): String {
        val at = acceptedAtMillis(context)
        // Returns empty when no timestamp was ever stored (value 0) or when the stored acceptance
        // belongs to another version.
        if (at <= 0L || !isAccepted(context)) return ""
        // Formatted in UTC with a literal Z suffix, so the result does not depend on the device's
        // locale or time zone.
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(at))
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
