package com.evnenix.tv

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ReplacementSpan

/**
 * List-screen rows get vector indicators drawn on the canvas instead of relying
 * on the font to ship the `★` / `◷` glyphs. The marker character stays on the
 * title and [IconSpan] replaces it when drawn.
 */
object ListIcons {

    /** Marker chars carried on the TITLE so every row kind shares one layout path. */
    const val STAR = "★"
    const val HISTORY = "◷"

    enum class Icon { STAR, HISTORY }

    /** Gold used for the markers, taken through the retro skin accent. */
    val GOLD: Int
        get() = LayoutAccent.retro(0xFFFFC24A.toInt())

    /** Prefix [title] with the marker. */
    fun favourite(title: CharSequence): String = "$STAR  ${strip(title)}"
    fun history(title: CharSequence): String = "$HISTORY  ${strip(title)}"

    /** The row's title with any marker stripped. */
    fun strip(title: CharSequence): String =
        title.toString().trimStart().removePrefix(STAR).removePrefix(HISTORY).trimStart()

    /**
     * Marks the favourites and history aggregate rows of the live list; other
     * rows are returned unchanged.
     */
    fun liveTitle(id: String?, title: CharSequence): CharSequence = when (id) {
        "__favorites__" -> decorate(favourite(title))
        "__history__" -> decorate(history(title))
        else -> title
    }

    /**
     * Same as liveTitle, but matches the ids of the movie list's favourites and history rows.
     */
    fun movieTitle(id: String?, title: CharSequence): CharSequence = when (id) {
        "__movie_favorites__" -> decorate(favourite(title))
        "__movie_history__" -> decorate(history(title))
        else -> title
    }

    /**
     * Replace a marker-led title's marker char with a drawn [IconSpan] in
     * [colour]. Titles without a marker are returned unchanged.
     */
    fun decorate(text: CharSequence, colour: Int = GOLD): CharSequence {
        val s = text.toString()
        val icon = when {
            s.startsWith(STAR) -> Icon.STAR
            s.startsWith(HISTORY) -> Icon.HISTORY
            else -> return text
        }
        return SpannableString(text).apply {
            // Both markers are a single UTF-16 char, so the span covers only index 0.
            setSpan(IconSpan(icon, colour), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * The marker drawn as a vector in a square one text size wide, in place of
     * the marker character.
     */
    class IconSpan(private val icon: Icon, private val colour: Int) : ReplacementSpan() {

        private fun side(paint: Paint): Float = paint.textSize * 1.0f

        override fun getSize(
            paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?,
        ): Int {
            // Fills fm with the paint's own metrics, so the row keeps the text's line height
            // instead of the icon's.
            if (fm != null) paint.getFontMetricsInt(fm)
            // The width equals the text size, e.g. 24px text gives a 24px square.
            return side(paint).toInt()
        }

        private val bounds = android.graphics.Rect()
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)

        override fun draw(
            canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float,
            top: Int, y: Int, bottom: Int, paint: Paint,
        ) {
            val side = side(paint)
            val cy = (top + bottom) / 2f
            val cx = x + side / 2f
            // p is shared by every draw and the star branch sets text properties, so it is reset
            // each time.
            p.reset()
            p.isAntiAlias = true
            p.color = colour
            when (icon) {
                Icon.STAR -> {
                    p.style = Paint.Style.FILL
                    // centred on the glyph's own ink box; `drawText` draws at a baseline
                    p.textSize = side * 1.05f
                    p.textAlign = Paint.Align.CENTER
                    p.typeface = paint.typeface
                    p.getTextBounds(STAR, 0, 1, bounds)
                    // Moves the baseline so the glyph's ink centre, not its baseline, lands on cy.
                    canvas.drawText(STAR, cx, cy - bounds.exactCenterY(), p)
                }
                Icon.HISTORY -> drawHistory(canvas, cx, cy, side * 0.92f)
            }
        }

        /** An open clock: a sweeping arc, a leading arrowhead, and the two hands. */
        private fun drawHistory(canvas: Canvas, cx: Float, cy: Float, size: Float) {
            val r = size * 0.40f
            p.style = Paint.Style.STROKE
            p.strokeWidth = size * 0.11f
            p.strokeCap = Paint.Cap.ROUND
            p.strokeJoin = Paint.Join.ROUND
            // leaves a gap on the left
            val oval = android.graphics.RectF(cx - r, cy - r, cx + r, cy + r)
            // Angles run clockwise from +x. The arc starts at 125° and sweeps 300° the other way,
            // ending at 185°, which leaves a 60° gap around 180°.
            canvas.drawArc(oval, 125f, -300f, false, p)
            // arrowhead at the head of the arc, pointing along the sweep
            val a0 = Math.toRadians((125f - 300f).toDouble())
            val tx = Math.cos(a0).toFloat() * r + cx
            val ty = Math.sin(a0).toFloat() * r + cy
            // tangent in the sweep direction
            val tdx = Math.sin(a0).toFloat()
            val tdy = -Math.cos(a0).toFloat()
            val ah = size * 0.22f
            val path = Path()
            // The base is found by stepping back ah along the tangent. (wx, wy) is perpendicular
            // to it, and spreads the two wings by 0.75·ah on each side.
            val bx = tx - tdx * ah
            val by = ty - tdy * ah
            val wx = tdy * ah * 0.75f
            val wy = tdx * ah * 0.75f
            path.moveTo(bx + wx, by - wy)
            path.lineTo(tx, ty)
            path.lineTo(bx - wx, by + wy)
            canvas.drawPath(path, p)
            // the two hands
            canvas.drawLine(cx, cy, cx, cy - r * 0.55f, p)
            canvas.drawLine(cx, cy, cx + r * 0.42f, cy + r * 0.30f, p)
        }
    }
}
