package com.evnenix.tv.network

import com.evnenix.tv.model.SeriesSeason
import java.util.Comparator
import kotlin.comparisons.compareValues

// Highest season number first; non-positive numbers sort last.
class SeasonOrderBySeasonNumberDescending<T> : Comparator<T> {
    /**
     * o2 before o1 gives descending order; 0 and -2 tie, both mapped to Int.MIN_VALUE.
     */
    override fun compare(o1: T, o2: T): Int 
        = compareValues((o2 as SeriesSeason).seasonNumber.let { if (it > 0) it else Int.MIN_VALUE }, (o1 as SeriesSeason).seasonNumber.let { if (it > 0) it else Int.MIN_VALUE })
}
