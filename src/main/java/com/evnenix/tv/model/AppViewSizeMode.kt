/*
 * Lists the selectable view sizes, each with a persistable key, a label string resource and a
 * density multiplier relative to MEDIUM's 1.0, ranging from 0.62 up to 1.15.
 */
package com.evnenix.tv.model

import com.evnenix.tv.R

enum class AppViewSizeMode(
    val storageValue: String,
    val labelResId: Int,
    val densityScale: Float
) {
    EXTRA_SMALL(
        storageValue = "extra_small",
        labelResId = R.string.app_view_size_extra_small,
        densityScale = 0.62f
    ),
    SMALL(
        storageValue = "small",
        labelResId = R.string.app_view_size_small,
        densityScale = 0.8f
    ),
    MEDIUM(
        storageValue = "medium",
        labelResId = R.string.app_view_size_medium,
        densityScale = 1.0f
    ),
    LARGE(
        storageValue = "large",
        labelResId = R.string.app_view_size_large,
        densityScale = 1.15f
    );

    companion object {
        val DEFAULT = SMALL

        /**
         * Matches keys exactly, else returns DEFAULT, which is SMALL rather than MEDIUM; for
         * example null gives SMALL at 0.8.
         */
        fun fromStorageValue(value: String?): AppViewSizeMode {
            return entries.firstOrNull { it.storageValue == value } ?: DEFAULT
        }
    }
}
