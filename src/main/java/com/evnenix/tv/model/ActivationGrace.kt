package com.evnenix.tv.model

import android.content.Context
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Offline grace after a successful activation check: paid access until [expiryPassed]. */
object ActivationGrace {

    /** 72 hours after the last good check. */
    const val GRACE_MS = 72L * 60L * 60L * 1000L

    /**
     * Renaming these loses the stored time, which reads as 0 and ends all grace.
     */
    private const val PREFS = "activation_grace"
    private const val KEY_LAST_OK = "last_ok_ms"

    fun recordGood(context: Context, now: Long = System.currentTimeMillis()) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_OK, now)
            .apply()
    }

    fun lastGoodAt(context: Context): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST_OK, 0L)

    /**
     * Keep paid-tier access while we have a **fresh** successful check **and** the subscription has not passed its
     * advertised expiry. A last check up to one minute in the future is still accepted.
     */
    fun covers(context: Context, state: AppActivationState, now: Long = System.currentTimeMillis()): Boolean {
        // Without paid access, no stored check can grant it.
        if (!state.allowsPaidAccess()) return false
        val last = lastGoodAt(context)
        // 0 means never recorded. A gap of exactly 72 h still counts, one millisecond more does
        // not. A stored time over a minute ahead of now is rejected.
        val freshEnough = last > 0L && (now - last) <= GRACE_MS && last <= now + 60_000L
        return freshEnough && !expiryPassed(state, now)
    }

    /** No parseable expiry → treat as not passed. A date-only expiry ends at the start of the next local day. */
    fun expiryPassed(state: AppActivationState, now: Long): Boolean {
        val endMs = runCatching {
            Instant.parse(state.expiryEndIso.trim()).toEpochMilli()
        }.getOrNull()
        // A parseable instant takes priority, and that exact instant is still covered.
        if (endMs != null) return now > endMs

        val d = state.expiryDate.trim()
        // Requires a yyyy-MM-dd prefix; take(10) ignores any trailing time text.
        if (d.length < 10 || d[4] != '-' || d[7] != '-') return false
        val localStart = runCatching {
            LocalDate.parse(d.take(10))
                .plusDays(1)
                .atStartOfDay(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
        }.getOrNull() ?: return false
        // Expiry day D stays usable until local midnight at the start of D+1.
        return now >= localStart
    }
}
