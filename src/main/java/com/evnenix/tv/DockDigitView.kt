package com.evnenix.tv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View

/**
 * One channel digit on the mini-player dock: a [SlantDrawable] box with the digit drawn
 * centred on it, white by default.
 */
internal class DockDigitView(context: Context) : View(context) {

    private val box = SlantDrawable(OnAirColors.NUMBER_BOX)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 14f, context.resources.displayMetrics)
        color = Color.WHITE
    }

    var digit: String = ""
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Bounds are reset on every draw so the box follows size changes.
        box.setBounds(0, 0, width, height)
        box.draw(canvas)
        // An empty digit still shows the bare box.
        if (digit.isEmpty()) return
        // ascent is negative and descent positive, so subtracting half their sum centres the
        // glyphs vertically; ascent -13 and descent 3 give a baseline of height/2 + 5.
        val baseline = height / 2f - (paint.descent() + paint.ascent()) / 2f
        canvas.drawText(digit, width / 2f, baseline, paint)
    }

    /** Re-paints the box and digit in new colours. */
    fun paintAs(boxColour: Int, textColour: Int) {
        box.setFill(boxColour)
        if (paint.color != textColour) paint.color = textColour
        invalidate()
    }
}
