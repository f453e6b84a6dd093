package com.evnenix.tv.main

import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evnenix.tv.AppLogging
import com.evnenix.tv.AutoUpdater
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.model.MovieItem

/**
 * The TV remote's keys before the views see them: the style scenes first, then holding MENU on
 * a history entry to remove it, and the hidden menu rail (LEFT past the page's edge reveals it,
 * RIGHT or BACK from it hides it again).
 */
internal class KeyDispatchSection(private val host: MainActivity) : KeyDispatch {

    private var pendingHistoryDelete: Runnable? = null

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        AutoUpdater.noteInput()
        (host.tvShellLayout as? TvShellLayout)?.let { shell -> if (shell.handleKey(event)) return true }
        if (event.keyCode == KeyEvent.KEYCODE_MENU && handleHistoryDeleteKey(event)) return true
        // MENU or INFO on an episode row opens its Play/Download options.
        if (host.seriesBrowserAdapter.handleOptionsKey(host.currentFocus, event)) return true
        if (event.action != KeyEvent.ACTION_DOWN) return false
        return when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> revealRailAtLeftEdge()
            KeyEvent.KEYCODE_DPAD_RIGHT -> focusInRail() && host.navigationSection.hideRevealedRail()
            KeyEvent.KEYCODE_BACK -> event.repeatCount == 0 && focusInRail() && host.navigationSection.hideRevealedRail()
            else -> false
        }
    }

    override fun cancelHistoryDeleteHold() {
        pendingHistoryDelete?.let(host.uiHandler::removeCallbacks)
        pendingHistoryDelete = null
    }

    override fun onScreenHidden() {
        cancelHistoryDeleteHold()
    }

    private fun focusInRail(): Boolean = host.isViewWithin(host.currentFocus, host.binding.navRailFrame)

    /** LEFT with nothing further left on the page brings the hidden menu in. */
    private fun revealRailAtLeftEdge(): Boolean {
        if (host.binding.navRailFrame.visibility == View.VISIBLE || host.homeStartupNavigationLocked) return false
        val focused = host.currentFocus ?: return false
        val root = host.window?.decorView as? ViewGroup ?: return false
        val next = FocusFinder.getInstance().findNextFocus(root, focused, View.FOCUS_LEFT)
        if (next != null && !host.isViewWithin(next, host.binding.navRailFrame)) return false
        return host.navigationSection.revealRail()
    }

    /**
     * MENU held on a history entry removes it once the hold lasts [HISTORY_DELETE_HOLD_MS]; an
     * early release or leaving the screen cancels it.
     */
    private fun handleHistoryDeleteKey(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_UP) {
            val wasPending = pendingHistoryDelete != null
            cancelHistoryDeleteHold()
            return wasPending
        }
        if (event.action != KeyEvent.ACTION_DOWN) return false
        if (event.repeatCount > 0) return pendingHistoryDelete != null
        val target = focusedHistoryTarget() ?: return false
        cancelHistoryDeleteHold()
        val removal = Runnable {
            pendingHistoryDelete = null
            removeFromHistory(target)
        }
        pendingHistoryDelete = removal
        host.uiHandler.postDelayed(removal, HISTORY_DELETE_HOLD_MS)
        return true
    }

    private fun focusedHistoryTarget(): Any? {
        val focused = host.currentFocus ?: return null
        val liveHistory = host.selectedLiveCategory?.id == "__history__"
        val liveList = when (host.currentDestination) {
            NavDestination.LIVE_CHANNELS -> host.binding.channelsRecycler
            NavDestination.LIVE_TV_CATEGORIES -> host.binding.liveEmbeddedChannelsRecycler
            else -> null
        }
        if (liveHistory && liveList != null) {
            val position = adapterPositionOf(focused, liveList) ?: return null
            return host.displayedLiveChannels.getOrNull(position)
        }
        if (host.currentDestination == NavDestination.MOVIES &&
            host.displayedMovieSourceCategoryId == "__movie_history__" && !host.isMovieDetailMode
        ) {
            val position = adapterPositionOf(focused, host.binding.movieRecycler) ?: return null
            return host.displayedMovies.getOrNull(position)
        }
        return null
    }

    private fun adapterPositionOf(focused: View, list: RecyclerView): Int? {
        if (!host.isViewWithin(focused, list)) return null
        var item: View = focused
        while (item.parent !== list) item = item.parent as? View ?: return null
        return list.getChildAdapterPosition(item).takeIf { it != RecyclerView.NO_POSITION }
    }

    private fun removeFromHistory(target: Any) {
        val portalUrl = host.currentPortalConfig?.baseUrl.orEmpty()
        when (target) {
            is LiveChannel -> {
                val removed = runCatching { host.liveTvStateStorage.removeHistoryChannelId(portalUrl, target.id) }
                    .getOrDefault(false)
                AppLogging.i("EvneNix", "live_history_removed channelId=${target.id} ok=$removed")
                host.updateStatus(
                    host.getString(if (removed) R.string.status_live_history_removed else R.string.status_live_history_remove_failed),
                    isError = !removed,
                    force = true,
                )
                if (removed) {
                    host.liveSection.refreshLiveCategories(refreshHomeHistory = true)
                    host.liveSection.findLiveCategoryById("__history__")?.let { host.liveSection.openLiveCategory(it, false) }
                }
            }
            is MovieItem -> {
                val removed = runCatching { host.movieStateStorage.removeHistoryMovie(portalUrl, target.id, target.title) }
                    .getOrDefault(false)
                AppLogging.i("EvneNix", "movie_history_removed movieId=${target.id} ok=$removed")
                host.updateStatus(
                    host.getString(if (removed) R.string.status_movie_history_removed else R.string.status_movie_history_remove_failed),
                    isError = !removed,
                    force = true,
                )
                if (removed) {
                    host.movieBrowseSection.refreshMovieCategories()
                    host.movieCatalogSection.findMovieCategoryById("__movie_history__")
                        ?.let { host.movieBrowseSection.selectMovieCategory(it, true) }
                    host.homeStageSection.refreshHomeHistorySections()
                }
            }
        }
    }

    private companion object {
        /** Long enough that a tap on MENU never deletes, short enough to feel like a press. */
        const val HISTORY_DELETE_HOLD_MS = 600L
    }
}
