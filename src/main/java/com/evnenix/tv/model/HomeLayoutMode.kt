/*
 * Defines the home-screen layout choices, pairing each persistable key with string resources for
 * its label and its summary text. fromStorageValue turns a stored key back into an entry.
 */
package com.evnenix.tv.model

import com.evnenix.tv.R

enum class HomeLayoutMode(
    val storageValue: String,
    val labelResId: Int,
    val summaryResId: Int
) {
    CLASSIC(
        storageValue = "classic",
        labelResId = R.string.settings2_home_layout_classic,
        summaryResId = R.string.settings2_home_layout_classic_summary
    ),
    GRID(
        storageValue = "grid",
        labelResId = R.string.settings2_home_layout_grid,
        summaryResId = R.string.settings2_home_layout_grid_summary
    ),
    MODERN(
        storageValue = "modern",
        labelResId = R.string.settings2_home_layout_modern,
        summaryResId = R.string.settings2_home_layout_modern_summary
    );

    companion object {
        val DEFAULT = CLASSIC

        /**
         * Resolves a key by exact match; null or an unknown key such as "list" gives CLASSIC.
         */
        fun fromStorageValue(value: String?): HomeLayoutMode {
            return entries.firstOrNull { it.storageValue == value } ?: DEFAULT
        }
    }
}
