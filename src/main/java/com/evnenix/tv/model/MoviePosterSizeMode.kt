/*
 * Defines three poster densities, each bundling a grid span count with matching card, thumbnail
 * and title sizes. The storageValue string is what gets persisted, and fromStorageValue maps it
 * back to a mode. Fewer cards per row pair with larger posters.
 */
package com.evnenix.tv.model

import com.evnenix.tv.R

/**
 * Movie library poster density: trades cards-per-row for poster size.
 */
enum class MoviePosterSizeMode(
    val storageValue: String,
    val labelResId: Int,
    val spanCount: Int,
    val cardHeightDp: Int,
    val thumbWidthDp: Int,
    val thumbHeightDp: Int,
    val titleTextSp: Float,
) {
    /**
     * In each mode, the thumbnail height equals the card height.
     */
    COMPACT(
        storageValue = "compact",
        labelResId = R.string.movie_poster_size_compact,
        spanCount = 6,
        cardHeightDp = 128,
        thumbWidthDp = 96,
        thumbHeightDp = 128,
        titleTextSp = 10.5f,
    ),
    STANDARD(
        storageValue = "standard",
        labelResId = R.string.movie_poster_size_standard,
        spanCount = 5,
        cardHeightDp = 144,
        thumbWidthDp = 112,
        thumbHeightDp = 144,
        titleTextSp = 11f,
    ),
    LARGE(
        storageValue = "large",
        labelResId = R.string.movie_poster_size_large,
        spanCount = 4,
        cardHeightDp = 176,
        thumbWidthDp = 132,
        thumbHeightDp = 176,
        titleTextSp = 12f,
    );

    companion object {
        val DEFAULT = STANDARD

        /**
         * Null or unrecognised strings fall back to DEFAULT instead of failing, so both "huge" and
         * null yield STANDARD.
         */
        fun fromStorageValue(value: String?): MoviePosterSizeMode {
            return entries.firstOrNull { it.storageValue == value } ?: DEFAULT
        }
    }
}
