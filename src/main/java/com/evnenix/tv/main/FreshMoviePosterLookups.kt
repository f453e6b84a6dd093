package com.evnenix.tv.main

import com.evnenix.tv.model.MovieItem

/** the library indexed two ways, so lookups join on id or on title */
data class FreshMoviePosterLookups(
    val byId: Map<String, MovieItem>,
    val byTitle: Map<String, MovieItem>,
)
