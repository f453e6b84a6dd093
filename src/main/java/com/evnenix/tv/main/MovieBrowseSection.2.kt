package com.evnenix.tv.main

/**
 * Sizes in dp; scale by display density for pixels.
 */
private const val CHIP_ROW_HEIGHT_DP = 56
private const val PAGE_MARGIN_DP = 28
private const val PAGE_MARGIN_TOP_DP = 20
