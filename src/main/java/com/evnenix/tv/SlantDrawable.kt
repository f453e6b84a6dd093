package com.evnenix.tv

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

// A filled parallelogram leaning to the right, with an optional wipe band
// of the same slant drawn along its left edge.
class SlantDrawable(
    fill: Int,
    // Zero means no wipe band is drawn.
    private val wipeWidthPx: Float = 0f,
    private val wipeColour: Int = Color.WHITE,
    private val maxLean: Float = Float.MAX_VALUE,
) : Drawable() {

    /** Whether the wipe band is drawn; redraws on change. */
    var wipe: Boolean = false
        set(value) { field = value; invalidateSelf() }

    /** Java-style form of [wipe] that the style code calls inside `apply {}`. */
    fun setWipe(on: Boolean): SlantDrawable = apply { wipe = on }

    /**
     * Mutable copy of the constructor value, so setFill can change it.
     */
    private var fill: Int = fill

    /** Changes the fill colour, redrawing only when it differs. */
    fun setFill(color: Int) {
        // Skips the redraw when the colour is unchanged.
        if (fill == color) return
        fill = color
        invalidateSelf()
    }

    /**
     * Reused across draws, so draw() allocates nothing.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private var drawAlpha: Int = 255
    private val path = Path()

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        // Nothing is painted for empty bounds.
        if (bounds.isEmpty) return

        // Horizontal lean: the height times LEAN, capped at a third of the
        // width and at maxLean (px).
        val lean = (bounds.height() * LEAN)
            .coerceAtMost(bounds.width() / 3f)
            .coerceAtMost(maxLean)

        path.reset()
        // The top edge starts lean to the right and the bottom edge ends lean to the left. For
        // example, 120x40 bounds give a lean of about 8.5 px.
        path.moveTo(bounds.left + lean, bounds.top.toFloat())
        path.lineTo(bounds.right.toFloat(), bounds.top.toFloat())
        path.lineTo(bounds.right - lean, bounds.bottom.toFloat())
        path.lineTo(bounds.left.toFloat(), bounds.bottom.toFloat())
        path.close()
        // Set on every draw because the wipe pass leaves its colour on the shared paint.
        paint.color = fill
        paint.alpha = Color.alpha(fill) * drawAlpha / 255
        canvas.drawPath(path, paint)

        // The band needs both the flag and a positive width.
        if (wipe && wipeWidthPx > 0f) {
            // A second band of the same slant along the left edge of the slab.
            path.reset()
            path.moveTo(bounds.left + lean, bounds.top.toFloat())
            path.lineTo(bounds.left + lean + wipeWidthPx, bounds.top.toFloat())
            path.lineTo(bounds.left + wipeWidthPx, bounds.bottom.toFloat())
            path.lineTo(bounds.left.toFloat(), bounds.bottom.toFloat())
            path.close()
            paint.color = wipeColour
            paint.alpha = Color.alpha(wipeColour) * drawAlpha / 255
            canvas.drawPath(path, paint)
        }
    }

    /**
     * The alpha is applied to the shared paint on each draw and the filter sits on it, so they apply to both the slab and the band.
     */
    override fun setAlpha(alpha: Int) { drawAlpha = alpha; invalidateSelf() }

    override fun setColorFilter(colourFilter: ColorFilter?) {
        paint.colorFilter = colourFilter; invalidateSelf()
    }

    /**
     * The slanted corners of the bounds stay unpainted, so the drawable is never opaque.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    companion object {
        // tan(12 deg) ~= 0.21.
        val LEAN = kotlin.math.tan(Math.toRadians(12.0)).toFloat()
    }
}
