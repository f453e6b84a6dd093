/*
 * Fills the licence status card from an AppActivationState: a coloured status chip, plan and note
 * texts, a DaysRingView for the time left, and the sold-by line. The status is normalised once,
 * and the derived reseller and lifetime flags steer which branch each section takes.
 * calendarDaysLeft feeds the ring with whole calendar days in the system zone, and planLengthDays
 * supplies the ring's denominator. daysLeft is a separate millisecond-based count that fill does
 * not call.
 */
package com.evnenix.tv.main

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.evnenix.tv.R
import com.evnenix.tv.model.AppActivationState
import com.evnenix.tv.resolveThemeColor
import com.evnenix.tv.ui.DaysRingView
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.ceil

/** Binds the Settings → Licence status card. */
object LicenceCard {
    private const val DAY_MS = 86_400_000L

    fun fill(context: Context, state: AppActivationState, card: View, mac: String) {
        val accent = context.resolveThemeColor(R.attr.stbColorAccent)
        val danger = context.resolveThemeColor(R.attr.stbColorDanger)
        val muted = context.resolveThemeColor(R.attr.stbColorTextMuted)
        val normalized = state.normalizedStatus
        // Reseller treatment is dropped once the status is "expired", but the sold-by line below
        // still reads state.isReseller directly.
        val isReseller = state.isReseller && normalized != "expired"
        val isLifetime = ActivationDisplay.isLifetime(state)

        val statusView = card.findViewById<TextView>(R.id.settings2ActivationStatusValueText)
        // Every non-active status gets a 46/255 alpha copy of its text colour as the chip tint,
        // while "active" uses fixed literal colours.
        val (fg, bg) = when (normalized) {
            "active" -> Color.parseColor("#4ade80") to Color.parseColor("#2922c55e")
            "expired", "blocked", "inactive" -> danger to danger.withAlpha(46)
            "trial" -> accent to accent.withAlpha(46)
            else -> muted to muted.withAlpha(46)
        }
        // If FormParts has no label for the normalised status, the state's own label is used
        // instead.
        statusView.text = FormParts.licenceStatusLabel(context, normalized) ?: state.statusLabel()
        statusView.setTextColor(fg)
        statusView.backgroundTintList = ColorStateList.valueOf(bg)

        card.findViewById<TextView>(R.id.settings2LicencePlanText).text =
            when {
                isReseller -> context.getString(R.string.licence_plan_reseller)
                // This looks up the FormParts plan label twice: once as the test and once for the
                // value.
                FormParts.licencePlanLabel(context, state.plan) != null -> FormParts.licencePlanLabel(context, state.plan).orEmpty()
                state.planLabel().isNotBlank() -> state.planLabel()
                normalized == "trial" -> context.getString(R.string.licence_plan_trial_fallback)
                else -> context.getString(R.string.licence_plan_none)
            }

        // Branch order sets precedence: reseller beats every status, "blocked" is checked before
        // "expired"/"inactive", and lifetime only wins once those statuses are ruled out.
        card.findViewById<TextView>(R.id.settings2LicenceNoteText).text = context.getString(
            when {
                isReseller -> R.string.licence_note_reseller
                normalized == "blocked" -> R.string.licence_note_blocked
                normalized == "expired" || normalized == "inactive" -> R.string.licence_note_expired
                isLifetime -> R.string.licence_note_lifetime
                normalized == "trial" -> R.string.licence_note_trial
                normalized == "active" -> R.string.licence_note_active
                else -> R.string.licence_note_unverified
            },
        )

        val ring = card.findViewById<DaysRingView>(R.id.settings2LicenceRing)
        val calendarDays = calendarDaysLeft(state.expiryDate, state.expiryEndIso)
        // Reseller and paid lifetime get a full ring before the terminal statuses are checked. A
        // paid state with zero days left shows "0" with the days-left label rather than the
        // expired one.
        when {
            isReseller -> ring.set(1f, "✓", context.getString(R.string.licence_ring_reseller), accent)
            isLifetime && state.allowsPaidAccess() -> ring.set(1f, "∞", context.getString(R.string.licence_ring_lifetime), accent)
            normalized == "expired" || normalized == "inactive" || normalized == "blocked" ->
                ring.set(0f, "0", context.getString(R.string.licence_ring_expired), danger)
            // This is null when the expiry string lacks a yyyy-MM-dd prefix or fails to parse.
            calendarDays == null -> ring.set(0f, "?", context.getString(R.string.licence_ring_unknown), muted)
            calendarDays <= 0 && state.allowsPaidAccess() ->
                ring.set(0f, "0", context.getString(R.string.licence_ring_days_left), danger)
            calendarDays <= 0 ->
                ring.set(0f, "0", context.getString(R.string.licence_ring_expired), danger)
            else -> {
                // For example, a monthly plan with 10 days left gives a total of 31 and a ring
                // fraction of about 0.32, drawn in accent because 10 is more than 7.
                val total = planLengthDays(state, calendarDays)
                ring.set(
                    calendarDays / total.toFloat(),
                    calendarDays.toString(),
                    context.getString(
                        if (calendarDays == 1) R.string.licence_ring_day_left else R.string.licence_ring_days_left,
                    ),
                    if (calendarDays <= 7) danger else accent,
                )
            }
        }

        card.findViewById<TextView>(R.id.settings2LicenceMacText).apply {
            // The MAC text is filled in, but its parent row is then hidden.
            text = mac.trim().ifBlank { "-" }
            (parent as? View)?.visibility = View.GONE
        }
        card.findViewById<TextView>(R.id.settings2LicenceSoldByText).text =
            context.getString(
                when {
                    state.isReseller -> R.string.licence_sold_by_reseller
                    normalized == "trial" -> R.string.licence_sold_by_trial
                    else -> R.string.licence_sold_by_us
                },
            )
    }

