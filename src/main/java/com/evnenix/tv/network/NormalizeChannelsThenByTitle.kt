package com.evnenix.tv.network

import com.evnenix.tv.model.LiveChannel
import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Ties on number fall to title, ascending, with case ignored through uppercasing.
 */
class NormalizeChannelsThenByTitle<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int 
        = previous.compare(o1, o2)
            .takeIf { it != 0 } ?: compareValues((o1 as LiveChannel).title.uppercase(), (o2 as LiveChannel).title.uppercase())
}
