/*
 * Shared pieces for On Air rows: onAirRealTitle blanks placeholder programme titles, and
 * onAirRowBackground builds a fresh state-dependent slanted row background from the theme accent
 * and the fixed slate color.
 */
package com.evnenix.tv

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue

import java.util.Locale

private val ON_AIR_PLACEHOLDER_TITLES = setOf(
    "no details available", "no information", "no info",
    "no information available", "no programme information",
    "no program information", "no program info", "n/a", "-"
)

private const val ROW_MAX_LEAN_DP = 11f

/**
 * Matches case-insensitively after trimming but returns the trimmed text in its own case, e.g. "
 * N/A " gives "" and " News " gives "News".
 */
fun onAirRealTitle(title: String): String {
    val trimmed = title.trim()
    return if (trimmed.lowercase(Locale.US) in ON_AIR_PLACEHOLDER_TITLES) "" else trimmed
}

// Focused and pressed rows get the accent kerb, selected rows keep it on a dark
// fill, and resting rows use the plain slate block.
fun onAirRowBackground(context: Context): Drawable {
    val accent = resolveThemeColor(context, R.attr.stbColorAccent)
    val kerb = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 4f, context.resources.displayMetrics
    )
    val lean = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, ROW_MAX_LEAN_DP, context.resources.displayMetrics
    )
    // States are tried in order, so a row both focused and selected shows the focused look; the
    // empty set last catches resting rows.
    return StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused),
            SlantDrawable(accent, kerb, maxLean = lean).apply { setWipe(true) })
        addState(intArrayOf(android.R.attr.state_pressed),
            SlantDrawable(accent, kerb, maxLean = lean).apply { setWipe(true) })
        addState(intArrayOf(android.R.attr.state_selected),
            SlantDrawable(0xFF1C2440.toInt(), kerb, accent, maxLean = lean).apply { setWipe(true) })
        addState(intArrayOf(), SlantDrawable(OnAirColors.SLATE, maxLean = lean))
    }
}
