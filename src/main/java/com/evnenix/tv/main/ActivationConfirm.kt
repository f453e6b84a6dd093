/*
 * Builds and shows, entirely in code, a confirmation dialog once an activation state allows paid
 * access. show() returns early for a finishing activity or a state without paid access. It then
 * derives a badge keyword, headline and optional subline from the state, using ActivationDisplay
 * for lifetime detection and the local-time expiry date, which prettyDate reformats. Next it
 * resolves theme colours and stacks an icon halo, title, badge, headline, subline and OK button in
 * a vertical panel. That panel goes into an AppDialogBuilder dialog whose window is sized after
 * showing, and showDp converts every dp dimension to pixels.
 */
package com.evnenix.tv.main

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import com.evnenix.tv.AppDialogBuilder
import com.evnenix.tv.AppLook
import com.evnenix.tv.R
import com.evnenix.tv.model.AppActivationState
import com.evnenix.tv.resolveThemeColor
import java.text.DateFormat
import java.util.Calendar

/**
 * Confirmation dialog shown once an activation grants paid access.
 */
object ActivationConfirm {

    // ── Styling tokens (local to this dialog) ───────────────────────────────
    private const val GREEN = 0xFF34D399.toInt()

    /**
     * Multiplies by screen density and truncates, e.g. 24 dp at density 1.5 gives 36 px.
     */
    private fun showDp(activity: Activity, value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()

    private fun prettyDate(raw: String): String {
        // Only a leading yyyy-MM-dd prefix is parsed, so input such as "-" or a blank string comes
        // back unchanged.
        val out = Regex("""^(\d{4})-(\d{2})-(\d{2})""").find(raw) ?: return raw
        return runCatching {
            val (y, m, d) = out.destructured
            // Calendar months are zero-based, so a month of 03 becomes index 2; the default
            // lenient Calendar rolls out-of-range parts over rather than throwing.
            val cal = Calendar.getInstance().apply { set(y.toInt(), m.toInt() - 1, d.toInt()) }
            // Uses the default locale's medium style, and any failure falls back to the raw
            // string.
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(cal.time)
        }.getOrDefault(raw)
    }

    fun show(activity: Activity, state: AppActivationState) {
        // A finishing activity cannot host a new dialog window, so nothing is shown.
        if (activity.isFinishing) return
        // States without paid access get no dialog at all.
        if (!state.allowsPaidAccess()) return

        val isLM = ActivationDisplay.isLifetime(state)

        // Headline keyword: reseller label, else the plan label.
        val keyword = when {
            // The reseller label wins; otherwise a blank plan label is replaced by the no-plan
            // string.
            state.isReseller -> activity.getString(R.string.licence_plan_reseller)
            else -> state.planLabel().ifBlank { activity.getString(R.string.licence_plan_none) }
        }

        // The reseller headline takes no argument, while the others embed the keyword.
        val headline = if (state.isReseller)
            activity.getString(R.string.activation_done_reseller_plan)
        else
            activity.getString(R.string.activation_done_plan, keyword)

        // Subline: reseller note, lifetime note, or the expiry date.
        // Confirm shows the machine's local date (see ActivationDisplay).
        val expiryDate = prettyDate(ActivationDisplay.shownExpiry(state).trim())
        // Order decides precedence: reseller beats lifetime, which beats a date; a blank or "-"
        // expiry leaves the subline empty, so its row is skipped below.
        val subline = when {
            state.isReseller -> activity.getString(R.string.activation_done_reseller_note)
            isLM -> activity.getString(R.string.activation_done_lifetime)
            expiryDate.isNotBlank() && expiryDate != "-" ->
                activity.getString(R.string.activation_done_until, expiryDate)
            else -> ""
        }

        // ── Theme colors ────────────────────────────────────────────────────
        val themeRes = AppLook.dialogTheme(activity)
        // Views are built on the themed wrapper, but the colours below are resolved against the
        // activity itself.
        val themed = ContextThemeWrapper(activity, themeRes)
        val ink = resolveThemeColor(activity, R.attr.stbColorText)
        val inkSoft = resolveThemeColor(activity, R.attr.stbColorTextSoft)
        val accent = resolveThemeColor(activity, R.attr.stbColorAccent)
        val badgeText = resolveThemeColor(activity, R.attr.stbColorBadgeText)

        // ── Content ─────────────────────────────────────────────────────────
        val root = LinearLayout(themed).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            val h = showDp(activity, 24)
            val v = showDp(activity, 20)
            // Gives 24 dp at the sides, 26 dp at the top and 20 dp at the bottom.
            setPadding(h, showDp(activity, 26), h, v)
            background = GradientDrawable().apply {
                cornerRadius = showDp(activity, 20).toFloat()
                setColor(resolveThemeColor(activity, R.attr.stbColorPanel))
            }
        }

        // Soft green halo around a green disc holding the check icon.
        val disc = 58
        // Outer 84 dp halo, 58 dp disc and 34 dp icon are all centred, leaving a 13 dp halo band,
        // (84 − 58) / 2, around the disc.
        val ring = FrameLayout(themed).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // Same RGB as GREEN with alpha 0x33 (about 20 percent), giving the faint halo.
                setColor(0x3334D399)
            }
        }
        val circle = FrameLayout(themed).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(GREEN)
            }
        }
        circle.addView(
            ImageView(themed).apply {
                setImageResource(R.drawable.ic_activation_check)
            },
            FrameLayout.LayoutParams(showDp(activity, 34), showDp(activity, 34), Gravity.CENTER)
        )
        ring.addView(
            circle,
            FrameLayout.LayoutParams(showDp(activity, disc), showDp(activity, disc), Gravity.CENTER)
        )
        root.addView(ring, LinearLayout.LayoutParams(showDp(activity, 84), showDp(activity, 84)))

        root.addView(TextView(themed).apply {
            setText(R.string.activation_done_title)
            setTextColor(ink)
            textSize = 21f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = showDp(activity, 14) })

        root.addView(TextView(themed).apply {
            text = keyword.uppercase()
            setTextColor(badgeText)
            textSize = 12.5f
            setLetterSpacing(0.1f)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                // A 999 dp radius exceeds half the badge height, so both ends render fully round.
                cornerRadius = showDp(activity, 999).toFloat()
                setColor(accent)
            }
            setPadding(showDp(activity, 14), showDp(activity, 6), showDp(activity, 14), showDp(activity, 6))
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = showDp(activity, 12) })

        root.addView(TextView(themed).apply {
            text = headline
            setTextColor(inkSoft)
            textSize = 15f
            gravity = Gravity.CENTER
            setLineSpacing(showDp(activity, 2).toFloat(), 1f)
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = showDp(activity, 14) })

        if (subline.isNotBlank()) {
            root.addView(TextView(themed).apply {
                text = subline
                // Lifetime and reseller notes use the soft ink, while an actual expiry date uses
                // the main ink to stand out.
                setTextColor(if (isLM || state.isReseller) inkSoft else ink)
                textSize = 14f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = showDp(activity, 6) })
        }

        val okButton = Button(themed).apply {
            setText(R.string.activation_done_ok)
            // Keeps the string's own casing instead of the button default.
            isAllCaps = false
            setTextColor(badgeText)
            textSize = 15f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setBackgroundResource(R.drawable.bg_button_accent)
        }
        root.addView(okButton, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            showDp(activity, 48)
        ).apply { topMargin = showDp(activity, 22) })

        val dialog = AppDialogBuilder(activity, themeRes)
            .setView(root)
            .create()
        // The listener is attached after create() because it needs the dialog reference.
        okButton.setOnClickListener { dialog.dismiss() }
        dialog.show()
        // The transparent window background lets the panel's rounded corners show instead of a
        // rectangle behind them.
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val maxWidth = activity.resources.displayMetrics.widthPixels - showDp(activity, 40)
            // Width is min(screen width − 40 dp, 420 dp), e.g. a 720 px screen at density 2 gives
            // min(640, 840) = 640 px.
            setLayout(minOf(maxWidth, showDp(activity, 420)), WindowManager.LayoutParams.WRAP_CONTENT)
        }
        // Focus starts on the only control, so key navigation can dismiss the dialog straight
        // away.
        okButton.requestFocus()
    }
}
