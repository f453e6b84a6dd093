package com.evnenix.tv

// Background colours of the broadcast-row icons.
private const val BROADCAST_ICON_TEAL = 0xFF2DD4BF.toInt()
/**
 * These literals are Long, so toInt() keeps the ARGB bits as a negative Int.
 */
private const val BROADCAST_ICON_SQUARE = 0xFF1E3A8A.toInt()
