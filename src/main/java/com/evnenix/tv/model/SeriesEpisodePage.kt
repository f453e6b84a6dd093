/*
 * Holds one page of episodes plus the totals and page bounds used for paging.
 */
package com.evnenix.tv.model

data class SeriesEpisodePage(
    val episodes: List<SeriesEpisode> = emptyList(),
    val totalCount: Int = 0,
    val page: Int = 1,
    val lastPage: Int = 1,
    val pageSize: Int = 0,
    val pageSignature: String = ""
)
