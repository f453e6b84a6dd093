package com.evnenix.tv.network

import com.evnenix.tv.model.SeriesEpisode
import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Ties fall to title in reverse alphabetical order; "abc" and "ABC" compare equal.
 */
class EpisodeOrderThenByTitleDescending<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int 
        = previous.compare(o1, o2)
            .takeIf { it != 0 } ?: compareValues((o2 as SeriesEpisode).title.lowercase(), (o1 as SeriesEpisode).title.lowercase())
}
