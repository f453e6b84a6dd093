/*
 * Holds one settings category's fields; entries default to enabled with zero items.
 */
package com.evnenix.tv.model

data class SettingsCategoryEntry(
    val id: String,
    val title: String,
    val displayTitle: String,
    val kind: String,
    val enabled: Boolean = true,
    val itemCount: Int = 0,
)
