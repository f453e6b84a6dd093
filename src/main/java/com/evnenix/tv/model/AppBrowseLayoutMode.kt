/*
 * Lists the browse layout choices with their saved strings and labels. fromStorageValue gives
 * CLASSIC, through the DEFAULT alias, for null, empty or unknown text.
 */
package com.evnenix.tv.model

import androidx.annotation.StringRes
import com.evnenix.tv.R

enum class AppBrowseLayoutMode(
    val storageValue: String,
    @StringRes val labelResId: Int
) {
    CLASSIC(
        storageValue = "classic",
        labelResId = R.string.settings2_browse_layout_classic
    ),
    FULL(
        storageValue = "full",
        labelResId = R.string.settings2_browse_layout_full
    );

    companion object {
        /**
         * DEFAULT is an alias for CLASSIC rather than a separate entry, so it never appears in
         * entries.
         */
        val DEFAULT: AppBrowseLayoutMode = CLASSIC

        fun fromStorageValue(value: String?): AppBrowseLayoutMode {
            return entries.firstOrNull { it.storageValue == value } ?: DEFAULT
        }
    }
}
