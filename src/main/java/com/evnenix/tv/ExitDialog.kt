package com.evnenix.tv

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.evnenix.tv.model.AppStyleMode

/**
 * The branded "close EvneNix?" card shown for Back on the home screen. Its card shape is shared
 * with other in-app prompts (the next-episode countdown) through [cardBackground].
 */
object ExitDialog {

    /** Shows the card; Exit runs [onExit], Cancel and Back just close it. */
    fun show(activity: Activity, onExit: () -> Unit) {
        if (activity.isFinishing) return
        fun dp(value: Int): Int = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), activity.resources.displayMetrics,
        ).toInt()
        val style = AppLook.style(activity)
        val accent = resolveThemeColor(activity, R.attr.stbColorAccent)
        val textColor = resolveThemeColor(activity, R.attr.stbColorText)
        val muted = resolveThemeColor(activity, R.attr.stbColorTextMuted)

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(32), dp(26), dp(32), dp(24))
            background = cardBackground(activity, style, accent, ::dp)
        }
        card.addView(ImageView(activity).apply { setImageResource(R.drawable.exit_logo_round) },
            LinearLayout.LayoutParams(dp(64), dp(64)))
        card.addView(TextView(activity).apply {
            setText(R.string.exit_dialog_title)
            textSize = 22f
            setTypeface(Typeface.DEFAULT_BOLD)
            setTextColor(textColor)
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        card.addView(TextView(activity).apply {
            setText(R.string.exit_dialog_message)
            textSize = 15f
            setTextColor(muted)
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })

        val buttons = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        val cancel = button(activity, R.string.exit_dialog_cancel, 0x33FFFFFF, textColor, ::dp)
        val exit = button(activity, R.string.exit_dialog_confirm, accent, LayoutAccent.onAccent(accent), ::dp)
        buttons.addView(cancel, LinearLayout.LayoutParams(0, dp(48), 1f))
        buttons.addView(exit, LinearLayout.LayoutParams(0, dp(48), 1f).apply { marginStart = dp(14) })
        card.addView(buttons, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(20) })

        cancel.setOnClickListener { dialog.dismiss() }
        exit.setOnClickListener {
            dialog.dismiss()
            AppLogging.i("EvneNix", "exit_dialog_confirmed")
            onExit()
        }
        dialog.setContentView(card, ViewGroup.LayoutParams(dp(460), ViewGroup.LayoutParams.WRAP_CONTENT))
        // The card draws its own shape; the window stays see-through around it.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        AppFontScaleHelper.applyToViewTree(card)
        dialog.show()
        // Cancel takes focus first, so a stray OK does not close the app.
        cancel.requestFocus()
    }

    /** The card shape of the current [style], with [accent] as its edge colour. */
    fun cardBackground(activity: Activity, style: AppStyleMode, accent: Int, dp: (Int) -> Int): Drawable {
        val panel = resolveThemeColor(activity, R.attr.stbColorPanel)
        return when (style) {
            AppStyleMode.RETRO -> RetroLook.frame(dp)
            // Broadcast: a square slate plate under an accent strip, like a lower third.
            AppStyleMode.BROADCAST -> LayerDrawable(
                arrayOf<Drawable>(ColorDrawable(accent), ColorDrawable(OnAirColors.SLATE_DEEP)),
            ).apply { setLayerInset(1, 0, dp(4), 0, 0) }
            else -> GradientDrawable().apply {
                cornerRadius = dp(
                    when (style) {
                        AppStyleMode.CINEMA, AppStyleMode.VIVID -> 28
                        AppStyleMode.EDITORIAL -> 0
                        else -> 18
                    },
                ).toFloat()
                setColor(panel)
                // The accent at 40% alpha outlines the card.
                setStroke(dp(2), (accent and 0x00FFFFFF) or 0x66000000)
            }
        }
    }

    private fun button(activity: Activity, label: Int, fill: Int, color: Int, dp: (Int) -> Int): TextView =
        TextView(activity).apply {
            setText(label)
            textSize = 17f
            setTypeface(Typeface.DEFAULT_BOLD)
            setTextColor(color)
            gravity = Gravity.CENTER
            isFocusable = true
            isClickable = true
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply {
                    cornerRadius = dp(24).toFloat()
                    setColor(fill)
                    setStroke(dp(2), Color.WHITE)
                })
                addState(intArrayOf(), GradientDrawable().apply {
                    cornerRadius = dp(24).toFloat()
                    setColor(fill)
                })
            }
        }
}
