package com.evnenix.tv.network

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Ties on third fall to Triple.first, ascending, so the smaller first wins.
 */
class SelectPreferredDirectMovieCmdThenByFirst<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int 
        = previous.compare(o1, o2)
            .takeIf { it != 0 } ?: compareValues((o1 as Triple<*, *, *>).first as Comparable<Number>, (o2 as Triple<*, *, *>).first as Comparable<Number>)
}
