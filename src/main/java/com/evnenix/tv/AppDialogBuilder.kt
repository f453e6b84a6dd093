package com.evnenix.tv

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * [MaterialAlertDialogBuilder] whose dialogs use the app's rounded dialog background:
 *  - never cancelled by stray touches: [setCanceledOnTouchOutside] off,
 *  - the title is centered and bold,
 *  - all buttons styled the same: a focusable accent-stroked pill. [MaterialButton]'s
 *    ripple, tint and stroke are removed so only the pill background shows.
 *
 * [create] is overridden so this behavior applies to every dialog built here.
 */
class AppDialogBuilder(context: Context, themeResId: Int) :
    MaterialAlertDialogBuilder(context, themeResId) {

    /** Whether the buttons get restyled. */
    private val tv = true

    init {
        ContextCompat.getDrawable(context, R.drawable.bg_dialog_rounded)?.let {
            setBackground(it)
        }
    }

    override fun create(): AlertDialog {
        val dialog = super.create()
        dialog.setCanceledOnTouchOutside(false)
        ImmersiveMode.apply(dialog)
        if (tv) styleButtons(context, dialog)
        return dialog
    }

    companion object {
        fun styleButtons(context: Context, dialog: AlertDialog) {
            // Forces the dialog to build its content view so the title and buttons can be found
            // below; a failure is ignored and any missing view is then skipped.
            runCatching { dialog.create() } // ensure the button bar is attached
            val d = context.resources.displayMetrics.density
            val accent = resolveThemeColor(context, com.evnenix.tv.R.attr.stbColorAccent)
            // Center the title and let it fill the width of its row.
            dialog.findViewById<TextView?>(androidx.appcompat.R.id.alertTitle)?.apply {
                gravity = android.view.Gravity.CENTER
                textAlignment = View.TEXT_ALIGNMENT_CENTER
                setTypeface(typeface, Typeface.BOLD)
                (layoutParams as? LinearLayout.LayoutParams)?.let {
                    // Width 0 with weight 1 makes the title take all space left in a horizontal
                    // LinearLayout row, so centering spans the full width.
                    it.width = 0; it.weight = 1f; layoutParams = it
                }
            }
            listOf(
                AlertDialog.BUTTON_POSITIVE,   // YES
                AlertDialog.BUTTON_NEUTRAL,
                AlertDialog.BUTTON_NEGATIVE,   // NO
            ).forEach { which ->
                val b = dialog.getButton(which) ?: return@forEach
                // StateListDrawable uses the first state that matches, in the order added. Focused
                // is checked before pressed, and the empty state set must stay last as the
                // catch-all.
                b.background = StateListDrawable().apply {
                    // Focused / pressed: a translucent white fill with an accent stroke.
                    addState(
                        intArrayOf(android.R.attr.state_focused),
                        pill(d, 0x40FFFFFF, accent, 2)
                    )
                    addState(
                        intArrayOf(android.R.attr.state_pressed),
                        pill(d, 0x40FFFFFF, accent, 2)
                    )
                    // Rest: a faint fill and stroke so the button stays visible unfocused.
                    addState(IntArray(0), pill(d, 0x1AFFFFFF, 0x33FFFFFF, 1))
                }
                // Without clearing the tint, the theme tint would recolor the pill drawables.
                b.backgroundTintList = null
                (b as? MaterialButton)?.apply {
                    rippleColor = null
                    strokeWidth = 0
                }
                b.setTextColor(if (which == AlertDialog.BUTTON_POSITIVE) accent else Color.WHITE)
                // Removes the press/elevation animation so the button stays flat on its pill.
                b.stateListAnimator = null
                b.isAllCaps = false
                b.letterSpacing = 0f
                b.setTypeface(b.typeface, Typeface.BOLD)
                // TextView.minWidth and View.minimumWidth are separate limits; both are set so
                // neither keeps a larger theme value. At density 2.0, 112 dp is 224 px.
                b.minWidth = dp(d, 112)
                b.minimumWidth = dp(d, 112)
                b.setPadding(dp(d, 22), 0, dp(d, 22), 0)
                b.minHeight = dp(d, 44)
                b.minimumHeight = dp(d, 44)
                (b as? MaterialButton)?.apply {
                    // MaterialButton insets add empty space above and below the background.
                    // Zeroing them makes the 44 dp minimum the pill's own height.
                    insetTop = 0
                    insetBottom = 0
                }
                (b.layoutParams as? android.view.ViewGroup.MarginLayoutParams)?.let { p ->
                    p.marginStart = dp(d, 6)
                    p.marginEnd = dp(d, 6)
                    p.topMargin = 0
                    p.bottomMargin = 0
                    b.layoutParams = p
                }
                // Pad the button bar and let the pills draw outside their parents' bounds.
                (b.parent as? android.view.ViewGroup)?.let { row ->
                    row.clipChildren = false
                    row.clipToPadding = false
                    row.setPadding(dp(d, 16), dp(d, 10), dp(d, 16), dp(d, 16))
                    (row.parent as? android.view.ViewGroup)?.apply {
                        // The 2 dp focus stroke can reach past the row; unclipped ancestors keep
                        // it from being cut off.
                        clipChildren = false
                        clipToPadding = false
                    }
                }
            }
        }

        private fun pill(d: Float, fill: Int, stroke: Int, strokeDp: Int): GradientDrawable =
            GradientDrawable().apply {
                // 22 dp is half the 44 dp minimum height, so both ends form full semicircles.
                cornerRadius = dp(d, 22).toFloat()
                setColor(fill)
                setStroke(dp(d, strokeDp), stroke)
            }

        /**
         * Truncates toward zero: 1 dp at density 0.75 gives 0 px, so that stroke disappears.
         */
        private fun dp(d: Float, v: Int) = (v * d).toInt()
    }
}
