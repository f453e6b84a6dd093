package com.evnenix.tv.ui

/**
 * The hex literal exceeds Int range, so toInt() keeps the same ARGB bits as a negative Int.
 */
private const val PORTAL_ACTIVE_GREEN = 0xFF34D399.toInt()
