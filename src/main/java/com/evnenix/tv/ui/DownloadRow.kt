/*
 * Immutable display data for one download: texts, progress percent and state flags.
 */
package com.evnenix.tv.ui

data class DownloadRow(
    val id: String,
    val title: String,
    val subtitle: String,
    val posterUrl: String,
    val status: String,
    val percent: Int,
    val done: Boolean,
    val paused: Boolean,
    val failed: Boolean,
    val active: Boolean
)
