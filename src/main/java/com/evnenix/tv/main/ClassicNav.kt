package com.evnenix.tv.main

import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.model.LiveCategory

/**
 * Routes every top-bar selection: one place switches on [ClassicTab] and sends it to its destination.
 */
internal class ClassicNav(private val host: MainActivity) {

    fun open(tab: ClassicTab) {
        AppLogging.i("EvneNix", "classic_tv_tab $tab")
        when (tab) {
            ClassicTab.HOME -> go(NavDestination.HOME)
            // Menu entry, not channel playback: open the category overview.
            ClassicTab.TV -> {
                ClassicTvBridge.liveFromMenu = true
                go(NavDestination.LIVE_TV_CATEGORIES)
                // The "all" category is seeded only when nothing is selected, so a return visit
                // keeps its category. If no "all" category is found, nothing opens.
                if (host.selectedLiveCategory == null) {
                    host.liveSection.findLiveCategoryById("all")?.let {
                        host.liveSection.openLiveCategory(
                            it,
                            requestFocus = true
                        )
                    }
                }
            }
            ClassicTab.VOD -> {
                go(NavDestination.MOVIES)
                host.movieBrowseSection.loadMoviesIfNeeded()
            }
            ClassicTab.FAVOURITE -> go(NavDestination.FAVORITES)
            ClassicTab.DOWNLOADS -> go(NavDestination.DOWNLOADS)
            ClassicTab.SEARCH -> search()
            ClassicTab.SETTINGS -> host.startupSection.openSettings2()
        }
    }

    /** The shell's classic search when present, else the movie search on the movies page. */
    fun search() {
        (host.tvShellLayout as? TvShellLayout)?.let {
            // Returning here means the movie-search fallback below never runs while the shell
            // layout is present.
            it.openClassicSearch(true)
            return
        }
        // A failure here is swallowed, and the movie search still opens.
        runCatching { SearchEverywhere(host).everything = true }
        if (host.currentDestination != NavDestination.MOVIES) go(NavDestination.MOVIES)
        host.movieBrowseSection.loadMoviesIfNeeded()
        // Posted, so the prompt runs on a later main-thread pass, after the navigation and load
        // calls above.
        host.binding.root.post { host.movieSearchSection.promptMovieSearch() }
    }

    fun go(destination: NavDestination) =
        host.navigationSection.selectNavDestination(destination)
}
