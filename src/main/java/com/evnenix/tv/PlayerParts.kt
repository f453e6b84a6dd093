package com.evnenix.tv

/**
 * Reserved strip width per side for edge sliders (dp).
 */
const val EDGE_SLIDER_RESERVED_SIDE_DP = 56
