package com.evnenix.tv.main

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.evnenix.tv.MainActivity
import com.evnenix.tv.model.MovieItem

/**
 * Color.rgb sets alpha to 0xFF, so these plate text colours are opaque.
 */
internal val PLATE_TITLE = Color.rgb(0x11, 0x11, 0x11)
internal val PLATE_META = Color.rgb(0x55, 0x55, 0x55)
private const val FOCUS_ZOOM = 1.16f
private const val DIMMED_CARD = 0.40f
private const val RAIL_RETRIES = 6
private const val RAIL_RETRY_MS = 15_000L

/**
 * The Classic look's films section: while Classic is on, the films page is [ClassicVodPage]
 * (the chosen category's poster grid) instead of the side-by-side browser; a film's detail opens
 * over it and returns to it. Films chosen elsewhere land here centred.
 */
internal class ClassicMovieLayout(private val host: MainActivity) {

    private var page: ClassicVodPage? = null

    private fun active(): Boolean = ClassicTv.active(host) && host.isBindingInitialized

    /** Shows or removes the page for the current style, page and detail state. */
    fun apply() {
        if (!active() || host.currentDestination != NavDestination.MOVIES) {
            remove()
            return
        }
        val content = host.binding.moviesContentView
        val vod = page ?: ClassicVodPage(host).also { page = it }
        if (vod.parent == null) {
            content.addView(vod, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        vod.visibility = if (host.isMovieDetailMode) View.GONE else View.VISIBLE
        val category = host.selectedMovieCategory ?: host.movieCatalogSection.findMovieCategoryById("all") ?: return
        vod.show(category)
        val pending = ClassicTvBridge.pendingFilm
        if (pending != null) {
            ClassicTvBridge.pendingFilm = null
            host.movieBrowseSection.openMovieDetail(pending)
            vod.visibility = View.GONE
        } else if (!host.isMovieDetailMode) {
            vod.post { vod.focusFilm(host.selectedMovie) }
        }
    }

    /**
     * BACK on the page: first to the top of the grid, then to the section the film jump came
     * from; false leaves BACK to the films section.
     */
    fun handleBack(): Boolean {
        val vod = page?.takeIf { active() && it.parent != null && it.visibility == View.VISIBLE } ?: return false
        if (vod.scrollToStart()) return true
        val from = ClassicTvBridge.returnTo ?: return false
        ClassicTvBridge.returnTo = null
        if (from == NavDestination.MOVIES) return false
        host.navigationSection.selectNavDestination(from)
        return true
    }

    /** The detail closed: the grid comes back with the film it showed in focus. */
    fun afterDetailClosed() {
        val vod = page?.takeIf { active() && it.parent != null } ?: return
        vod.visibility = View.VISIBLE
        vod.post { vod.focusFilm(host.selectedMovie) }
    }

    /** In the Classic look a film picked on another page opens on the films page. */
    fun openFilmFromElsewhere(film: MovieItem): Boolean {
        if (!active()) return false
        ClassicTvBridge.openFilm(host, film, host.currentDestination)
        return true
    }

    private fun remove() {
        page?.let { (it.parent as? ViewGroup)?.removeView(it) }
    }
}
