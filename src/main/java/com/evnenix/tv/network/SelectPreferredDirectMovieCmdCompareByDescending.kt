package com.evnenix.tv.network

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Largest Triple.third first, so its values must be mutually comparable.
 */
class SelectPreferredDirectMovieCmdCompareByDescending<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int 
        = compareValues((o2 as Triple<*, *, *>).third as Comparable<*>, (o1 as Triple<*, *, *>).third as Comparable<*>)
}
