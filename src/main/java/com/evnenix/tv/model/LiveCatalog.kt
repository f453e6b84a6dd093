/*
 * Bundles live categories and channels; both lists default to empty.
 */
package com.evnenix.tv.model

data class LiveCatalog(
    val categories: List<LiveCategory> = emptyList(),
    val channels: List<LiveChannel> = emptyList()
)
