/*
 * Describes one selectable quality choice; only id and label lack defaults, the rest default to
 * zero or empty.
 */
package com.evnenix.tv.model

data class SeriesQualityOption(
    val id: String,
    val label: String,
    val cmd: String = "",
    val movieId: Int = 0,
    val seasonId: Int = 0,
    val episodeId: Int = 0,
    val seriesIndex: Int = 0,
    val fileId: Int = 0,
    val episodeTitle: String = "",
    val storageId: String = ""
)
