package com.evnenix.tv.main

import android.view.View
import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.TvShellMode

/**
 * Shell-specific hooks. Members with a body default to false or null.
 */
interface TvShell {
    fun chainMenu(contentTargetId: Int)

    fun apply(force: Boolean = false)

    fun mode(): TvShellMode

    fun menuIsAColumn(): Boolean

    fun sideStripOnEveryPage(): Boolean
    /**
     * Unlike its neighbours this can return null, so callers must handle a third state.
     */
    fun keepsMenuOnEveryPage(): Boolean?

    fun picturIsHome(): Boolean

    fun usesSideRail(): Boolean

    /**
     * These defaults let a shell override only the hooks it needs.
     */
    fun wantsHomePreview(): Boolean = false

    fun ownsLiveList(): Boolean = false

    fun startLiveListFresh(): Boolean = false

    /** Masthead view for [scope], or null. */
    fun redCarpetMasthead(scope: Int): View? = null

    fun openFilmFromSearch(movie: MovieItem): Boolean = false
}
