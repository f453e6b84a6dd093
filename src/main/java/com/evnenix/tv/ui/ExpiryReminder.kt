package com.evnenix.tv.ui

import android.content.Context
import com.evnenix.tv.main.ActivationDisplay
import com.evnenix.tv.model.AppActivationState
import com.evnenix.tv.model.PortalAccountInfo
import java.util.TimeZone

/**
 * "Your portal subscription ends in N days" reminder.
 *
 * Throttle (local calendar days): first reminder when the end is 14 days or
 * less away, then every 2 days from 14 -> 7, then daily from 7 -> 0. An
 * account whose status is "expired", or whose end date has passed, gets an
 * "expired" notice. A changed expiry-date label resets progression for the
 * new end date.
 */
object ExpiryReminder {

    private const val PREFS_NAME = "evnenix_expiry_reminder"
    private const val DAY_MS = 86_400_000L
    private const val KEY_LAST_SHOWN_DAY = "last_shown_day"
    private const val KEY_LAST_EXPIRY_LABEL = "last_expiry_label"

    /** First reminder fires when the end date is this many days away or fewer. */
    const val FIRST_REMINDER_DAYS = 14

    /** Once inside this window, reminders step up daily instead of every 2 days. */
    const val DAILY_REMINDER_DAYS = 7

    /** Gap, in days, between reminders outside the daily window. */
    const val EARLY_REMINDER_GAP_DAYS = 2

    sealed class Notice {
        data class EndsIn(val days: Int, val dateLabel: String) : Notice()
        data class Expired(val dateLabel: String) : Notice()
    }

    // Index of the local calendar day containing [atMs].
    private fun dayNumber(atMs: Long): Long =
        Math.floorDiv(atMs + TimeZone.getDefault().getOffset(atMs), DAY_MS)

    /**
     * Returns the dialog to show right now given [state]'s current expiry date,
     * or null (nothing to show, keep waiting). Call [markShown] once this
     * returns non-null and the dialog is actually displayed.
     */
    fun decide(context: Context, state: AppActivationState, nowMs: Long = System.currentTimeMillis()): Notice? {
        // The raw label, not the shown one, keys the reminder progression, and it must match the
        // value markShown stores.
        val expiryLabel = state.expiryDate.trim()
        val shown = ActivationDisplay.shownExpiry(state).trim()
        // A Long.MAX_VALUE result counts as no usable end date, so endMs becomes null.
        val endMs = PortalAccountInfo.parseExpiry(shown).takeIf { it != Long.MAX_VALUE }

        // Status "expired" wins over any date check. The label is empty when no end date parsed.
        if (state.normalizedStatus == "expired") {
            return Notice.Expired(endMs?.let { PortalAccountInfo.formatDate(it) }.orEmpty())
        }

        // With no end date or no paid access, nothing is shown.
        val end = endMs?.takeIf { state.allowsPaidAccess() } ?: return null
        val today = dayNumber(nowMs)
        // Counted in local calendar days: 23:50 today to 00:30 tomorrow gives 1.
        val daysAway = (dayNumber(end) - today).toInt()
        if (daysAway < 0) return Notice.Expired(PortalAccountInfo.formatDate(end))
        if (daysAway > FIRST_REMINDER_DAYS) return null

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A changed expiry label resets progression so the new end date gets
        // its own reminder cycle.
        val sameLabel = prefs.getString(KEY_LAST_EXPIRY_LABEL, "") == expiryLabel
        // Long.MIN_VALUE means no reminder has been shown for this label.
        val lastShownDay = if (sameLabel) prefs.getLong(KEY_LAST_SHOWN_DAY, Long.MIN_VALUE) else Long.MIN_VALUE

        val due = if (daysAway <= DAILY_REMINDER_DAYS) {
            // Inside the daily window, a reminder is due once per calendar day.
            lastShownDay < today
        } else {
            // Shown on day 100, the next early reminder is due on day 102.
            lastShownDay == Long.MIN_VALUE || (today - lastShownDay) >= EARLY_REMINDER_GAP_DAYS
        }
        return if (due) Notice.EndsIn(daysAway, PortalAccountInfo.formatDate(end)) else null
    }

    /** Record that a reminder actually got shown — see [decide]'s contract. */
    fun markShown(context: Context, state: AppActivationState, nowMs: Long = System.currentTimeMillis()) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_SHOWN_DAY, dayNumber(nowMs))
            .putString(KEY_LAST_EXPIRY_LABEL, state.expiryDate.trim())
            .commit()
    }
}
