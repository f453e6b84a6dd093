/*
 * Shows one shared overlay panel, centred over the activity's content view, with a text label and
 * a 0–100 bar, and hides it again after a short delay. show builds the panel through buildPanel on
 * first use and finds it by its view id after that. It then updates the label and bar and restarts
 * a single pending hide timer on the main looper. hide cancels that timer and hides the panel at
 * once. The timer and its runnable are object-level state shared by every caller, so both methods
 * are meant to run on the main thread.
 */
package com.evnenix.tv

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.ComponentActivity

/**
 * Centered label + progress overlay on the activity content; auto-hides after [AUTO_HIDE_MS].
 */
object PlayerGestureHud {
    /**
     * Each show call moves the hide this many milliseconds further out, so repeated calls during a
     * gesture keep the panel visible.
     */
    private const val AUTO_HIDE_MS = 700L
    private val handler = Handler(Looper.getMainLooper())
    private var hideRunnable: Runnable? = null

    fun show(activity: ComponentActivity, label: String, percent: Int) {
        // Returns without doing anything if the activity has no content view.
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val metrics = activity.resources.displayMetrics
        val density = metrics.density
        // Looking the panel up by id means it is added once per content view, and later calls
        // reuse it instead of stacking new panels.
        var hud = root.findViewById<View>(R.id.playerGestureHud) as? LinearLayout
        if (hud == null) {
            hud = buildPanel(activity, density)
            // Width is 190 dp in pixels, e.g. 190 × 2.0 density = 380 px, and the height wraps the
            // label and bar.
            root.addView(
                hud,
                FrameLayout.LayoutParams(
                    (190 * density).toInt(),
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER,
                )
            )
        }
        // Child order comes from buildPanel: index 0 is the label and index 1 is the bar.
        val labelView = hud.getChildAt(0) as TextView
        labelView.text = label
        val bar = hud.getChildAt(1) as ProgressBar
        // Out-of-range input is clamped to the bar max of 100, e.g. 130 shows as 100 and -5 shows
        // as 0.
        bar.progress = percent.coerceIn(0, 100)
        hud.visibility = View.VISIBLE
        // Removes the earlier timer so it cannot hide the panel while updates are still arriving.
        hideRunnable?.let { handler.removeCallbacks(it) }
        // The runnable captures this panel view and clears hideRunnable when it fires, so a later
        // hide has no stale callback to remove.
        hideRunnable = Runnable {
            hud.visibility = View.GONE
            hideRunnable = null
        }.also {
            handler.postDelayed(it, AUTO_HIDE_MS)
        }
    }

    /**
     * Cancels the pending timer first, so it does not fire after the panel has been hidden here.
     */
    fun hide(activity: ComponentActivity) {
        hideRunnable?.let { handler.removeCallbacks(it) }
        hideRunnable = null
        // If the panel was never built, the lookup returns null and nothing changes.
        activity.findViewById<View>(R.id.playerGestureHud)?.visibility = View.GONE
    }

    private fun buildPanel(activity: ComponentActivity, density: Float): LinearLayout {
        return LinearLayout(activity).apply {
            id = R.id.playerGestureHud
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(
                (16 * density).toInt(),
                (14 * density).toInt(),
                (16 * density).toInt(),
                (14 * density).toInt(),
            )
            // A translucent black rounded rectangle with a 1 dp outline in the theme's border
            // colour.
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = (14 * density)
                setColor(0xCC000000.toInt())
                setStroke(
                    (1 * density).toInt(),
                    resolveThemeColor(activity, R.attr.stbColorBorder),
                )
            }
            elevation = 12 * density

            val label = TextView(activity).apply {
                setTextColor(resolveThemeColor(activity, R.attr.stbColorText))
                textSize = 15f
                gravity = Gravity.CENTER
            }
            addView(label, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ))

            // The horizontal style gives a determinate bar, and max 100 matches the clamped
            // percent set in show.
            val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 100
                progressTintList = ColorStateList.valueOf(
                    resolveThemeColor(activity, R.attr.stbColorAccent)
                )
            }
            addView(
                bar,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (6 * density).toInt(),
                ).apply { topMargin = (10 * density).toInt() },
            )
        }
    }
}
