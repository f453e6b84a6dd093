/*
 * Draws a circular track with a progress arc that starts at the top, plus a centred large label
 * and an optional small label below it. set() stores the clamped fraction, the texts and the arc
 * colour, then invalidates the view. A non-null arcOverride replaces the arc colour and switches
 * the track to translucent white on the next draw. All stroke, padding and text sizes scale from
 * the smaller side of the view, so the ring stays round and centred in any shape.
 */
package com.evnenix.tv.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import com.evnenix.tv.R
import com.evnenix.tv.resolveThemeColor
import kotlin.math.min

// Anel com arco de progresso e texto central (número grande + sufixo pequeno).
class DaysRingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Kept within 0 to 1 by set(); at 0 only the track is drawn.
     */
    private var fraction = 0f
    /**
     * Shown until set() is first called.
     */
    private var bigText = "?"
    private var smallText = ""

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.BUTT
        color = resolveThemeColor(context, R.attr.stbColorBorder)
    }
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = resolveThemeColor(context, R.attr.stbColorAccent)
    }
    private val bigPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = resolveThemeColor(context, R.attr.stbColorText)
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }
    private val smallPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = resolveThemeColor(context, R.attr.stbColorTextMuted)
        textAlign = Paint.Align.CENTER
    }
    private val bounds = RectF()
    /**
     * The theme track colour is captured once so onDraw can restore it after the override is
     * cleared.
     */
    private val trackColor = trackPaint.color
    /**
     * Remembers the last colour from set(), because onDraw overwrites arcPaint.color while an
     * override is active.
     */
    private var baseArcColor = arcPaint.color

    // Cor do arco que prevalece sobre a definida em set(); com ela, a trilha fica branca translúcida.
    var arcOverride: Int? = null
        set(value) { if (field != value) { field = value; invalidate() } }

    fun set(fraction: Float, big: String, small: String, arcColor: Int) {
        // e.g. 1.4 becomes 1.0, a full ring, and -0.2 becomes 0, no arc.
        this.fraction = fraction.coerceIn(0f, 1f)
        this.bigText = big
        this.smallText = small
        arcPaint.color = arcColor
        baseArcColor = arcColor
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val override = arcOverride
        // Both colours are reapplied on every draw, so setting arcOverride back to null restores
        // the normal look.
        arcPaint.color = override ?: baseArcColor
        trackPaint.color = if (override != null) 0x33FFFFFF else trackColor   // branco com baixa alfa
        val size = min(width, height).toFloat()
        // A view with zero width or height draws nothing.
        if (size <= 0f) return
        val stroke = size * 0.11f
        trackPaint.strokeWidth = stroke
        arcPaint.strokeWidth = stroke
        // Insetting by half the stroke keeps the stroke inside the square; e.g. size 200 gives
        // stroke 22 and pad 12.
        val pad = stroke / 2f + 1f
        bounds.set(
            (width - size) / 2f + pad,
            (height - size) / 2f + pad,
            (width + size) / 2f - pad,
            (height + size) / 2f - pad
        )
        canvas.drawOval(bounds, trackPaint)
        if (fraction > 0f) {
            // Arco a partir do topo (-90deg), proporcional a fraction.
            canvas.drawArc(bounds, -90f, fraction * 360f, false, arcPaint)
        }
        // Labels longer than 3 characters shrink; at size 200, "365" is drawn at 54 px and "1000"
        // at 40 px.
        bigPaint.textSize = size * (if (bigText.length > 3) 0.20f else 0.27f)
        smallPaint.textSize = size * 0.095f
        val cx = width / 2f
        val cy = height / 2f
        val bigMetrics = bigPaint.fontMetrics
        val smallMetrics = smallPaint.fontMetrics
        val bigH = bigMetrics.descent - bigMetrics.ascent
        // An empty small label adds no height or gap, so the large text is centred alone.
        val smallH = if (smallText.isEmpty()) 0f else (smallMetrics.descent - smallMetrics.ascent)
        val gap = if (smallText.isEmpty()) 0f else size * 0.01f
        val total = bigH + gap + smallH
        // Top of the combined text block; each baseline is its top minus its ascent, which is
        // negative.
        val top = cy - total / 2f
        canvas.drawText(bigText, cx, top - bigMetrics.ascent, bigPaint)
        if (smallText.isNotEmpty()) {
            canvas.drawText(smallText, cx, top + bigH + gap - smallMetrics.ascent, smallPaint)
        }
    }
}
