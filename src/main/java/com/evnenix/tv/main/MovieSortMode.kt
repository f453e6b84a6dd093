package com.evnenix.tv.main

import com.evnenix.tv.R

/**
 * The Movies sort control.
 *
 * Each mode carries its label and the `sort_by` value sent to the server for the Movies library.
 */
internal enum class MovieSortMode(val labelResId: Int, val serverSortBy: String) {
    /** By date added. */
    DEFAULT(R.string.movie_sort_default, "added"),
    /** Alphabetical by title. */
    TITLE_ASC(R.string.movie_sort_a_to_z, "name"),
    /** Top rated first. */
    TOP_RATED(R.string.movie_sort_top_rated, "rating"),
}
