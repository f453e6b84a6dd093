package com.evnenix.tv.network

import java.util.Comparator
import kotlin.collections.IndexedValue
import kotlin.comparisons.compareValues

/**
 * Ties fall to the lower IndexedValue.index first; distinct indexes never compare equal.
 */
class OrderMoviesThenByIndex<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int 
        = previous.compare(o1, o2)
            .takeIf { it != 0 } ?: compareValues((o1 as IndexedValue<*>).index, (o2 as IndexedValue<*>).index)
}
