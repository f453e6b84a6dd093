/*
 * Sorts series episodes by ascending seriesIndex; episodes with equal indexes compare as equal.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.SeriesEpisode

internal class InPlayOrderComparator : Comparator<SeriesEpisode> {
    override fun compare(o1: SeriesEpisode, o2: SeriesEpisode): Int = o1.seriesIndex.compareTo(o2.seriesIndex)
}
