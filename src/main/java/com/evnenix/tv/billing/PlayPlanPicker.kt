/*
 * Builds and shows a scrollable dialog for choosing among store plan offers, with one large
 * featured card and a list of the remaining offers below it. A fixed table keyed by the offer's
 * plan string supplies device counts, duration and device-change limits, which feed the card's
 * detail lines, the row labels and the gold styling for lifetime plans. All views are built inside
 * a local render function that reads a mutable featured offer; tapping a list row replaces that
 * offer and calls render again, rebuilding the whole content in place. Only the featured card's
 * button dismisses the dialog and hands the chosen offer to the caller.
 */
package com.evnenix.tv.billing

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import com.evnenix.tv.AppDialogBuilder
import com.evnenix.tv.AppLook
import com.evnenix.tv.R
import com.evnenix.tv.resolveThemeColor

/**
 * Dialog that lets the user pick one of the store's plan offers: one featured
 * card plus a list of the other plans.
 */
object PlayPlanPicker {

    private const val GOLD = 0xFFFBBF24.toInt()

    /**
     * Per-plan limits used for labels and detail lines; a null days value marks a plan with no
     * expiry, and a negative changes value means unlimited.
     */
    private data class Facts(
        val days: Int?,   // null = lifetime
        val devices: Int,
        val changes: Int, // allowed device changes, or -1 for unlimited
    )

    /**
     * Keyed by the offer's plan string; any plan not listed here gets no detail lines, an empty
     * short label and is never treated as lifetime.
     */
    private val FACTS = mapOf(
        "monthly" to Facts(days = 30, devices = 1, changes = 1),
        "yearly" to Facts(days = 365, devices = 1, changes = 6),
        "family" to Facts(days = 365, devices = 5, changes = 30),
        "lifetime" to Facts(days = null, devices = 1, changes = -1),
        "family_lifetime" to Facts(days = null, devices = 5, changes = -1),
    )

    /**
     * True only for plans present in the table whose days is null; the containsKey check stops an
     * unknown plan (where the lookup also yields null days) from counting as lifetime.
     */
    private fun isLifetime(plan: String): Boolean {
        val f = FACTS[plan]
        return f?.days == null && FACTS.containsKey(plan)
    }

