/*
 * Immutable row model pairing an id, title and content index with display flags and a grid span
 * size.
 */
package com.evnenix.tv.ui

data class SeriesBrowserRow(
    val id: String,
    val title: String,
    val subtitle: String = "",
    val contentIndex: Int,
    val isContinueAction: Boolean = false,
    val spanSize: Int = 1,
    val isPrimaryAction: Boolean = false,
    val thumbnailUrl: String = "",
    val isSeasonTab: Boolean = false
)
