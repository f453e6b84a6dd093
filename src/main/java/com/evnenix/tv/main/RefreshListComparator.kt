/*
 * Orders pairs by their download metadata's creation time, newest first; a pair without metadata
 * counts as 0, after any positive timestamp.
 */
package com.evnenix.tv.main

import com.evnenix.tv.download.DownloadMeta

import kotlin.comparisons.compareValues

internal class RefreshListComparator<T> : Comparator<Pair<T, DownloadMeta?>> {
    override fun compare(
        first: Pair<T, DownloadMeta?>,
        second: Pair<T, DownloadMeta?>,
    ): Int =
        compareValues(
            second.second?.createdAtMs ?: 0L,
            first.second?.createdAtMs ?: 0L,
        )
}
