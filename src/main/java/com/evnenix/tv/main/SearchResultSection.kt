/*
 * Groups one kind of search result under a title; channel and movie lists default to empty, and
 * categoryOf defaults to an empty string.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.model.MovieItem

/** Sekce výsledků hledání (Live/Movies/Series); `categoryOf` vrací kategorii položky. */
class SearchResultSection(
    val kind: Kind,
    val title: String,
    val channels: List<LiveChannel> = emptyList(),
    val movies: List<MovieItem> = emptyList(),
    val categoryOf: (Any) -> String = { "" },
) {
    enum class Kind { LIVE, MOVIES, SERIES }
}
