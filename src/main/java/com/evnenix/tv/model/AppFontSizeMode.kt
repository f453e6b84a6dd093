/*
 * Defines three font size presets, each with a persisted key, a label resource and a scale
 * multiplier, and maps a saved key back to a preset, defaulting to STANDARD.
 */
package com.evnenix.tv.model

import androidx.annotation.StringRes
import com.evnenix.tv.R

/**
 * Multiplying a 20sp size by scaleMultiplier gives 18sp for COMPACT, 20sp for STANDARD and 23sp
 * for LARGE.
 */
enum class AppFontSizeMode(
    val storageValue: String,
    @param:StringRes val labelResId: Int,
    val scaleMultiplier: Float,
) {
    COMPACT(
        storageValue = "compact",
        labelResId = R.string.movie_poster_size_compact,
        scaleMultiplier = 0.90f,
    ),
    STANDARD(
        storageValue = "standard",
        labelResId = R.string.movie_poster_size_standard,
        scaleMultiplier = 1.00f,
    ),
    LARGE(
        storageValue = "large",
        labelResId = R.string.movie_poster_size_large,
        scaleMultiplier = 1.15f,
    );

    companion object {
        val DEFAULT: AppFontSizeMode = STANDARD

        fun fromStorageValue(value: String?): AppFontSizeMode {
            return entries.firstOrNull { it.storageValue == value } ?: DEFAULT
        }
    }
}
