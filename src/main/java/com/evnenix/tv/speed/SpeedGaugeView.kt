package com.evnenix.tv.speed

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.evnenix.tv.R
import com.evnenix.tv.resolveThemeColor
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The speed-test dial: a 240° arc from 0 to [MAX_MBPS] on a square-root scale (so the common
 * 1–30 Mbps range gets most of the sweep), filled in the accent up to the current value, with
 * a needle and the scale's marks.
 */
class SpeedGaugeView(context: Context) : View(context) {

    private var value = 0.0
    private var animator: ValueAnimator? = null
    private val density = resources.displayMetrics.density
    private val oval = RectF()
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = resolveThemeColor(context, R.attr.stbColorBorder)
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = resolveThemeColor(context, R.attr.stbColorAccent)
    }
    private val needle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeCap = Paint.Cap.ROUND
        color = resolveThemeColor(context, R.attr.stbColorText)
    }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = resolveThemeColor(context, R.attr.stbColorTextMuted)
    }

    /** Back to 0 at once, stopping any sweep. */
    fun reset() {
        animator?.cancel()
        value = 0.0
        invalidate()
    }

    /** Sweeps from the shown value to [mbps] over [durationMs]. */
    fun animateTo(mbps: Double, durationMs: Long) {
        animator?.cancel()
        animator = ValueAnimator.ofFloat(value.toFloat(), mbps.coerceAtLeast(0.0).toFloat()).apply {
            duration = durationMs
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                value = (it.animatedValue as Float).toDouble()
                invalidate()
            }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val stroke = 14 * density
        track.strokeWidth = stroke
        fill.strokeWidth = stroke
        needle.strokeWidth = 4 * density
        label.textSize = 11 * density
        val radius = min(width / 2f, height * 0.62f) - stroke
        if (radius <= 0f) return
        val cx = width / 2f
        val cy = height * 0.62f
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius)
        canvas.drawArc(oval, START_DEG, SWEEP_DEG, false, track)
        val fraction = fractionOf(value)
        if (fraction > 0f) canvas.drawArc(oval, START_DEG, SWEEP_DEG * fraction, false, fill)
        for (mark in MARKS) {
            val angle = Math.toRadians((START_DEG + SWEEP_DEG * fractionOf(mark)).toDouble())
            val r = radius - stroke * 1.9f
            canvas.drawText(
                mark.toInt().toString(),
                cx + (r * cos(angle)).toFloat(),
                cy + (r * sin(angle)).toFloat() + label.textSize / 3,
                label,
            )
        }
        val angle = Math.toRadians((START_DEG + SWEEP_DEG * fraction).toDouble())
        val tip = radius - stroke
        canvas.drawLine(cx, cy, cx + (tip * cos(angle)).toFloat(), cy + (tip * sin(angle)).toFloat(), needle)
        canvas.drawCircle(cx, cy, 6 * density, needle)
    }

    private fun fractionOf(mbps: Double): Float = sqrt(mbps.coerceIn(0.0, MAX_MBPS) / MAX_MBPS).toFloat()

    private companion object {
        const val MAX_MBPS = 100.0
        const val START_DEG = 150f
        const val SWEEP_DEG = 240f
        val MARKS = doubleArrayOf(0.0, 5.0, 10.0, 25.0, 50.0, 100.0)
    }
}
