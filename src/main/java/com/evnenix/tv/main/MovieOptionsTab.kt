/*
 * Defines the movie options tabs in declaration order, each carrying a string resource id for its
 * label.
 */
package com.evnenix.tv.main

import com.evnenix.tv.R

enum class MovieOptionsTab(val labelResId: Int) {
    SORT(R.string.movie_sort_button),
    FILTER(R.string.movie_filter_button),
    POSTER_SIZE(R.string.movie_poster_size_button),
    FONT_SIZE(R.string.movie_font_size_button)
}
