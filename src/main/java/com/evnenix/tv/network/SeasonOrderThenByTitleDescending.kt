package com.evnenix.tv.network

import com.evnenix.tv.model.SeriesSeason
import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Ties fall to title in reverse alphabetical order; "abc" and "ABC" compare equal.
 */
class SeasonOrderThenByTitleDescending<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int 
        = previous.compare(o1, o2)
            .takeIf { it != 0 } ?: compareValues((o2 as SeriesSeason).title.lowercase(), (o1 as SeriesSeason).title.lowercase())
}
