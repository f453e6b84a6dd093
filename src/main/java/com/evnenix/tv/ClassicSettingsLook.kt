package com.evnenix.tv

import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import java.util.Collections
import java.util.WeakHashMap

/**
 * Shared look of the classic settings screens: the backdrop color, the accent
 * colors, and the panel, row and focus drawables built on NeonFocus.
 */
object ClassicSettingsLook {
    /** The classic dark backdrop (#141414). */
    const val BG = -15461356
    /** Primary accent color, from LayoutAccent. */
    val RED: Int get() = LayoutAccent.rcRed()
    /** Accent text color, from LayoutAccent. */
    val RED_TEXT: Int get() = LayoutAccent.rcText()

    /** Row drawables that use the accent color. Weak refs. */
    val lit: MutableSet<Drawable> =
        Collections.newSetFromMap(WeakHashMap<Drawable, Boolean>())

    /** Row background: the red neon fill when focused, the accent glow when
     * selected, otherwise a translucent white card with a hairline rim. The
     * corner radius is capped at 6. */
    fun row(dp: (Int) -> Int, radius: Int): Drawable {
        val state = StateListDrawable()
        // Registering here does not keep the drawable alive, because lit holds weak references.
        lit.add(state)
        // Larger radii are clamped, so a radius of 12 draws a 6dp corner.
        val r = minOf(radius, 6)
        // StateListDrawable uses the first entry that matches. Focused must come before selected,
        // and the empty default must come last because it matches every state.
        state.addState(intArrayOf(android.R.attr.state_focused),
            redFill(dp, r))
        state.addState(intArrayOf(android.R.attr.state_selected),
            chosen(dp, r))
        // The default card uses about 8% white fill with about 15% white rim, 1dp wide.
        state.addState(intArrayOf(),
            roundFill(dp, r, 0x14FF_FFFF, 0x26FF_FFFF, 1))
        return state
    }

    private fun roundFill(dp: (Int) -> Int, radius: Int, fill: Int, stroke: Int, strokePx: Int) =
        GradientDrawable().apply {
            cornerRadius = dp(radius).toFloat(); setColor(fill)
            // A strokePx of 0 or less draws no rim.
            if (strokePx > 0) setStroke(dp(strokePx), stroke)
        }
    fun chosen(dp: (Int) -> Int, radius: Int): Drawable {
        val m = Resources.getSystem().displayMetrics
        // Scale relative to a 1920px long edge. For example, 1280x720 gives about 0.67 and
        // 3840x2160 gives 2.0.
        val s = maxOf(m.widthPixels, m.heightPixels) / 1920f
        // Accent ring with a translucent accent halo.
        return NeonFocus(dp(radius).toFloat(), s, RED, 0x59000000 or (RED and 0xFFFFFF),
            fill = false, glowRoom = 2f, innerAlphas = intArrayOf())
    }

    fun redFill(dp: (Int) -> Int, radius: Int, edge: Boolean = false): Drawable {
        val m = Resources.getSystem().displayMetrics
        val s = maxOf(m.widthPixels, m.heightPixels) / 1920f
        return NeonFocus(dp(radius).toFloat(), s, RED, if (edge) 0xFFFFFFFF.toInt() else null, fill = true)
    }

    /** Menu row background: selected + focused rows get the red fill with a white edge. */
    fun menuRow(dp: (Int) -> Int): Drawable {
        val state = StateListDrawable()
        lit.add(state)
        // This must come before the focused-only entry. Otherwise a focused, selected row would
        // match that entry first and lose its white edge.
        state.addState(intArrayOf(android.R.attr.state_focused, android.R.attr.state_selected),
            redFill(dp, 6, edge = true))
        state.addState(intArrayOf(android.R.attr.state_focused), redFill(dp, 6))
        state.addState(intArrayOf(android.R.attr.state_selected), chosen(dp, 6))
        // The unfocused, unselected row stays transparent but keeps the same 6dp corners.
        state.addState(intArrayOf(), solidRound(dp, Color.TRANSPARENT))
        return state
    }

    private fun solidRound(dp: (Int) -> Int, color: Int) = GradientDrawable().apply {
        cornerRadius = dp(6).toFloat(); setColor(color)
    }

    /** A filled panel with a hairline white rim. */
    fun panel(dp: (Int) -> Int, radius: Int): Drawable = GradientDrawable().apply {
        cornerRadius = dp(radius).toFloat()
        setColor(0xFF1B_1B1B.toInt()); setStroke(dp(1), 0x1FFF_FFFF)
    }

    /** A transparent inner frame with a hairline white rim. */
    fun inner(dp: (Int) -> Int, radius: Int): Drawable = GradientDrawable().apply {
        cornerRadius = dp(radius).toFloat()
        setColor(Color.TRANSPARENT); setStroke(dp(1), 0x1AFFFFFF)
    }
}
