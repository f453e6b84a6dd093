/*
 * Defines the TV shell layouts, each pairing its persisted string with label and summary string
 * resources.
 */
package com.evnenix.tv.model

import com.evnenix.tv.R

enum class TvShellMode(
    val storageValue: String,
    val labelResId: Int,
    val summaryResId: Int
) {
    TABS("tabs", R.string.settings2_tv_shell_tabs, R.string.settings2_tv_shell_tabs_summary),
    RAIL("rail", R.string.settings2_tv_shell_rail, R.string.settings2_tv_shell_rail_summary),
    CINEMA("cinema", R.string.settings2_tv_shell_cinema, R.string.settings2_tv_shell_cinema_summary);

    companion object {
        val DEFAULT: TvShellMode = CINEMA
        /**
         * Matching is exact and case-sensitive, so null, unknown or differently cased input such
         * as "Rail" yields DEFAULT, CINEMA.
         */
        fun fromStorageValue(value: String?): TvShellMode {
            return entries.firstOrNull { it.storageValue == value } ?: DEFAULT
        }
    }
}
