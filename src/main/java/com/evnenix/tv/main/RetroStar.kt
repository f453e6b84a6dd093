/*
 * Draws a star glyph with a drop shadow, either as a Drawable or as an inline text span. Each
 * wrapper builds its own Paint through paint() and draws through draw(), which measures the glyph
 * into one shared Rect and centers it on a point.
 */
package com.evnenix.tv.main

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.text.style.ReplacementSpan
import com.evnenix.tv.LayoutAccent

/**
 * Hvězda ★ kreslená se stínem; stejný Paint slouží pro Drawable i Span.
 */
object RetroStar {

    private const val GLYPH = "★"
    val COLOR: Int get() = LayoutAccent.retro(0xFFFFC24A.toInt())

    /** Stín má poloměr 0.055× a svislý posun 0.02× velikosti glyphu. */
    fun paint(sizePx: Float): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = COLOR
        textSize = sizePx
        textAlign = Paint.Align.CENTER
        setShadowLayer(sizePx * 0.055f, 0f, sizePx * 0.02f, LayoutAccent.retroBlue(0xCC0B1F5C.toInt()))
    }

    /**
     * This Rect is reused by every draw() call from both wrappers, and each getTextBounds
     * overwrites it.
     */
    private val bounds = Rect()

    fun draw(canvas: Canvas, p: Paint, cx: Float, cy: Float) {
        p.getTextBounds(GLYPH, 0, 1, bounds)
        // drawText takes a baseline, and the glyph bounds sit above it. For example, top -20 and
        // bottom 0 give exactCenterY -10, so the baseline becomes cy + 10 and the visual center
        // lands at cy.
        canvas.drawText(GLYPH, cx, cy - bounds.exactCenterY(), p)
    }

    /** Hvězda jako Drawable, vystředěná do svých bounds. */
    class Drawable(private val sizePx: Float) : android.graphics.drawable.Drawable() {
        private val p = paint(sizePx)
        override fun draw(canvas: Canvas) =
            RetroStar.draw(canvas, p, bounds.exactCenterX(), bounds.exactCenterY())

        override fun setAlpha(alpha: Int) { p.alpha = alpha }
        @Deprecated("Deprecated in Java") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
        override fun setColorFilter(cf: ColorFilter?) { p.colorFilter = cf }
    }

    /** Span do textu: šířka je šířka glyphu plus mezera, hvězda se kreslí svisle vystředěná. */
    class Span(private val sizePx: Float, private val gapPx: Float) : ReplacementSpan() {
        private val p = paint(sizePx)
        override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int,
                             fm: Paint.FontMetricsInt?): Int {
            // The width comes from the span's own Paint, not the text paint. fm is left untouched,
            // so the line height is not changed.
            return (p.measureText(GLYPH) + gapPx).toInt()
        }
        override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int,
                          x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
            // The Paint centers text, so adding half the glyph width starts the star at x and
            // leaves gapPx on the right.
            RetroStar.draw(canvas, this.p, x + p.measureText(GLYPH) / 2f, (top + bottom) / 2f)
        }
    }
}
