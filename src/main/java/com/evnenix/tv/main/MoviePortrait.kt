package com.evnenix.tv.main

import com.evnenix.tv.model.MovieItem

/**
 * The surface the portrait ("phone-style") movie section is reached through.
 */
internal interface MoviePortrait {
    val isActive: Boolean

    /**
     * Whether the portrait detail column shows the poster in the column rather than
     * a full-bleed backdrop.
     */
    fun detailPosterInColumn(): Boolean
    val phoneDetail: MovieDetailPhone
    /** Whether the portrait detail column is what shows the film right now. */
    val phoneDetailVisible: Boolean get() = isActive

    fun apply(portrait: Boolean)
    fun afterPresentationApplied()
    fun onCategoryChosen()
    /** True when this section consumed a back press. */
    fun handleBackControl(): Boolean
    fun hideKeyboard()
    fun suspendPreview()
    fun resumePreviewIfNeeded(force: Boolean = false)
    /**
     * The parental gate calls this when a category unlock is cleared, so a locked preview does not
     * keep playing.
     */
    fun stopPreviewIfLocked()
    fun previewMovie(movie: MovieItem)
    fun refreshPreviewFavorite()
    /** Re-fit the detail column's image to a newly measured viewport. */
    fun refitDetailColumn()
    fun onMoviesShown()
    fun onGridRendered()
    /**
     * The default does nothing, so implementations need not show a hint.
     */
    fun searchHint(text: String) {}
}
