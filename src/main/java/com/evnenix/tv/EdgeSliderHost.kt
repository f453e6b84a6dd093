package com.evnenix.tv

/** What the host must provide for the side sliders: a level per axis and the two insets
 *  the slider track needs. */
internal interface EdgeSliderHost {
    /**
     * Insets are in pixels, unlike the dp width in EdgeSliders.
     */
    fun topInsetPx(): Int
    fun bottomInsetPx(): Int
    fun brightnessLevel(): Float
    fun setBrightnessLevel(fraction: Float)
    fun volumeLevel(): Float
    fun setVolumeLevel(fraction: Float)
}
