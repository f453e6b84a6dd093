package com.evnenix.tv.network

import com.evnenix.tv.model.SeriesEpisode
import java.util.Comparator
import kotlin.comparisons.compareValues

// Highest series index first; non-positive indexes sort last.
class EpisodeOrderBySeriesIndexDescending<T> : Comparator<T> {
    /**
     * o2 before o1 gives descending order; 0 and -3 tie, both mapped to Int.MIN_VALUE.
     */
    override fun compare(o1: T, o2: T): Int 
        = compareValues((o2 as SeriesEpisode).seriesIndex.let { if (it > 0) it else Int.MIN_VALUE }, (o1 as SeriesEpisode).seriesIndex.let { if (it > 0) it else Int.MIN_VALUE })
}
