package com.evnenix.tv.network

import com.evnenix.tv.model.SeriesEpisode
import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Breaks ties of previous by id, highest first; ids of zero or less sort last, tied.
 */
class EpisodeOrderThenByIdDescending<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int 
        = previous.compare(o1, o2)
            .takeIf { it != 0 } ?: compareValues((o2 as SeriesEpisode).id.let { if (it > 0) it else Int.MIN_VALUE }, (o1 as SeriesEpisode).id.let { if (it > 0) it else Int.MIN_VALUE })
}
