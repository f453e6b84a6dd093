package com.evnenix.tv.main

import android.graphics.Color

/**
 * Color.rgb sets alpha to 0xFF, so these plate text colours are opaque.
 */
internal val PLATE_TITLE = Color.rgb(0x11, 0x11, 0x11)
internal val PLATE_META = Color.rgb(0x55, 0x55, 0x55)
private const val FOCUS_ZOOM = 1.16f
private const val DIMMED_CARD = 0.40f
private const val RAIL_RETRIES = 6
private const val RAIL_RETRY_MS = 15_000L
