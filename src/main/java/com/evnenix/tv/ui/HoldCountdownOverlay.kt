package com.evnenix.tv.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.evnenix.tv.AppFontScaleHelper
import com.evnenix.tv.R
import com.evnenix.tv.resolveThemeColor

/**
 * The hold-to-download overlay: shows a countdown from four, one second per
 * step, and then a download icon. [release] reports how far the hold got.
 * If no key repeat arrives for [LOST_MS], the overlay hides itself and
 * calls [onLost].
 */
class HoldCountdownOverlay(
    private val activity: Activity,
    private val onLost: () -> Unit
) {
    /**
     * Under 1 s is EARLY, from 1 s up to 4 s is STOPPED, and 4 s or more is COMPLETE.
     */
    enum class Result { EARLY, STOPPED, COMPLETE }

    /**
     * Bound to the main looper so tick can touch views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var root: FrameLayout? = null
    private var numberText: TextView? = null
    private var iconView: ImageView? = null
    private var labelText: TextView? = null
    private var startedAt = 0L
    private var lastKeyAt = 0L

    // If the key-up never reaches us and no repeat flows for LOST_MS, give up.
    private val tick = object : Runnable {
        override fun run() {
            // Stops the chain if hide already ran while this run was queued.
            if (root == null) return
            // Last repeat at 1000 ms and a tick at 2600 ms gives 1600 > 1500, so the hold is lost.
            if (SystemClock.uptimeMillis() - lastKeyAt > LOST_MS) {
                hide()
                // Hidden first, so isShowing() is already false inside onLost.
                onLost()
                return
            }
            render()
            handler.postDelayed(this, TICK_MS)
        }
    }

    fun isShowing() = root != null

    fun start() {
        startedAt = SystemClock.uptimeMillis()
        lastKeyAt = startedAt
        // If already showing, show() keeps the existing views, and the reset startedAt restarts
        // the count.
        show()
        render()
        // Clears any pending tick so repeated start calls never run two chains.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, TICK_MS)
    }

    /** Records that the key is still held, resetting the lost timeout. */
    fun keyStillHeld() {
        lastKeyAt = SystemClock.uptimeMillis()
    }

    /** The key came up: report what the hold achieved and hide. */
    fun release(): Result {
        // Measured before hide. A release while not showing still uses the last startedAt.
        val elapsedMs = SystemClock.uptimeMillis() - startedAt
        hide()
        return when {
            // Complete only once all countdown steps have passed.
            elapsedMs >= STEPS * STEP_MS -> Result.COMPLETE
            elapsedMs < STEP_MS -> Result.EARLY
            else -> Result.STOPPED
        }
    }

    /** Hides the overlay. */
    fun cancel() {
        hide()
    }

    private fun render() {
        // Numbers count down 4 → 1, one second each; at zero the icon shows.
        val numberLeft = STEPS - ((SystemClock.uptimeMillis() - startedAt) / STEP_MS).toInt()
        if (numberLeft > 0) {
            numberText?.text = numberLeft.toString()
            numberText?.visibility = View.VISIBLE
            iconView?.visibility = View.GONE
            labelText?.setText(R.string.dlc_hold_keep)
        } else {
            numberText?.visibility = View.GONE
            iconView?.visibility = View.VISIBLE
            labelText?.setText(R.string.dlc_hold_release)
        }
    }

    private fun show() {
        if (root != null) return
        // Without a content view nothing is attached, and root stays null.
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val density = activity.resources.displayMetrics.density

        val textColor = resolveThemeColor(activity, R.attr.stbColorText)
        val accentColor = resolveThemeColor(activity, R.attr.stbColorAccent)

        // Rounded dark card with a ring in the theme's accent color.
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(density, 32), dp(density, 22), dp(density, 32), dp(density, 24))
            background = GradientDrawable().apply {
                cornerRadius = dp(density, 28).toFloat()
                setColor(0xE6101418.toInt())
                setStroke(dp(density, 2), accentColor)
            }
        }

        val numbers = TextView(activity).apply {
            setTextColor(accentColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 84f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            includeFontPadding = false
        }
        card.addView(numbers, LinearLayout.LayoutParams(dp(density, 150), dp(density, 110)))

        val icon = ImageView(activity).apply {
            setImageResource(R.drawable.ic_download)
            imageTintList = ColorStateList.valueOf(accentColor)
            scaleType = ImageView.ScaleType.FIT_CENTER
            visibility = View.GONE
            contentDescription = null
        }
        card.addView(icon, LinearLayout.LayoutParams(dp(density, 150), dp(density, 110)).apply {
            setMargins(0, dp(density, 10), 0, dp(density, 10))
        })

        val label = TextView(activity).apply {
            setTextColor(textColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        }
        card.addView(label, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = dp(density, 10)
        })

        // Full-screen, non-focusable, non-clickable host that centers the card.
        val hostView = FrameLayout(activity).apply {
            // Non-focusable and non-clickable, so the overlay takes no focus or touches from the
            // views underneath.
            isFocusable = false
            isClickable = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            // Raised elevation keeps the card drawn above sibling content.
            elevation = dp(density, 24).toFloat()
            addView(card, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ))
        }
        // Applied after the subtree exists so all children get scaled.
        AppFontScaleHelper.applyToViewTree(hostView)
        // Re-set the digit size after font scaling.
        numbers.setTextSize(TypedValue.COMPLEX_UNIT_SP, 84f)
        content.addView(hostView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        // Fields are set only after attaching, so root != null means the overlay is visible.
        root = hostView
        numberText = numbers
        iconView = icon
        labelText = label
    }

    private fun hide() {
        handler.removeCallbacks(tick)
        // A null parent skips removal, but the fields are still cleared.
        root?.let { (it.parent as? ViewGroup)?.removeView(it) }
        root = null
        numberText = null
        iconView = null
        labelText = null
    }

    /**
     * Truncates: density 1.5 × 22 = 33, and 1.5 × 7 = 10.
     */
    private fun dp(density: Float, value: Int): Int = (value * density).toInt()

    private companion object {
        const val STEP_MS = 1_000L        // one second per count: 4 to 1
        const val STEPS = 4               // numbers before the icon shows
        // The digit changes within 100 ms of each step boundary.
        const val TICK_MS = 100L
        // No key repeat for this long ends the hold.
        const val LOST_MS = 1_500L
    }
}
