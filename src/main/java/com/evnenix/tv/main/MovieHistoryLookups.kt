/*
 * Holds movie lookups by id and by title. mayHoldTitle lets callers skip a byTitle lookup when no
 * key has the title's trimmed length.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.MovieItem

internal data class MovieHistoryLookups(
    val byId: Map<String, MovieItem>,
    val byTitle: Map<String, MovieItem>
) {
    private val titleLengths: Set<Int> by lazy {
        byTitle.keys.mapTo(HashSet()) { it.length }
    }

    fun mayHoldTitle(title: String): Boolean {
        var start = 0
        var end = title.length
        while (start < end && title[start].isWhitespace()) start++
        while (end > start && title[end - 1].isWhitespace()) end--
        return titleLengths.contains(end - start) || title.indexOf('\u0130') >= 0
    }
}
