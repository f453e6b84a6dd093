/*
 * Links each poster corner style to its stored key, its label string and its radius in dp.
 */
package com.evnenix.tv.model

import com.evnenix.tv.R

/**
 * User-facing corner radius styles for poster cards.
 */
enum class PosterCornerStyleMode(
    val storageValue: String,
    val labelResId: Int,
    val radiusDp: Int,
) {
    SHARP("sharp", R.string.settings2_corner_sharp, 8),
    CLASSIC("classic", R.string.settings2_corner_classic, 14),
    ROUNDED("rounded", R.string.settings2_corner_rounded, 22),
    ;

    companion object {
        val DEFAULT = CLASSIC

        /**
         * The match is exact and case-sensitive, so "Sharp" or null yields CLASSIC, whose radius
         * is 14.
         */
        fun fromStorageValue(value: String?): PosterCornerStyleMode =
            entries.firstOrNull { it.storageValue == value } ?: DEFAULT
    }
}
