/*
 * Holds the mutable paging progress of one season's episode list. SeriesPaging creates it from the
 * first page and updates it as later pages are appended.
 */
package com.evnenix.tv.main

internal data class SeriesEpisodePageState(
    val seasonId: Int,
    val pageSize: Int,
    var nextPage: Int,
    var lastPage: Int,
    var totalCount: Int,
    var loadedCount: Int,
    val seenKeys: MutableSet<String>,
    var done: Boolean,
    var loading: Boolean = false,
    var repeatedPageCount: Int = 0,
    var lastPageSignature: String = "",
    var appendRetryAfterElapsedMs: Long = 0L,
)
