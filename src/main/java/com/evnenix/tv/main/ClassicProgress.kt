/*
 * Draws a rounded progress bar: a translucent full-width track with a ClassicTv.RED fill over the
 * leading fraction of the width.
 */
package com.evnenix.tv.main

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

class ClassicProgress(context: Context) : View(context) {
    private val back = Paint().apply { color = 0x33FFFFFF }
    private val front = Paint().apply { color = ClassicTv.RED }
    /**
     * Clamped to 0..1, so 1.4 becomes 1; each set triggers a redraw.
     */
    var fraction = 0f
        set(value) { field = value.coerceIn(0f, 1f); invalidate() }

    override fun onDraw(canvas: Canvas) {
        val r = height / 2f
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), r, r, back)
        if (fraction > 0f) canvas.drawRoundRect(0f, 0f, width * fraction, height.toFloat(), r, r, front)
    }
}
