/*
 * Filter kinds for movie lists, each tied to a string resource label.
 */
package com.evnenix.tv.main

import com.evnenix.tv.R

enum class MovieFilterType(val labelResId: Int) {
    GENRE(R.string.movie_filter_genre),
    YEAR(R.string.movie_filter_year),
    QUALITY(R.string.movie_filter_quality),
}
