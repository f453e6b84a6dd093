package com.evnenix.tv.main

import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.evnenix.tv.AppLook
import com.evnenix.tv.MainActivity
import com.evnenix.tv.data.TvShellStorage
import com.evnenix.tv.model.AppStyleMode
import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.TvShellMode

/**
 * The TV shell: how the menu sits beside the pages (its [TvShellMode]) and the style-specific
 * scenes that take a page over — the Retro home and film list, the Broadcast home, and the
 * Classic top bar.
 */
class TvShellLayout(private val host: MainActivity) : TvShell {

    private val handler = Handler(Looper.getMainLooper())
    private val panelStack by lazy { PanelStackLayout(host) }
    private val retroHome by lazy { RetroHome(host) }
    private val retroMovies by lazy { RetroMoviePage(host) }
    private val onAirHome by lazy { OnAirHome(host) }
    private val classicTopBar by lazy { ClassicTopBar(host) }
    private var retroMoviesShown = false
    private var onAirShown = false
    private var classicBarShown = false
    private var applying = false

    /** Keeps the Retro film list in step with the category and sort chosen elsewhere. */
    private val retroPoll = object : Runnable {
        override fun run() {
            if (!retroMoviesShown) return
            retroMovies.poll()
            handler.postDelayed(this, RETRO_POLL_MS)
        }
    }

    override fun mode(): TvShellMode = TvShellStorage.load(host)

    override fun menuIsAColumn(): Boolean = !host.isBindingInitialized ||
        host.binding.navRailView.orientation == LinearLayout.VERTICAL

    /** Rail mode keeps the menu beside every page, Cinema gives the pages the whole screen. */
    override fun keepsMenuOnEveryPage(): Boolean? = when (mode()) {
        TvShellMode.RAIL -> true
        TvShellMode.CINEMA -> false
        TvShellMode.TABS -> null
    }

    override fun sideStripOnEveryPage(): Boolean = mode() == TvShellMode.RAIL

    /** The Broadcast home is the live picture itself. */
    override fun picturIsHome(): Boolean = AppLook.style(host) == AppStyleMode.BROADCAST

    override fun usesSideRail(): Boolean = menuIsAColumn()

    override fun wantsHomePreview(): Boolean = picturIsHome()

    /** The Retro home keeps its own channel wheel, so the live list is its to focus. */
    override fun ownsLiveList(): Boolean = retro() && retroHome.isShowing()

    /** Leaving the Retro wheel for the live page starts that list from scratch. */
    override fun startLiveListFresh(): Boolean = retro()

    /** In the Retro style a film found by search opens in the Retro film list. */
    override fun openFilmFromSearch(movie: MovieItem): Boolean {
        if (!retro() || !retroMoviesShown) return false
        retroMovies.openFromSearch(movie)
        return true
    }

    /**
     * Wires the menu into the page: RIGHT from every menu button (DOWN when the menu is a row)
     * lands on [contentTargetId], the page's first focusable view.
     */
    override fun chainMenu(contentTargetId: Int) {
        if (!host.isNavButtonsInitialized) return
        val column = menuIsAColumn()
        host.navButtons.forEach { button ->
            if (column) {
                button.nextFocusRightId = contentTargetId
                button.nextFocusDownId = View.NO_ID
            } else {
                button.nextFocusDownId = contentTargetId
                button.nextFocusRightId = View.NO_ID
            }
        }
    }

    /** Lays the shell out for the orientation and the current style; [force] redoes everything. */
    override fun apply(force: Boolean) {
        if (!host.isBindingInitialized || applying) return
        applying = true
        try {
            val portrait = host.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            host.navRailLayout.apply(portrait)
            if (force) {
                panelStack.apply(portrait)
                host.homeHistoryShortcuts.applySplit(portrait)
            }
            syncRetro()
            syncBroadcast()
            syncClassic()
        } finally {
            applying = false
        }
    }

