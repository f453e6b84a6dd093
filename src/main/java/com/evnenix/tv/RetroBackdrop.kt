package com.evnenix.tv

import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import androidx.core.content.res.ResourcesCompat

/**
 * The Retro screens' blue backdrop, turned onto the chosen theme accent's hue. Safe to call on
 * every tick: the drawable is set once and only recoloured when the accent changed.
 */
object RetroBackdrop {
    private class Backdrop(base: Drawable) : LayerDrawable(arrayOf(base)) {
        var tintedFor: Int? = NONE
    }

    private const val NONE = Int.MIN_VALUE

    fun apply(view: View) {
        val backdrop = view.background as? Backdrop
            ?: ResourcesCompat.getDrawable(view.resources, R.drawable.retro_background, null)
                ?.mutate()?.let(::Backdrop)?.also { view.background = it }
            ?: return
        val accent = LayoutAccent.chosen(view.context)
        if (backdrop.tintedFor == accent) return
        backdrop.colorFilter = LayoutAccent.retroBackdropFilter()
        backdrop.tintedFor = accent
    }
}
