/*
 * Builds a centered loading overlay: a custom-drawn striped bar with a one-line label, added to a
 * FrameLayout through attachTo, which reuses an overlay that is already a child there. scale sets
 * every size and text metric from one factor. show starts an endless 1.6-second animator whose 0
 * to 1 value is fed into the bar's phase, and each phase change redraws the bar. hide and
 * detaching from the window cancel and drop that animator.
 */
package com.evnenix.tv

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat

/**
 * Loading overlay: animated striped bar with a text label below it.
 * Styled entirely in code.
 */
class RetroLoading(context: Context) : LinearLayout(context) {

    private val bar = Bar(context)
    private val label = TextView(context)
    /**
     * Non-null only while the animation runs; show checks it together with visibility to tell
     * whether the animation is already running.
     */
    private var animator: ValueAnimator? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        isClickable = false
        isFocusable = false
        addView(bar)
        addView(label)
        label.gravity = Gravity.CENTER
        label.setTextColor(Color.WHITE)
        label.isSingleLine = true
        label.ellipsize = TextUtils.TruncateAt.END
        // If the font fails to load, the label keeps its default typeface instead of throwing.
        runCatching { ResourcesCompat.getFont(context, R.font.retro_text_semibold) }
            .getOrNull()?.let { label.typeface = it }
        // Starts hidden until show is called.
        visibility = GONE
    }

    /** Resource-free sizing from a scale factor. */
    fun scale(sx: Float) {
        background = null
        setPadding(scaled(sx, 20f), scaled(sx, 20f), scaled(sx, 20f), scaled(sx, 20f))
        bar.layoutParams = LayoutParams(scaled(sx, 440f), scaled(sx, 34f))
        label.layoutParams = LayoutParams(scaled(sx, 520f), LayoutParams.WRAP_CONTENT)
            .apply { topMargin = scaled(sx, 18f) }
        // Pixel units, so the text size follows sx directly rather than the display density.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f * sx)
        label.setShadowLayer(8f * sx, 0f, 2f * sx, 0xCC000000.toInt())
        elevation = scaled(sx, 20f).toFloat()
    }

    /**
     * Truncates toward zero, so with scale 0.75 the 34 bar height becomes 25.
     */
    private fun scaled(scale: Float, dp: Float): Int = (dp * scale).toInt()

    fun show(text: String) {
        label.text = text
        // A repeated call while running only swaps the text, so the animation does not restart.
        if (visibility == VISIBLE && animator != null) return
        visibility = VISIBLE
        bringToFront()
        // Clears any animator left over when the overlay is not VISIBLE but the animator was never
        // dropped.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1600
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            // Setting phase invalidates the bar, so it redraws on every animation frame.
            addUpdateListener { bar.phase = it.animatedValue as Float }
            start()
        }
    }

    fun hide() {
        // Makes repeated hide calls harmless.
        if (visibility == GONE) return
        visibility = GONE
        animator?.cancel()
        animator = null
    }

    override fun onDetachedFromWindow() {
        // Stops the infinite animator so it does not keep updating a view that is off screen.
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }

    private class Bar(context: Context) : View(context) {
        /**
         * Ranges from 0 to 1 while driven by the animator.
         */
        var phase = 0f
            set(value) { field = value; invalidate() }
        private val stripeA = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF3C78FF.toInt() }
        private val stripeB = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF2350D8.toInt() }
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = Color.WHITE
        }

        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            // Before layout there is no area to draw.
            if (w <= 0f || h <= 0f) return
            // Corner radius is 28% of the height; with h = 34 it is 9.52.
            val radius = h * 0.28f
            val path = Path().apply {
                addRoundRect(RectF(0f, 0f, w, h), radius, radius, Path.Direction.CW)
            }
            canvas.save()
            // Clipping keeps the stripes and fill inside the rounded shape; restore comes before
            // the border so the border is not clipped.
            canvas.clipPath(path)
            canvas.drawRect(0f, 0f, w, h, stripeB)
            // Diagonal stripes scroll while loading.
            val period = h * 1.2f
            // Each phase cycle shifts the stripes by two periods, so the loop is seamless. For
            // example, with h = 34 the period is 40.8 and phase 1 shifts by 81.6. The shift is
            // taken modulo one period, which draws the same stripes, so starting at -2h keeps the
            // left edge covered.
            var x = -2 * h + (phase * 2f * period) % period
            while (x < w + h) {
                // Each stripe is a parallelogram half a period wide, leaning right by h from its
                // bottom edge to its top edge.
                val stripe = Path().apply {
                    moveTo(x, h)
                    lineTo(x + h, 0f)
                    lineTo(x + h + period / 2f, 0f)
                    lineTo(x + period / 2f, h)
                    close()
                }
                canvas.drawPath(stripe, stripeA)
                x += period
            }
            // Fill grows between 8% and 98% width.
            fill.shader = LinearGradient(
                0f, 0f, 0f, h,
                intArrayOf(0xFFFFE36E.toInt(), 0xFFFFC21A.toInt(), 0xFFF5A300.toInt()),
                null, Shader.TileMode.CLAMP
            )
            // With w = 440, phase 0.5 fills 0.53 × 440 = 233.2 px.
            canvas.drawRect(0f, 0f, w * (0.08f + 0.9f * phase), h, fill)
            canvas.restore()
            // Border is 10% of the height but at least 2 px; h = 34 gives 3.4.
            border.strokeWidth = (h * 0.10f).coerceAtLeast(2f)
            // A stroke is centered on its path, so insetting by half the width keeps it inside the
            // view.
            val inset = border.strokeWidth / 2f
            canvas.drawRoundRect(RectF(inset, inset, w - inset, h - inset), radius, radius, border)
        }
    }

    companion object {
        /** Returns the overlay already in [parent], or adds a new centered one. */
        fun attachTo(parent: FrameLayout): RetroLoading {
            (0 until parent.childCount).map { parent.getChildAt(it) }
                .filterIsInstance<RetroLoading>().firstOrNull()?.let { return it }
            val loading = RetroLoading(parent.context)
            parent.addView(
                loading,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            )
            return loading
        }
    }
}