    /** Style scenes get the keys first while they are on screen. */
    fun handleKey(event: KeyEvent): Boolean {
        if (retro()) {
            if (retroHome.handleKey(event)) return true
            if (retroMoviesShown && host.currentDestination == NavDestination.MOVIES &&
                event.action == KeyEvent.ACTION_DOWN && retroMovies.handleKey(event)
            ) {
                return true
            }
        }
        return false
    }

    /** Classic search: the everything scope, or the film scope, on the films page. */
    fun openClassicSearch(everything: Boolean) {
        runCatching { SearchEverywhere(host).everything = everything }
        if (host.currentDestination != NavDestination.MOVIES) {
            host.navigationSection.selectNavDestination(NavDestination.MOVIES)
        }
        host.movieBrowseSection.loadMoviesIfNeeded()
        host.binding.root.post { host.movieSearchSection.promptMovieSearch() }
    }

    private fun retro(): Boolean = AppLook.style(host) == AppStyleMode.RETRO

    private fun syncRetro() {
        if (!retro()) {
            retroHome.hide()
            hideRetroMovies()
            return
        }
        if (host.currentDestination == NavDestination.HOME) retroHome.show() else retroHome.pause()
        if (host.currentDestination == NavDestination.MOVIES) showRetroMovies() else hideRetroMovies()
    }

    private fun showRetroMovies() {
        val content = host.binding.moviesContentView
        if (retroMovies.parent == null) {
            content.addView(retroMovies, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        retroMovies.visibility = View.VISIBLE
        retroMovies.bringToFront()
        if (!retroMoviesShown) {
            retroMoviesShown = true
            retroMovies.refresh()
            retroMovies.requestFocus()
            handler.removeCallbacks(retroPoll)
            handler.postDelayed(retroPoll, RETRO_POLL_MS)
        }
    }

    private fun hideRetroMovies() {
        if (!retroMoviesShown) return
        retroMoviesShown = false
        handler.removeCallbacks(retroPoll)
        retroMovies.stop()
        (retroMovies.parent as? ViewGroup)?.removeView(retroMovies)
    }

    private fun syncBroadcast() {
        val wanted = picturIsHome() && host.currentDestination == NavDestination.HOME
        if (wanted) {
            onAirHome.show()
            onAirShown = true
        } else if (onAirShown) {
            if (picturIsHome()) onAirHome.pause() else {
                onAirHome.hide()
                onAirShown = false
            }
        }
    }

    /** The Classic style names the current page in its top bar above the content. */
    private fun syncClassic() {
        val column = host.binding.contentColumn
        if (!ClassicTv.active(host)) {
            if (classicBarShown) {
                (classicTopBar.parent as? ViewGroup)?.removeView(classicTopBar)
                classicBarShown = false
            }
            return
        }
        if (classicTopBar.parent == null) {
            column.addView(classicTopBar, 0, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dpToPx(56)))
            classicTopBar.solid(true)
        }
        classicBarShown = true
        classicTopBar.scale(host.resources.displayMetrics.widthPixels / DESIGN_WIDTH)
        classicTopBar.bind(currentClassicTab(), null)
    }

    private fun currentClassicTab(): ClassicTab = when (host.currentDestination) {
        NavDestination.HOME -> ClassicTab.HOME
        NavDestination.LIVE_TV_CATEGORIES, NavDestination.LIVE_CHANNELS -> ClassicTab.TV
        NavDestination.MOVIES -> ClassicTab.VOD
        NavDestination.FAVORITES -> ClassicTab.FAVOURITE
        NavDestination.DOWNLOADS -> ClassicTab.DOWNLOADS
        NavDestination.SERVER, NavDestination.SETTINGS -> ClassicTab.SETTINGS
    }

    private companion object {
        const val RETRO_POLL_MS = 1_000L
        /** The Classic bar's coordinates are laid out for a 1920-pixel-wide screen. */
        const val DESIGN_WIDTH = 1920f
    }
}
