/*
 * Draws a rounded neon focus outline: optional faint glow rings in the margin set aside by
 * glowRoom, an optional dark tinted fill, a bright core tube, inner rings that fade inward, and an
 * optional white line. While a callback is set and breathe is on, each draw schedules the next
 * one, so the tube pulses after a short solid hold. restart begins that hold again.
 */
package com.evnenix.tv

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.SystemClock

class NeonFocus(
    private val radius: Float,
    private val sx: Float,
    accent: Int,
    tube: Int?,
    private val fill: Boolean,
    glowRoom: Float = 0f,
    tubePx: Float = 3f,
    private val whiteLine: Boolean = false,
    private val innerPx: Float = 3f,
    innerAlphas: IntArray = intArrayOf(0x96, 0x60, 0x38, 0x1A),
    private val breathe: Boolean = true,
) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // Alpha set through setAlpha, applied on top of each ring's own alpha.
    private var fade = 255
    private val rect = RectF()
    private val glow = glowRoom
    private val tubeWidth = (tubePx * sx).coerceAtLeast(2f)
    /**
     * The core tube uses the given tube color, or else the accent lightened 28% toward white.
     */
    private val coreA = tube ?: lighten(accent, 0.28f)
    /**
     * The fill is 24% accent over near-black and fully opaque, so its drawn alpha equals fade.
     */
    private val fillColor = mix(accent, 0xFF141414.toInt(), 0.24f)
    /**
     * Glow colors go from faintest to strongest; index 0 is the outermost ring.
     */
    private val outerColor = intArrayOf(0x10, 0x22, 0x3E, 0x68).map { withAlpha(accent, it) }
    private val innerColor = lighten(accent, 0.15f)
    private val innerAlpha = innerAlphas

    // Uptime of the last (re)start; the breathing phase is measured from here.
    private var born = SystemClock.uptimeMillis()

    private val tick = Runnable { invalidateSelf() }

    fun restart() {
        born = SystemClock.uptimeMillis()
        invalidateSelf()
    }

    // Solid hold for BREATH_HOLD_MS, then a cosine from brightest to dimmest (never fully dark, see BREATH_LOW).
    private fun level(now: Long): Float {
        val t = now - born - BREATH_HOLD_MS
        if (!breathe || t < 0L) return 1f
        val phase = t.toDouble() * 2.0 * Math.PI / BREATH_PERIOD_MS
        // The level runs from 1.0 down to 0.3. At t = 0 the cosine is 1, which gives 1.0; at t =
        // 1100 ms, half a period, it is -1, which gives 0.3.
        return (kotlin.math.cos(phase).toFloat() * 0.5f + 0.5f) * 0.7f + BREATH_LOW
    }

    private fun next(now: Long) {
        if (callback == null || !breathe) return
        unscheduleSelf(tick)
        val t = now - born - BREATH_HOLD_MS
        // Removing the pending tick first leaves only one frame scheduled. During the hold the
        // next frame lands at born + 450, when breathing starts; after that it comes every 33 ms.
        scheduleSelf(tick, if (t < 0L) now - t else now + BREATH_FRAME_MS)
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (b.isEmpty) return
        paint.style = Paint.Style.STROKE

        if (glow > 0f) {
            // The glow margin is split into equal rings. With glow 8, step is 2, so the ring
            // centers sit at insets 1, 3, 5 and 7, with radius + 7 down to radius + 1, which keeps
            // the corners concentric.
            val step = glow / outerColor.size
            for (i in outerColor.indices) {
                val off = step * i + step / 2f
                ring(canvas, b, off, step, radius + (glow - off), outerColor[i])
            }
        }

        if (fill) {
            paint.style = Paint.Style.FILL
            paint.color = fillColor
            paint.alpha = paint.alpha * fade / 255
            rect.set(b); rect.inset(glow, glow)
            canvas.drawRoundRect(rect, radius, radius, paint)
            paint.style = Paint.Style.STROKE
        }

        val now = SystemClock.uptimeMillis()
        val level = level(now)

        val innerW = (innerPx * sx).coerceAtLeast(2f)
        for (i in innerAlpha.indices) {
            val off = glow + tubeWidth + innerW * i + innerW / 2f
            // Inner rings sit just inside the tube. Each is innerW wide, its radius shrinks by its
            // distance from the glow edge, and its alpha is scaled by the breathing level.
            ring(canvas, b, off, innerW, (radius - (off - glow)).coerceAtLeast(0f), withAlpha(innerColor, (innerAlpha[i] * level).toInt()))
        }
        // The core alpha only drops to 72%: level 0.3 gives 255 × 0.72, about 183.
        ring(canvas, b, glow + tubeWidth / 2f, tubeWidth, radius, withAlpha(coreA, (255 * (level * 0.4f + 0.6f)).toInt()))

        if (whiteLine) {
            val cl = (2f * sx).coerceAtLeast(1.5f)
            ring(canvas, b, glow + tubeWidth + cl / 2f, cl, (radius - tubeWidth).coerceAtLeast(0f), 0xFFFFFFFF.toInt())
        }

        next(now)
    }

    private fun ring(canvas: Canvas, b: Rect, inset: Float, width: Float, radius: Float, color: Int) {
        rect.set(b); rect.inset(inset, inset)
        if (rect.width() <= 0f || rect.height() <= 0f) return
        paint.strokeWidth = width
        paint.color = color
        // Each ring's own alpha is scaled by fade; with fade 128, a 0x68 ring draws at 52.
        paint.alpha = paint.alpha * fade / 255
        canvas.drawRoundRect(rect, radius, radius, paint)
    }

    override fun setAlpha(alpha: Int) { fade = alpha; invalidateSelf() }
    override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    private companion object {
        const val BREATH_HOLD_MS = 450L

        const val BREATH_PERIOD_MS = 2200.0

        // ~30 fps redraw while breathing.
        const val BREATH_FRAME_MS = 33L

        // Breathing floor: the ring dims toward this and never goes fully dark.
        const val BREATH_LOW = 0.3f

        fun mix(a: Int, b: Int, t: Float): Int {
            // Each channel is blended linearly, with t weighting a, and alpha is forced to opaque.
            fun ch(shift: Int) = (((a shr shift) and 0xFF) * t + ((b shr shift) and 0xFF) * (1f - t)).toInt() shl shift
            return (0xFF shl 24) or ch(16) or ch(8) or ch(0)
        }
        fun lighten(c: Int, t: Float) = mix(0xFFFFFFFF.toInt(), c, t)
        fun withAlpha(c: Int, a: Int) = (c and 0x00FFFFFF) or (a shl 24)
    }
}
