/*
 * Describes one season; only id and title must be supplied.
 */
package com.evnenix.tv.model

data class SeriesSeason(
    val id: Int,
    val title: String,
    val episodeCount: Int = 0,
    val seasonNumber: Int = 0
)
