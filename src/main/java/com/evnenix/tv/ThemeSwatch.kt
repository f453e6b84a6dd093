package com.evnenix.tv

/** Colour set previewed for a theme in the theme dialog. */
class Swatch(val bg: Int, val panel: Int, val accent: Int, val text: Int)
