/*
 * Draws a vertical rail with one rounded side, filled with a horizontal gradient and outlined,
 * with a word in its middle and a triangular arrow above and below. The right flag mirrors the
 * bulge, the gradient, the text rotation and the arrow direction. The word and typeface are read
 * on each draw.
 */
package com.evnenix.tv.main

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View

import com.evnenix.tv.LayoutAccent

/**
 * Senkrechter Balken, auf den das Wort geschrieben wird, mit Pfeilen darüber und darunter.
 */
class RetroRail(context: Context, private val right: Boolean) : View(context) {
    /**
     * Plain property without a setter, so changing it does not redraw the view by itself.
     */
    var word: String = ""

    var typeface: Typeface? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        textAlign = Paint.Align.CENTER
    }

    private val arrow = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = LayoutAccent.retro(0xFFFF8A1F.toInt()) }
    private val panel = Paint(Paint.ANTI_ALIAS_FLAG)
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = LayoutAccent.retroBlue(0x57AAC3FF)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Balken mit Farbverlauf und Rand.
        val bulge = w * 0.26f
        // The gradient runs from the first colour at the rail's flat side to the second at its
        // rounded side.
        panel.shader = LinearGradient(
            if (right) w else 0f, 0f, if (right) 0f else w, 0f,
            LayoutAccent.retroBlue(0x297899FF),
            LayoutAccent.retroBlue(0x0F7899FF),
            Shader.TileMode.CLAMP
        )
        // The rect reaches bulge past the view on one side, so those corners fall outside the view
        // and only the other side shows rounded. Example: w=100 with right false gives bulge 26
        // and a rect from -26 to 100.
        val rect = RectF(if (right) 0f else -bulge, 0f, if (right) w + bulge else w, h)
        canvas.drawRoundRect(rect, bulge, bulge, panel)
        // The stroke scales with width but never drops below 1 px, e.g. w=50 gives 0.6, which is
        // raised to 1.
        edge.strokeWidth = (w * 0.012f).coerceAtLeast(1f)
        canvas.drawRoundRect(rect, bulge, bulge, edge)

        // Reines ASCII wird Buchstabe für Buchstabe untereinander gesetzt, sonst wird das Wort gedreht.
        paint.typeface = typeface
        paint.textSize = w * 0.40f
        val letterSpace = paint.textSize * 1.08f
        val hasUnsupported = word.any { it.code >= 0x80 }
        val arrowHalf = w * 0.30f
        if (hasUnsupported) {
            canvas.save()
            val cx = w / 2
            // Rotates about the view centre. Right turns the text clockwise, left
            // counter-clockwise, and the baseline offset of textSize/3 roughly centres the glyphs
            // on the axis.
            canvas.rotate(if (right) 90f else -90f, cx, h / 2)
            canvas.drawText(word, cx, h / 2 + paint.textSize / 3, paint)
            canvas.restore()
            // After rotation the text width becomes its vertical extent, so the arrows sit 1.2
            // arrow-halves beyond each end.
            val textHalf = paint.measureText(word) / 2
            drawArrow(w, arrowHalf, canvas, h / 2 - textHalf - arrowHalf * 1.2f)
            drawArrow(w, arrowHalf, canvas, h / 2 + textHalf + arrowHalf * 1.2f)
        } else {
            val letters = word.toCharArray()
            // Example: w=100 gives text size 40 and step 43.2, so a 5-letter word spans 216 px
            // centred on h/2.
            val totalHeight = letterSpace * letters.size
            val startY = h / 2 - totalHeight / 2
            // drawText places glyphs on their baseline, so the first baseline lies one text size
            // below startY.
            var y = startY + paint.textSize
            drawArrow(w, arrowHalf, canvas, startY - arrowHalf * 1.3f)
            // Spaces draw nothing but still advance y, leaving a gap.
            letters.forEach { letter ->
                if (letter != ' ') canvas.drawText(letter.toString(), w / 2, y, paint)
                y += letterSpace
            }
            drawArrow(w, arrowHalf, canvas, startY + totalHeight + arrowHalf * 0.9f)
        }
    }

    /**
     * Draws a closed triangle centred on cx and cy, half tall. Its tip lies 0.45·half past the
     * centre and its base 0.35·half behind, pointing right or left according to right.
     */
    private fun drawArrow(w: Float, half: Float, canvas: Canvas, cy: Float) {
        val path = Path()
        val cx = w / 2
        if (right) {
            path.moveTo(cx - half * 0.35f, cy - half / 2)
            path.lineTo(cx + half * 0.45f, cy)
            path.lineTo(cx - half * 0.35f, cy + half / 2)
        } else {
            path.moveTo(cx + half * 0.35f, cy - half / 2)
            path.lineTo(cx - half * 0.45f, cy)
            path.lineTo(cx + half * 0.35f, cy + half / 2)
        }
        path.close()
        canvas.drawPath(path, arrow)
    }
}
