/*
 * Shows a non-cancelable dialog warning that a subscription ends soon, built entirely in code
 * under the app's dialog theme. The remaining day count picks an urgency colour, which tints the
 * countdown ring and the active-until line; it also picks the ring text and the title string. The
 * ring and header sit side by side above a body message and a row of two buttons, all inside a
 * ScrollView. Both buttons dismiss the dialog, and the single dismiss listener turns that into the
 * onDismiss callback, while Renew also calls onRenew. The final window gets a rounded background
 * and a width capped at 560dp.
 */
package com.evnenix.tv.main

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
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

internal object ExpiryReminderNotice
{
    // Colour ints used as the urgency colour; the when block in show chooses between them.
    private const val RED = -0x78E8F
    private const val AMBER = -0x440DC

    /**
     * Shows the subscription-expiry "end is approaching" notice. Closing the dialog through either
     * button runs [onDismiss]; the dialog is not cancelable.
     * "Renew now" additionally runs [onRenew] after dismissing.
     */
    fun show(
        activity: Activity,
        days: Int,
        dateLabel: String,
        onRenew: () -> Unit,
        onDismiss: () -> Unit,
    )
    {
        // A finishing activity can no longer host the dialog.
        if (activity.isFinishing) return

        val dialogTheme = AppLook.dialogTheme(activity)
        val t = ContextThemeWrapper(activity, dialogTheme)

        val textColor = resolveThemeColor(activity, R.attr.stbColorText)
        val softColor = resolveThemeColor(activity, R.attr.stbColorTextSoft)
        val onAccent = resolveThemeColor(activity, R.attr.stbColorBadgeText)
        // Three days or fewer selects RED, including zero and negative counts; four or more
        // selects AMBER. For example, days = 3 gives RED and days = 4 gives AMBER.
        val urgency = when
        {
            days <= 3 -> RED
            else -> AMBER
        }

        // Compact "countdown" cell: a ring with the remaining days inside (or the word "today").
        val ring = LinearLayout(t).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // The fill keeps the urgency colour's RGB bits and replaces its alpha with 0x1F,
            // giving a faint disc inside a 5dp stroke of the full colour.
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0x1F000000
                .toInt() or (urgency and 0x00FFFFFF)); setStroke(dp(activity, 5), urgency) }
        }
        // Zero or fewer days shows a single word; otherwise the count is shown large with a unit
        // label under it.
        if(days <= 0)
        {
            ring.addView(TextView(t).apply {
                setText(R.string.expiry_notice_today); setTextColor(textColor); textSize = 15f
                setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER; includeFontPadding = false
            })
        }
        else
        {
            ring.addView(TextView(t).apply {
                text = days.toString(); setTextColor(textColor); textSize = 26f; setTypeface(
                typeface, Typeface.BOLD
            ); gravity = Gravity.CENTER; includeFontPadding = false
            })
            ring.addView(TextView(t).apply {
                // Only exactly 1 uses the singular unit string; 2 or more use the plural one.
                setText(if(days == 1) R.string.expiry_notice_day else R.string.expiry_notice_days)
                setTextColor(softColor); textSize = 11.5f; gravity = Gravity.CENTER; includeFontPadding =
                false
            })
        }

        // 0 and 1 have their own titles. Every other value goes through the format string with
        // days as its argument; for example, 5 gives the in-days title filled with 5.
        val title =
            when(days)
            {
                0 -> activity.getString(R.string.expiry_reminder_ends_today_title)
                1 -> activity.getString(R.string.expiry_reminder_ends_tomorrow_title)
                else -> activity.getString(R.string.expiry_reminder_ends_in_days_title, days)
            }
        // Header: large title + the active-until date line below it, both beside the ring.
        val header = LinearLayout(t).apply {
            orientation = LinearLayout.VERTICAL
        }
        header.addView(TextView(t).apply {
            text = title; setTextColor(textColor); textSize = 20f; setTypeface(typeface, Typeface.BOLD)
            setLineSpacing(dp(activity, 1).toFloat(), 1f)
        })
        // The date line and its 4dp top margin are skipped entirely when the label is blank.
        if(dateLabel.isNotBlank()) header.addView(TextView(t).apply {
            setText(activity.getString(R.string.expiry_notice_active_until, dateLabel))
            setTextColor(urgency); textSize = 15f; setTypeface(
            typeface, Typeface.BOLD
        )
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(activity, 4) })

        val headerRow = LinearLayout(t).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        headerRow.addView(ring, LinearLayout.LayoutParams(dp(activity, 76), dp(activity, 76)))
        // Zero width with weight 1 lets the header take all the space left after the 76dp ring and
        // 16dp margin, so long titles wrap instead of pushing the ring aside.
        headerRow.addView(header, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(activity, 16) })

        val body = LinearLayout(t).apply { orientation = LinearLayout.VERTICAL }
        body.addView(headerRow)
        body.addView(TextView(t).apply {
            setText(R.string.expiry_notice_body)
            setTextColor(softColor); textSize = 15f; setLineSpacing(dp(activity, 3).toFloat(), 1f)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(activity, 16) })

        // Declared ahead of the buttons so they can dismiss it.
        lateinit var dialog: AlertDialog

        val buttons = LinearLayout(t).apply { orientation = LinearLayout.HORIZONTAL; gravity =
            Gravity.CENTER_VERTICAL }
        val later = Button(t).apply {
            setText(R.string.expiry_notice_later); isAllCaps = false; setTextColor(textColor)
            maxLines = 1
            setBackgroundResource(R.drawable.bg_button)
            setPadding(dp(activity, 18), 0, dp(activity, 18), 0)
            setOnClickListener { dialog.dismiss() } // onDismiss runs via setOnDismissListener
        }
        val renew = Button(t).apply {
            setText(R.string.expiry_notice_renew); isAllCaps = false; setTextColor(onAccent)
            maxLines = 1
            setTypeface(typeface, Typeface.BOLD)
            setBackgroundResource(R.drawable.bg_button_accent)
            setPadding(dp(activity, 16), 0, dp(activity, 16), 0)
            // Renew closes the dialog too, so onDismiss fires through the listener for this button
            // as well as for Later.
            setOnClickListener { dialog.dismiss(); onRenew() }
        }
        // Weights 1 and 1.4 split the row left after the 10dp gap: Renew gets 1.4/2.4, about 58%,
        // and Later about 42%.
        buttons.addView(later, LinearLayout.LayoutParams(0, dp(activity, 46), 1f))
        buttons.addView(
            renew,
            LinearLayout.LayoutParams(
                0,
                dp(activity, 46),
                1.4f
            ).apply { marginStart = dp(activity, 10) })
        body.addView(buttons,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(activity, 20) })

        // The ScrollView wraps everything so the buttons stay reachable when the text is taller
        // than the window.
        val root = ScrollView(t).apply { addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); setPadding(dp(activity, 24), dp(activity, 22), dp(activity, 24), dp(activity, 22)) }

        // Created only after both buttons exist, which fills the lateinit they dismiss in their
        // click handlers.
        dialog = AppDialogBuilder(t, dialogTheme).setView(root).create()
        dialog.setCancelable(false) // must be dismissed via a button
        // This listener is the only place onDismiss is called, and every dismiss() call, from
        // either button, reaches it.
        dialog.setOnDismissListener { onDismiss() }
        // Focus starts on the accent Renew button rather than Later.
        dialog.setOnShowListener { renew.requestFocus() }
        dialog.show()

        // Width is min(screen width - 40dp, 560dp); on a 1280px screen at density 1.0 that is
        // min(1240, 560) = 560px. The layout is applied after show().
        dialog.window?.run { setBackgroundDrawable(ContextCompat.getDrawable(t, R.drawable.bg_dialog_rounded)); setLayout(minOf(activity.resources.displayMetrics.widthPixels - dp(activity, 40), dp(activity, 560)), ViewGroup.LayoutParams.WRAP_CONTENT) }
    }

    // Converts a dp value to pixels using the activity's density.
    private fun dp(activity: Activity, value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()
}
