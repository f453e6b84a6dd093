/*
 * Draws rounded-rectangle backgrounds for poster cards, with the corner radius set to the style
 * mode's dp value times screen density. applyToCard gives a plain card look and clips child
 * drawing to its outline. applyHighlightOverlay draws a focus or selection outline with a faint
 * tint. Each of these two methods replaces the view's whole background, so on one view the later
 * call wins.
 */
package com.evnenix.tv

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.core.graphics.ColorUtils
import com.evnenix.tv.model.PosterCornerStyleMode
import kotlin.math.roundToInt

object PosterCardStyleHelper {

    fun applyToCard(view: View, styleMode: PosterCornerStyleMode, filled: Boolean = false) {
        val density = view.resources.displayMetrics.density
        val radiusPx = styleMode.radiusDp * density
        view.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(if (filled) resolveThemeColor(view.context, R.attr.stbColorPanel) else Color.TRANSPARENT)
            // Only filled cards get a border, about 1dp wide and never under 1px; at density 2.75
            // it rounds to 3px.
            if (filled) {
                setStroke(
                    density.roundToInt().coerceAtLeast(1),
                    resolveThemeColor(view.context, R.attr.stbColorBorder)
                )
            }
            cornerRadius = radiusPx
        }
        // Clipping keeps child drawing inside the rounded corners.
        view.clipToOutline = true
    }

    fun applyHighlightOverlay(view: View, styleMode: PosterCornerStyleMode, hasFocus: Boolean, selected: Boolean) {
        val density = view.resources.displayMetrics.density
        val radiusPx = styleMode.radiusDp * density
        val focused = AppAppearanceHelper.resolveHighlightFocusedColor(view.context)
        val selectedHighlight = AppAppearanceHelper.resolveHighlightSelectedColor(view.context)
        // Focus takes priority over selection: at density 2 focus gives a 4px stroke and selection
        // a 2px one, and with neither there is no stroke.
        val strokeWidth = when {
            hasFocus -> (density * 2f).roundToInt().coerceAtLeast(1)
            selected -> (density * 1f).roundToInt().coerceAtLeast(1)
            else -> 0
        }
        val strokeColor = when {
            hasFocus -> focused
            selected -> selectedHighlight
            else -> Color.TRANSPARENT
        }
        val fillColor = when {
            // Alphas of 34 and 20 out of 255 keep the fill a faint tint.
            hasFocus -> ColorUtils.setAlphaComponent(focused, 34)
            selected -> ColorUtils.setAlphaComponent(selectedHighlight, 20)
            else -> Color.TRANSPARENT
        }
        view.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(fillColor)
            cornerRadius = radiusPx
            if (strokeWidth > 0) {
                setStroke(strokeWidth, strokeColor)
            }
        }
    }

    fun radiusPx(view: View, styleMode: PosterCornerStyleMode): Int =
        (styleMode.radiusDp * view.resources.displayMetrics.density).roundToInt()
}
