/*
 * Quality choices for filtering films, each carrying the string resource shown as its label.
 */
package com.evnenix.tv.main

import androidx.annotation.StringRes
import com.evnenix.tv.R

enum class MovieQualityFilter(@param:StringRes val labelResId: Int) {
    ANY(R.string.movie_filter_all_quality),
    FOUR_K(R.string.movie_filter_quality_4k),
    HD(R.string.movie_filter_quality_hd),
    CAM(R.string.movie_filter_quality_cam)
}