    fun daysLeft(expiryDate: String, nowMillis: Long = System.currentTimeMillis()): Int? {
        // The date must start with a yyyy-MM-dd shape, checked by the dashes at index 4 and 7;
        // otherwise the result is null.
        val datePart = expiryDate.trim().takeIf { it.length >= 10 && it[4] == '-' && it[7] == '-' } ?: return null
        return runCatching {
            val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                timeZone = TimeZone.getDefault()
            }.parse(datePart.take(10)) ?: return null
            // This counts to the end of the expiry day. At noon on that day the value is
            // ceil(12h/24h) = 1. After the day ends the result goes negative.
            ceil((day.time + DAY_MS - nowMillis).toDouble() / DAY_MS).toInt()
        }.getOrNull()
    }

    fun calendarDaysLeft(
        expiryDate: String,
        expiryEndIso: String = "",
        nowMillis: Long = System.currentTimeMillis(),
    ): Int? {
        val datePart = expiryDate.trim().takeIf { it.length >= 10 && it[4] == '-' && it[7] == '-' } ?: return null
        val zone = ZoneId.systemDefault()
        val day = runCatching {
            // Only the first 10 characters of ActivationDisplay.localExpiryDate's result are
            // parsed, and any parse failure yields null.
            LocalDate.parse(ActivationDisplay.localExpiryDate(datePart, expiryEndIso).take(10))
        }.getOrNull() ?: return null
        val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
        // An expiry of today gives 0, and past dates are clamped to 0, so fill's ≤0 branches catch
        // both.
        return ChronoUnit.DAYS.between(today, day).toInt().coerceAtLeast(0)
    }

    private fun planLengthDays(state: AppActivationState, daysLeft: Int): Int {
        val plan = state.plan.trim().lowercase(Locale.ROOT)
        val total = when {
            state.normalizedStatus == "trial" || plan == "trial" -> 21
            plan == "monthly" -> 31
            else -> 366
        }
        // Raising the total to at least daysLeft keeps the ring fraction at or below 1. For
        // example, a trial with 30 days left uses 30, not 21.
        return total.coerceAtLeast(daysLeft)
    }

    /**
     * This keeps the RGB bits and replaces the top byte with alpha, which must be in 0 to 255.
     */
    private fun Int.withAlpha(alpha: Int): Int =
        (this and 0x00FFFFFF) or (alpha shl 24)
}
