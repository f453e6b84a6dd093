package com.evnenix.tv

import android.content.Context

// Fixed colors for the On Air screen.
object OnAirColors {
    val INK = 0xFF070912.toInt()
    val PAPER = 0xFFF3F5FA.toInt()
    val MUTED = 0xFFA9B3CF.toInt()
    val SLATE = 0xE0151B2E.toInt()        // resting row fill
    val SLATE_DEEP = 0xEB0C101E.toInt()
    val NUMBER_BOX = 0xFF0B1022.toInt()
    val LIVE_RED = 0xFFFF2D46.toInt()

    /**
     * The accent follows the current theme, unlike the fixed colors above.
     */
    fun accent(context: Context): Int = resolveThemeColor(context, R.attr.stbColorAccent)
}
