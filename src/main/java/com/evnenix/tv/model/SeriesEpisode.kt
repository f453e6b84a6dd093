package com.evnenix.tv.model

/** A single episode inside a season. */
data class SeriesEpisode(
    val id: Int,
    val seasonId: Int,
    val title: String,
    val seriesIndex: Int = 0,
    val cmd: String = "",
    val fileId: Int = 0,
    val storageId: String = "",
    val thumbnailUrl: String = "",
)
