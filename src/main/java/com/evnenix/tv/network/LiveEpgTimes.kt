/*
 * Converts raw EPG start or end values into epoch milliseconds and formats them as local clock
 * times. toMillis tries, in order, a positive integer, four fixed date-time patterns read in the
 * portal's time zone, and finally a bare HH:mm placed on today's date. It returns 0 when nothing
 * matches, and formatLocal renders 0 or less as an empty string.
 */
package com.evnenix.tv.network

import android.content.Context
import android.text.format.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object LiveEpgTimes {
    /** Numeric values below this are epoch seconds; larger ones are already milliseconds. */
    private const val EPOCH_SECONDS_UPPER_BOUND = 10_000_000_000L

    fun toMillis(raw: String, portalZoneId: String): Long {
        val cleaned = raw.trim()
        if (cleaned.isBlank()) return 0L

        // Zero and negative numbers fall through to the text paths. There they match nothing and
        // give 0.
        val numeric = cleaned.toLongOrNull()?.takeIf { it > 0L }
        if (numeric != null) {
            // For example, 1_700_000_000 is below the bound and becomes 1_700_000_000_000 ms.
            return if (numeric < EPOCH_SECONDS_UPPER_BOUND) numeric * 1000L else numeric
        }

        val portalTz = runCatching { TimeZone.getTimeZone(portalZoneId) }.getOrNull() ?: TimeZone.getDefault()
        val formats = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd'T'HH:mm:ss",
            "dd.MM.yyyy HH:mm",
        )

        for (pattern in formats) {
            runCatching {
                val parser = SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = portalTz
                    isLenient = false
                }
                // Strict parsing rejects out-of-range fields. A parse failure is swallowed by
                // runCatching and the next pattern is tried. A success returns from toMillis
                // directly, because runCatching is inline.
                return parser.parse(cleaned)!!.time
            }
        }

        // Fall back to a bare clock time, placed on today's date in the portal zone.
        val clock = Regex("""\b(\d{1,2}):(\d{2})(?::\d{2})?\b""").find(cleaned) ?: return 0L
        // Only hour and minute are kept. Matched seconds are dropped, so "19:05:30" becomes
        // 19:05:00.
        val hour = clock.groupValues[1].toIntOrNull() ?: return 0L
        val minute = clock.groupValues[2].toIntOrNull() ?: return 0L
        // "25:10" passes the regex but is rejected here and gives 0.
        if (hour !in 0..23 || minute !in 0..59) return 0L

        val calendar = java.util.Calendar.getInstance(portalTz).apply {
            set(java.util.Calendar.HOUR_OF_DAY, hour)
            set(java.util.Calendar.MINUTE, minute)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }
        return calendar.timeInMillis
    }

    /**
     * With a Context, the device's 12- or 24-hour setting is followed. Without one, "h:mm a" in
     * the default locale is used.
     */
    fun formatLocal(millis: Long, context: Context?): String {
        if (millis <= 0L) return ""
        val date = Date(millis)
        return if (context != null) {
            DateFormat.getTimeFormat(context).format(date)
        } else {
            SimpleDateFormat("h:mm a", Locale.getDefault()).format(date)
        }
    }
}
