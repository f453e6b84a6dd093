/*
 * Supplies a MoviePortrait that never enters portrait mode. Its flag and query hooks return false,
 * and every other hook, including those on the nested phone-detail handler, returns Unit without
 * reading or changing any state. Callers can therefore invoke the hooks in any order and any
 * number of times with no effect.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.SeriesSeason

/**
 * Inert [MoviePortrait] for TV: no portrait frame, no preview, every hook is a no-op.
 */
internal object TvMoviePortrait : MoviePortrait {
    /**
     * One anonymous instance is created with the object, so every read of phoneDetail returns the
     * same inert handler.
     */
    override val phoneDetail: MovieDetailPhone = object : MovieDetailPhone {
        override val showsFavoritePill: Boolean get() = false
        override fun apply(portrait: Boolean) = Unit
        override fun onDetailsShown(movie: MovieItem?) = Unit
        override fun onFavoriteUpdated(isFavorite: Boolean, enabled: Boolean) = Unit
        override fun onSeriesRendered(state: SeriesDialogState?, seasons: List<SeriesSeason>) = Unit
    }

    override val isActive: Boolean get() = false

    override fun apply(portrait: Boolean) = Unit
    override fun previewMovie(movie: MovieItem) = Unit
    override fun resumePreviewIfNeeded(force: Boolean) = Unit
    override fun stopPreviewIfLocked() = Unit
    override fun suspendPreview() = Unit
    override fun hideKeyboard() = Unit
    override fun afterPresentationApplied() = Unit
    /**
     * Because this is false, the detail poster is never reported as placed in a column.
     */
    override fun detailPosterInColumn(): Boolean = false
    override fun refitDetailColumn() = Unit
    override fun handleBackControl(): Boolean = false
    override fun onCategoryChosen() = Unit
    override fun onMoviesShown() = Unit
    override fun onGridRendered() = Unit
    override fun refreshPreviewFavorite() = Unit
}
