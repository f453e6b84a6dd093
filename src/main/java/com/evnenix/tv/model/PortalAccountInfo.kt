package com.evnenix.tv.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Subscription expiry read from a portal account object.
 *
 * Portals describe expiry in many different shapes, so [fromPortalObject]
 * normalizes a whole account object into one canonical form. [expiresAtMs] of
 * zero means "unknown"; [UNLIMITED] means the portal reports a lifetime
 * subscription.
 */
data class PortalAccountInfo(
    val expiresAtMs: Long = 0L,
    val rawExpiry: String = "",
    val status: String = "",
    val checkedAtMs: Long = 0L,
) {
    fun hasExpiry(): Boolean = expiresAtMs > 0L && expiresAtMs != UNLIMITED

    fun isExpired(now: Long = System.currentTimeMillis()): Boolean {
        return hasExpiry() && expiresAtMs <= now
    }

    /** @return days until expiry, -1 when unknown/unlimited. */
    fun daysLeft(now: Long = System.currentTimeMillis()): Long {
        if (!hasExpiry()) return -1L
        val diff = expiresAtMs - now
        // toDays truncates, so 36 hours left gives 1. Once expired, the result is clamped to 0
        // rather than going negative.
        return TimeUnit.MILLISECONDS.toDays(diff).coerceAtLeast(0L)
    }

    fun expiryLabel(): String {
        // Unknown and unlimited expiries show the raw portal text instead of a date.
        return if (hasExpiry()) formatDate(expiresAtMs) else rawExpiry
    }

    fun toJson(): JSONObject = JSONObject()
        .put("expires_at", expiresAtMs)
        .put("raw", rawExpiry)
        .put("status", status)
        .put("checked_at", checkedAtMs)

    companion object {
        // UNLIMITED is a sentinel. hasExpiry() rejects it, so a lifetime account never counts as
        // expired and daysLeft() returns -1.
        const val UNLIMITED = Long.MAX_VALUE

        /** Keys checked, in priority order, on a portal account object. */
        private val EXPIRY_KEYS = listOf(
            "end_date", "expire_date", "expiry_date", "exp_date", "expires_at",
            "expires", "expiry", "expire", "tariff_expired_date", "expire_billing_date",
            "date_end", "phone",
        )

        private val UNLIMITED_WORDS = listOf(
            "unlimited", "lifetime", "never", "無期限", "0000-00-00",
        )

        // Missing fields read as 0 or empty, which is the "unknown" state.
        fun fromJson(json: JSONObject): PortalAccountInfo = PortalAccountInfo(
            expiresAtMs = json.optLong("expires_at", 0L),
            rawExpiry = json.optString("raw"),
            status = json.optString("status"),
            checkedAtMs = json.optLong("checked_at", 0L),
        )

        /**
         * Probe one portal account object for an expiry field.
         * The `phone` key is honoured only when it actually parses as a date —
         * the same object can carry a real phone number there instead.
         */
        fun fromPortalObject(obj: JSONObject?, status: String = ""): PortalAccountInfo? {
            if (obj == null) return null
            for (key in EXPIRY_KEYS) {
                if (!obj.has(key) || obj.isNull(key)) continue
                // Numeric JSON values become digit strings here, so epoch numbers reach the epoch
                // checks in parseExpiry.
                val raw = obj.opt(key)?.toString()?.trim().orEmpty()
                if (raw.isBlank()) continue
                if (key == "phone" && raw.all { it.isDigit() || it == '+' || it == ' ' || it == '-' }) {
                    continue // a bare phone number, not a date
                }
                // A value that fails to parse does not stop the search; the next key is tried.
                val expiresAt = parseExpiry(raw) ?: continue
                return PortalAccountInfo(
                    expiresAtMs = expiresAt,
                    rawExpiry = raw,
                    status = status,
                    checkedAtMs = System.currentTimeMillis(),
                )
            }
            return null
        }

        /**
         * Is [candidate] a plausible reading given the day count shown next
         * to a free-form expiry label? True when there is no hint, or when its
         * implied days-left lands within ±2 of that hint.
         */
        private fun agreesWithHint(hint: Long?, now: Long, candidate: Long): Boolean {
            if (hint == null) return true
            val days = TimeUnit.MILLISECONDS.toDays(candidate - now)
            // With a hint of 646, any candidate 644..648 days away agrees.
            return days in (hint - 2)..(hint + 2)
        }

        /** Try each pattern, strict and in the device's default time zone. */
        private fun parseWith(value: String, patterns: List<String>): Long? {
            for (pattern in patterns) {
                val parsed = runCatching {
                    val format = SimpleDateFormat(pattern, Locale.US)
                    // Non-lenient parsing rejects "13/05/2026" as MM/dd instead of rolling it into
                    // the next year.
                    format.isLenient = false
                    format.timeZone = TimeZone.getDefault()
                    format.parse(value)
                }.getOrNull() ?: continue
                val time = parsed.time
                // A date without a time means the whole day, so it is moved
                // to the last millisecond of that day.
                return if (pattern.contains("HH")) time
                else time + TimeUnit.DAYS.toMillis(1) - 1L
            }
            return null
        }

        /**
         * Parse a free-form expiry value seen across portal families
         * (epoch seconds/millis, ISO dates, d/m/y and m/d/y, "June 30, 2026"-style),
         * using English "646 days left" / "(571 days)" labels as a hint.
         * Returns null when nothing recognisable is found; [UNLIMITED] for
         * lifetime/never wording.
         */
        fun parseExpiry(raw: String, now: Long = System.currentTimeMillis()): Long? {
            val value = raw.trim()
            if (value.isBlank()) return null
            val lower = value.lowercase(Locale.US)
            // This check uses contains(), so wording like "never" wins even if a date is also
            // present.
            if (UNLIMITED_WORDS.any { lower.contains(it) }) return UNLIMITED

            // Epoch seconds (9-10 digits) or milliseconds (12-13 digits).
            if (value.matches(Regex("^\\d{9,10}$"))) return value.toLong() * 1000L
            // An 11-digit value matches neither epoch form and no date pattern, so it ends as
            // null.
            if (value.matches(Regex("^\\d{12,13}$"))) return value.toLong()

            // Day count anywhere in the value, e.g. "(646 days)" or
            // "646 days left". It serves as a plausibility hint for the
            // ambiguous numeric date forms below.
            val daysHint = Regex("""\((\d{1,4})\s*days?\)|(\d{1,4})\s*days? left""", RegexOption.IGNORE_CASE)
                .find(lower)
                ?.let { (it.groupValues[1].ifEmpty { it.groupValues[2] }).toLongOrNull() }

            // ISO-like: 2026-06-30 or 2026-06-30 23:59:59
            Regex("""\d{4}-\d{2}-\d{2}(?:[ T]\d{2}:\d{2}(?::\d{2})?)?""").find(value)?.let {
                val iso = it.value
                val formats = listOf(
                    "yyyy-MM-dd HH:mm:ss",
                    "yyyy-MM-dd'T'HH:mm:ss",
                    "yyyy-MM-dd HH:mm",
                    "yyyy-MM-dd'T'HH:mm",
                    "yyyy-MM-dd",
                )
                // If a matched ISO string fails strict parsing, for example month 13, the later
                // forms are still tried.
                parseWith(iso, formats)?.let { return it }
            }

            // dd/mm/yyyy or mm/dd/yyyy — first component > 12 forces day-first.
            Regex("""\d{1,2}[./-]\d{1,2}[./-]\d{4}""").find(value)?.let {
                val normalized = it.value.replace('.', '/').replace('-', '/')
                val first = normalized.substringBefore('/').toIntOrNull() ?: 0
                // For "13/05/2026" only day-first is tried. "05/06/2026" parses both ways, and
                // with no hint day-first wins.
                val formats = if (first > 12) listOf("dd/MM/yyyy")
                else listOf("dd/MM/yyyy", "MM/dd/yyyy")
                val parsed = formats.mapNotNull { format -> parseWith(normalized, listOf(format)) }
                // Prefer the reading that agrees with the day-count hint,
                // otherwise the first one that parses.
                parsed.firstOrNull { agreesWithHint(daysHint, now, it) }?.let { return it }
                if (parsed.isNotEmpty()) return parsed.first()
            }

            // English month-name forms: "30 June 2026" / "June 30, 2026"
            Regex("""\d{1,2}(?:st|nd|rd|th)? [A-Za-z]{3,9},? \d{4}""").find(value)?.let {
                // For example, "30th June, 2026" becomes "30 June 2026".
                val cleaned = it.value.replace(Regex("""(?<=\d)(st|nd|rd|th)"""), "").replace(",", "")
                parseWith(cleaned, listOf("d MMM yyyy", "d MMMM yyyy"))?.let { r -> return r }
            }
            Regex("""[A-Za-z]{3,9} \d{1,2}(?:st|nd|rd|th)?,? \d{4}""").find(value)?.let {
                val cleaned = it.value.replace(Regex("""(?<=\d)(st|nd|rd|th)"""), "").replace(",", "")
                parseWith(cleaned, listOf("MMM d yyyy", "MMMM d yyyy"))?.let { r -> return r }
            }

            return null
        }

        fun formatDate(ms: Long): String {
            // Output uses the device locale, while parsing always uses Locale.US.
            val fmt = SimpleDateFormat("d MMM yyyy", Locale.getDefault())
            return fmt.format(Date(ms))
        }

        /** Re-render a stored raw label through [formatDate]. Labels that
         *  can't be parsed, or that mean unlimited, stay untouched. */
        fun prettyDateLabel(label: String): String {
            val parsed = parseExpiry(label)
            return if (parsed != null && parsed != UNLIMITED) formatDate(parsed) else label
        }
    }
}
