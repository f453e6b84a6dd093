package com.evnenix.tv.main

import com.evnenix.tv.MainActivity
import com.evnenix.tv.model.MovieItem

/**
 * Cross-page handoff for the Classic style: the film to centre on, the section the jump came
 * from, and whether it came from the live menu.
 */
internal object ClassicTvBridge {

    /** Film for the film page to centre on landing. */
    @Volatile var pendingFilm: MovieItem? = null

    /** The section the jump to the film came from. */
    @Volatile var returnTo: NavDestination? = null


    /** Set when the pending film was picked from the live menu. */
    @Volatile var liveFromMenu: Boolean = false

    /** Jump to the Films section centred on [film], loading the films if needed. */
    fun openFilm(host: MainActivity, film: MovieItem, from: NavDestination) {
        // Both fields are set before switching sections, so the film page can read them when it
        // opens.
        pendingFilm = film
        // Remember where the jump came from.
        returnTo = from
        // Navigation comes before loading, so the page is shown while the films are still loading.
        host.navigationSection.selectNavDestination(NavDestination.MOVIES)
        // Make sure the film list is loaded.
        host.movieBrowseSection.loadMoviesIfNeeded()
    }

}