    /**
     * Shows the picker. [onPick] receives the chosen offer after the dialog
     * has been dismissed.
     */
    fun show(activity: Activity, offers: List<StoreBilling.Offer>, onPick: (StoreBilling.Offer) -> Unit) {
        // Returning on an empty list also protects the first() fallback below, which would throw
        // on no offers.
        if (activity.isFinishing || offers.isEmpty()) return
        val dialogTheme = AppLook.dialogTheme(activity)
        val themed = ContextThemeWrapper(activity, dialogTheme)
        val cText = activity.resolveThemeColor(R.attr.stbColorText)
        val cSoft = activity.resolveThemeColor(R.attr.stbColorTextSoft)
        val cAccent = activity.resolveThemeColor(R.attr.stbColorAccent)
        val cBtnTxt = activity.resolveThemeColor(R.attr.stbColorBadgeText)
        val cPanel = activity.resolveThemeColor(R.attr.stbColorPanel)

        val root = LinearLayout(themed).apply { orientation = LinearLayout.VERTICAL }
        // Declared before render because the featured button's click handler needs the dialog,
        // which is only created after the first render.
        lateinit var dialog: AlertDialog
        // Captured by render and reassigned by row clicks; the yearly offer is featured first when
        // present, else the first offer in the list.
        var featured = offers.firstOrNull { it.plan == "yearly" } ?: offers.first()

        fun render() {
            // Each call rebuilds the content from scratch, so a row click never leaves stale views
            // from the previous featured offer.
            root.removeAllViews()
            fun txt(s: String, color: Int = cText, size: Float = 14f, bold: Boolean = false) = TextView(themed).apply {
                text = s
                setTextColor(color)
                textSize = size
                if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
            }
            fun lp(w: Int, h: Int, top: Int = 0) = LinearLayout.LayoutParams(w, h).apply { topMargin = top.dp(activity) }

            root.addView(txt(activity.getString(R.string.play_plans_title), size = 21f, bold = true))
            root.addView(txt(activity.getString(R.string.plan_picker_subtitle), cSoft, 13.5f),
                lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, top = 2))

            // ---- Featured plan card -------------------------------------
            val gold = isLifetime(featured.plan)
            // Lifetime plans use the gold accent everywhere on the card instead of the theme
            // accent.
            val featAccent = if (gold) GOLD else cAccent
            val card = LinearLayout(themed).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(16.dp(activity), 14.dp(activity), 16.dp(activity), 16.dp(activity))
                background = GradientDrawable().apply {
                    cornerRadius = 16.dp(activity).toFloat()
                    // tint keeps the accent's RGB and sets alpha to 26 of 255, giving a faint fill
                    // behind a full-strength stroke.
                    setColor(tint(featAccent, 26))
                    setStroke(2.dp(activity), featAccent)
                }
            }
            // The gold case is checked first, so a lifetime plan always gets the lifetime badge;
            // monthly and unknown plans fall through to an empty string and get no pill.
            val badge = when {
                gold -> activity.getString(R.string.plan_badge_lifetime)
                featured.plan == "yearly" -> activity.getString(R.string.plan_badge_popular)
                featured.plan == "family" -> activity.getString(R.string.plan_badge_family)
                else -> ""
            }
            if (badge.isNotBlank()) {
                card.addView(pill(themed, activity, badge, featAccent, if (gold) 0xFF2A1A00.toInt() else cBtnTxt),
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply { bottomMargin = 8.dp(activity) })
            }
            val priceRow = LinearLayout(themed).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.BOTTOM
            }
            // Weight 1 with zero width lets the name take the remaining space, pushing the price
            // to the right edge of the row.
            priceRow.addView(txt(featured.name, size = 20f, bold = true),
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            priceRow.addView(txt(featured.price, color = if (gold) GOLD else cText, size = 24f, bold = true))
            card.addView(priceRow)
            // Lifetime plans say the price is paid once; all others use the per-period wording.
            card.addView(txt(
                activity.getString(if (gold) R.string.plan_pay_once else R.string.plan_pay_period),
                cSoft, 12.5f,
            ).also { it.gravity = Gravity.END },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 0 })

            // One row per detail string, each a check mark in a fixed 22dp column followed by text
            // filling the rest.
            details(activity, featured.plan).forEach { line ->
                card.addView(LinearLayout(themed).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(txt("✓", featAccent, 15f, bold = true), LinearLayout.LayoutParams(22.dp(activity), LinearLayout.LayoutParams.WRAP_CONTENT))
                    addView(txt(line, size = 14.5f), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, top = 7))
            }

            val button = Button(themed).apply {
                // The label uses the offer name with a fixed brand prefix removed, so it stays
                // short enough for the single-line button.
                text = activity.getString(R.string.plan_get, featured.name.removePrefix("Brightcast ").trim())
                isAllCaps = false
                textSize = 15f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                maxLines = 1
                if (gold) {
                    setTextColor(0xFF2A1A00.toInt())
                    background = GradientDrawable().apply { cornerRadius = 12.dp(activity).toFloat(); setColor(GOLD) }
                } else {
                    setTextColor(cBtnTxt)
                    setBackgroundResource(R.drawable.bg_button_accent)
                }
                // Dismisses first, then reports the offer currently featured when the click
                // happens.
                setOnClickListener { dialog.dismiss(); onPick(featured) }
            }
            card.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48.dp(activity)).apply { topMargin = 14.dp(activity) })

            root.addView(card, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, top = 14))

            // ---- Other plans list ---------------------------------------
            val rest = offers.filterNot { it.productId == featured.productId }
            // The section header appears only when at least one other offer exists.
            if (rest.isNotEmpty()) {
                root.addView(txt(activity.getString(R.string.plan_other_plans), cSoft, 12.5f, bold = true)
                    .apply { letterSpacing = 0.06f },
                    lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, top = 16))
            }
            for (offer in rest) {
                val rowLife = isLifetime(offer.plan)
                // Focusable and clickable so the row can take focus and switch to its focused
                // background.
                val row = LinearLayout(themed).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    isFocusable = true
                    isClickable = true
                    setPadding(14.dp(activity), 11.dp(activity), 14.dp(activity), 11.dp(activity))
                    background = StateListDrawable().apply {
                        val idle = GradientDrawable().apply {
                            cornerRadius = 12.dp(activity).toFloat()
                            setColor(if (rowLife) tint(GOLD, 20) else cPanel)
                            setStroke(1.dp(activity), if (rowLife) tint(GOLD, 153) else tint(cText, 34))
                        }
                        val focused = GradientDrawable().apply {
                            cornerRadius = 12.dp(activity).toFloat()
                            setColor(if (rowLife) tint(GOLD, 36) else tint(cAccent, 26))
                            setStroke(2.dp(activity), if (rowLife) GOLD else cAccent)
                        }
                        // StateListDrawable uses the first matching state, so focused and pressed
                        // share one look and the empty state set must stay last as the fallback.
                        addState(intArrayOf(android.R.attr.state_focused), focused)
                        addState(intArrayOf(android.R.attr.state_pressed), focused)
                        addState(intArrayOf(), idle)
                    }
                    // Selecting a row swaps the featured card.
                    setOnClickListener { featured = offer; render() }
                }
                row.addView(LinearLayout(themed).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(LinearLayout(themed).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        addView(txt(offer.name.removePrefix("Brightcast ").trim(), size = 15f, bold = true))
                        // Only lifetime rows get the extra pill next to the name.
                        if (rowLife) addView(pill(themed, activity, activity.getString(R.string.plan_badge_forever), GOLD, 0xFF2A1A00.toInt()),
                            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                .apply { marginStart = 8.dp(activity) })
                    })
                    // Subtitle such as device count and duration; empty for plans missing from the
                    // table.
                    addView(txt(shortLabel(activity, offer.plan), cSoft, 12.5f))
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                row.addView(txt(offer.price, color = if (rowLife) GOLD else cText, size = 16f, bold = true))
                root.addView(row, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, top = 8))
            }

            root.addView(txt(activity.getString(R.string.plan_picker_footnote), cSoft, 12f)
                .apply { gravity = Gravity.CENTER },
                lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, top = 14))
            // Posted so focus is requested after the rebuilt views are attached, leaving the
            // featured button focused after every render.
            button.post { button.requestFocus() }
        }
        // Initial build; later builds come only from row clicks.
        render()

        // The content scrolls when it doesn't fit on the screen.
        val scroll = ScrollView(themed).apply {
            addView(root, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            setPadding(20.dp(activity), 20.dp(activity), 20.dp(activity), 18.dp(activity))
        }

        // Assigned before the dialog is shown, so it is set by the time any button click can fire.
        dialog = AppDialogBuilder(themed, dialogTheme)
            .setView(scroll)
            .create()
        // Back or outside dismissal closes the dialog without calling onPick.
        dialog.setCancelable(true)
        dialog.show()
        // Background and size are applied after show(), once the window is set up.
        dialog.window?.apply {
            setBackgroundDrawable(ContextCompat.getDrawable(themed, R.drawable.bg_dialog_rounded))
            // Screen width minus 16dp per side, capped at 520dp; e.g. 1920px at density 2 gives
            // 1920 - 64 = 1856, capped to 1040px.
            val maxW = (activity.resources.displayMetrics.widthPixels - 32.dp(activity)).coerceAtMost(520.dp(activity))
            setLayout(maxW, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

    }

    /**
     * Converts dp to pixels with truncation; e.g. 16dp at density 1.5 gives 24px, and 11dp at 1.5
     * gives 16px from 16.5.
     */
    private fun Int.dp(activity: Activity) = (this * activity.resources.displayMetrics.density).toInt()
    /**
     * Replaces the alpha byte of color with alpha (0 to 255) and keeps its RGB, e.g. tint(c, 153)
     * is c at about 60% opacity.
     */
    private fun tint(color: Int, alpha: Int) = (alpha shl 24) or (color and 0x00FFFFFF)

    /**
     * Returns "devices · duration", or an empty string when the plan is not in the table.
     */
    private fun shortLabel(activity: Activity, plan: String): String {
        val f = FACTS[plan] ?: return ""
        val dev = if (f.devices == 1) activity.getString(R.string.plan_short_one_device)
        else activity.getString(R.string.plan_short_devices, f.devices)
        // Plans with a days value show the day count; lifetime plans show the forever text.
        val dur = if (f.days != null) activity.getString(R.string.plan_short_days, f.days) ?: activity.getString(R.string.plan_short_forever) else activity.getString(R.string.plan_short_forever)
        return "$dev · $dur"
    }

    /**
     * Builds the card's detail lines in a fixed order: devices, duration, device changes, a share
     * line for lifetime plans only, then the features line. For example, yearly yields four lines
     * (one device, 365 days, 6 changes, features) and family_lifetime yields five (5 devices,
     * forever, unlimited changes, share, features).
     */
    private fun details(activity: Activity, plan: String): List<String> {
        val f = FACTS[plan] ?: return emptyList()
        val out = mutableListOf<String>()
        out.add(if (f.devices == 1) activity.getString(R.string.plan_detail_one_device) else activity.getString(R.string.plan_detail_devices, f.devices))
        out.add(if (f.days != null) activity.getString(R.string.plan_detail_days, f.days) ?: activity.getString(R.string.plan_detail_forever) else activity.getString(R.string.plan_detail_forever))
        out.add(when {
            // Negative changes mean unlimited; exactly 1 uses singular wording, and any other
            // count is formatted into the plural string.
            f.changes < 0 -> activity.getString(R.string.plan_detail_changes_unlimited)
            f.changes == 1 -> activity.getString(R.string.plan_detail_changes_one)
            else -> activity.getString(R.string.plan_detail_changes, f.changes)
        })
        // A null days value marks lifetime plans, which get the extra share line.
        if (f.days == null) out.add(activity.getString(R.string.plan_detail_share))
        out.add(activity.getString(R.string.plan_detail_features))
        return out
    }

    /**
     * Small uppercase badge with a fully rounded background; used for the featured card badge and
     * the lifetime marker on list rows.
     */
    private fun pill(themed: ContextThemeWrapper, activity: Activity, text: String, bg: Int, fg: Int): TextView =
        TextView(themed).apply {
            this.text = text.uppercase()
            setTextColor(fg)
            textSize = 10.5f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            letterSpacing = 0.08f
            background = GradientDrawable().apply { cornerRadius = 999.dp(activity).toFloat(); setColor(bg) }
            setPadding(10.dp(activity), 4.dp(activity), 10.dp(activity), 4.dp(activity))
        }
}
