/*
 * Wires click, focus and key listeners onto the host activity's views so that D-pad input on the
 * live TV browse screen, the live channel list and the movie grid moves focus between lists and
 * action buttons, and so that button clicks reach the host's sections. The class keeps no state of
 * its own. Every flag it reads or writes lives on the host: destination, selected channel or
 * movie, pending focus ids and grid key timestamps. bindActions is the only entry point and
 * touches the host's binding and sections straight away, so they must already exist. Key listeners
 * act only on ACTION_DOWN, and they return true to consume a key or false to let the framework's
 * own focus search run.
 */
package com.evnenix.tv.main

import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R

/**
 * Holds only the host reference. Android views keep one listener of each kind, so calling
 * bindActions again replaces the listeners instead of stacking them.
 */
internal class ActionBindingSection(
    private val host: MainActivity
) {
    /**
     * The activation links are wired first, then each group of views. bindTouchPreviewToFullscreen
     * does nothing.
     */
    fun bindActions() {
        host.serverInfoSection.wireActivationLinks()

        bindPortalEditorButtons()
        bindLivePreviewFavouriteButtons()
        bindLiveActionButtons()
        bindListKeyHandlers()
        bindMovieButtons()
        bindTouchPreviewToFullscreen()
    }

    /**
     * Each portal editor button hands straight off to portalActionsSection, which acts on whatever
     * server is selected when the click happens.
     */
    private fun bindPortalEditorButtons() {
        host.binding.connectButton.setOnClickListener {
            host.portalActionsSection.handleSelectedServerPortalConnect()
        }
        host.binding.disconnectPortalButton.setOnClickListener {
            host.portalActionsSection.disconnectSelectedServerPortal()
        }
        host.binding.deletePortalButton.setOnClickListener {
            host.portalActionsSection.deleteSelectedServerPortal()
        }
        host.binding.cancelPortalButton.setOnClickListener {
            host.portalActionsSection.cancelSelectedServerPortalEdit()
        }
    }

    /**
     * Every preview host's favourite button toggles the selected channel. The focus and key
     * handling below adds extra behaviour only for the browse screen's own favourite button.
     */
    private fun bindLivePreviewFavouriteButtons() {
        host.liveSection.livePreviewHosts().forEach { previewHost ->
            previewHost.favoriteButton.setOnClickListener {
                host.liveSection.toggleFavouriteForSelectedChannel()
            }
            // Arming happens only when the browse favourite button gains focus on
            // LIVE_TV_CATEGORIES. Losing focus does not disarm here; the search button and the
            // category list do that.
            previewHost.favoriteButton.setOnFocusChangeListener { _, hasFocus ->
                if (
                    host.currentDestination == NavDestination.LIVE_TV_CATEGORIES &&
                    previewHost.favoriteButton === host.binding.liveBrowseFavouriteButton &&
                    hasFocus
                ) {
                    host.liveSection.setLiveBrowsePreviewActionsArmed(true)
                }
                // While the button holds focus the channel list highlight is off, so only one of
                // them looks selected. On focus loss it comes back, for both adapters when the
                // destination is neither live screen.
                setActiveLiveChannelSelectionHighlightEnabled(!hasFocus)
                // The favourite, inline search and sort buttons are refreshed on every focus
                // change, since their look depends on which of them holds focus.
                host.liveSection.updateLiveFavouriteButton(host.selectedLiveChannel)
                host.liveSection.updateLiveInlineSearchButton()
                host.liveSection.updateLiveSortButton()
            }
            // Only the browse favourite button on LIVE_TV_CATEGORIES gets redirected arrows. Other
            // preview favourite buttons only get BACK handling.
            previewHost.favoriteButton.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) {
                    return@setOnKeyListener false
                }
                // BACK is consumed here, and so are the browse button's manual focus moves below.
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        host.liveSection.requestFocusOnSelectedLiveChannelForCurrentDestination()
                        return@setOnKeyListener true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (
                            host.currentDestination == NavDestination.LIVE_TV_CATEGORIES &&
                            previewHost.favoriteButton === host.binding.liveBrowseFavouriteButton
                        ) {
                            host.binding.liveBrowseInlineSearchButton.requestFocus()
                            return@setOnKeyListener true
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (
                            host.currentDestination == NavDestination.LIVE_TV_CATEGORIES &&
                            previewHost.favoriteButton === host.binding.liveBrowseFavouriteButton
                        ) {
                            host.liveSection.requestFocusOnSelectedEmbeddedLiveChannel()
                            return@setOnKeyListener true
                        }
                    }
                }
                // Reached for other keys, and for RIGHT, UP or DOWN on any other button or
                // destination, so the framework moves focus.
                false
            }
        }
    }

    private fun bindLiveActionButtons() {
        host.binding.liveSearchButton.setOnClickListener {
            host.liveSection.promptLiveChannelSearch()
        }
        // Gaining focus on the browse screen disarms the preview actions and hides the channel
        // highlight. Nothing here restores the highlight on focus loss; the DOWN handler below
        // does that.
        host.binding.liveSearchButton.setOnFocusChangeListener { _, hasFocus ->
            if (host.currentDestination == NavDestination.LIVE_TV_CATEGORIES && hasFocus) {
                host.liveSection.setLiveBrowsePreviewActionsArmed(false)
                host.liveBrowseChannelAdapter.setSelectionHighlightEnabled(false)
            }
        }
        // Only DOWN is consumed, and always, so focus never leaves the search button downward by
        // default search.
        host.binding.liveSearchButton.setOnKeyListener { _, keyCode, event ->
            if (host.currentDestination != NavDestination.LIVE_TV_CATEGORIES) return@setOnKeyListener false
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // With channels shown, DOWN re-enables the highlight and goes to the selected
                    // channel, or to the first one if none is selected. With an empty list it goes
                    // to the selected category instead.
                    if (host.displayedLiveChannels.isNotEmpty()) {
                        host.liveBrowseChannelAdapter.setSelectionHighlightEnabled(true)
                        if (host.selectedLiveChannel != null) {
                            host.liveSection.requestFocusOnSelectedEmbeddedLiveChannel()
                        } else {
                            host.liveSection.focusFirstEmbeddedLiveChannel()
                        }
                    } else {
                        host.liveSection.focusSelectedLiveCategory()
                    }
                    true
                }
                else -> false
            }
        }
        // For the inline search button, RIGHT leads to the sort action, and the key counts as
        // consumed only if focusLiveSortAction returns true. LEFT always goes back to the selected
        // channel.
        bindLivePreviewActionButton(
            button = host.binding.liveBrowseInlineSearchButton,
            onClick = { host.liveSection.promptLiveChannelSearch() },
            rightTarget = { host.liveSection.focusLiveSortAction() },
            leftTarget = {
                host.liveSection.requestFocusOnSelectedEmbeddedLiveChannel()
                true
            }
        )
        // For the sort button, both RIGHT and LEFT go back to the selected channel, so focus does
        // not wander past it sideways.
        bindLivePreviewActionButton(
            button = host.binding.liveBrowseSortButton,
            onClick = { host.liveSection.toggleLiveSortMode() },
            rightTarget = {
                host.liveSection.requestFocusOnSelectedEmbeddedLiveChannel()
                true
            },
            leftTarget = {
                host.liveSection.requestFocusOnSelectedEmbeddedLiveChannel()
                true
            }
        )
    }

    /**
     * Click works on every destination, but the focus and key handling do something only on
     * LIVE_TV_CATEGORIES.
     */
    private fun bindLivePreviewActionButton(
        button: View,
        onClick: () -> Unit,
        rightTarget: () -> Boolean,
        leftTarget: () -> Boolean
    ) {
        button.setOnClickListener {
            onClick()
        }
        button.setOnFocusChangeListener { _, hasFocus ->
            if (host.currentDestination != NavDestination.LIVE_TV_CATEGORIES) return@setOnFocusChangeListener
            if (hasFocus) {
                host.liveSection.setLiveBrowsePreviewActionsArmed(true)
            }
            // Highlight mirrors focus: off while the button is focused, back on when it leaves.
            host.liveBrowseChannelAdapter.setSelectionHighlightEnabled(!hasFocus)
            host.liveSection.updateLiveFavouriteButton(host.selectedLiveChannel)
            host.liveSection.updateLiveInlineSearchButton()
            host.liveSection.updateLiveSortButton()
        }
        button.setOnKeyListener { _, keyCode, event ->
            if (host.currentDestination != NavDestination.LIVE_TV_CATEGORIES) {
                return@setOnKeyListener false
            }
            if (event.action != KeyEvent.ACTION_DOWN) {
                return@setOnKeyListener false
            }
            // The target lambdas' Boolean is the consumed flag. BACK, UP and DOWN always return to
            // the selected channel and are consumed.
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> rightTarget()
                KeyEvent.KEYCODE_DPAD_LEFT -> leftTarget()
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                    host.liveSection.requestFocusOnSelectedEmbeddedLiveChannel()
                    true
                }
                else -> false
            }
        }
    }

    private fun bindListKeyHandlers() {
        host.binding.categoriesRecycler.setOnKeyListener { _, keyCode, event ->
            if (host.currentDestination != NavDestination.LIVE_TV_CATEGORIES) return@setOnKeyListener false
            if (event.action != KeyEvent.ACTION_DOWN) {
                return@setOnKeyListener false
            }

            when (keyCode) {
                // RIGHT from the categories works only when channels are shown. It collapses the
                // panels with animation, enables the highlight and focuses the first channel. With
                // no channels it returns false and the framework handles the key.
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (host.displayedLiveChannels.isEmpty()) return@setOnKeyListener false
                    host.liveSection.setLiveBrowsePanelsCollapsed(collapsed = true, animated = true)
                    host.liveBrowseChannelAdapter.setSelectionHighlightEnabled(true)
                    host.liveSection.focusFirstEmbeddedLiveChannel()
                    true
                }
                // Vertical moves disarm the preview actions. The key is consumed only at the
                // list's ends so focus cannot leave the list. For example, with 5 categories DOWN
                // is consumed at position 4 but not at position 2.
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                    host.liveSection.setLiveBrowsePreviewActionsArmed(false)
                    shouldConsumeVerticalListBoundaryKey(
                        recyclerView = host.binding.categoriesRecycler,
                        keyCode = keyCode,
                        itemCount = host.categories.size
                    )
                }
                else -> false
            }
        }

        host.binding.liveEmbeddedChannelsRecycler.setOnKeyListener { _, keyCode, event ->
            if (host.currentDestination != NavDestination.LIVE_TV_CATEGORIES) return@setOnKeyListener false
            if (event.action != KeyEvent.ACTION_DOWN) {
                return@setOnKeyListener false
            }
            // The channel count comes from the host's displayed list, not from the recycler's
            // adapter.
            val itemCount = host.displayedLiveChannels.size
            when (keyCode) {
                // UP at position 0 jumps to the search button. Elsewhere the framework moves focus
                // up a row.
                KeyEvent.KEYCODE_DPAD_UP -> {
                    val recyclerView = host.binding.liveEmbeddedChannelsRecycler
                    if (!shouldConsumeVerticalListBoundaryKey(recyclerView, keyCode, itemCount)) {
                        return@setOnKeyListener false
                    }
                    host.binding.liveSearchButton.requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    val recyclerView = host.binding.liveEmbeddedChannelsRecycler
                    shouldConsumeVerticalListBoundaryKey(recyclerView, keyCode, itemCount)
                }
                // LEFT is always consumed. It expands the panels, drops the channel highlight and
                // returns focus to the selected category.
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    host.liveSection.setLiveBrowsePanelsCollapsed(collapsed = false, animated = true)
                    host.liveBrowseChannelAdapter.setSelectionHighlightEnabled(false)
                    host.liveSection.focusSelectedLiveCategory()
                    true
                }
                // RIGHT is consumed only when a channel is selected and focusLiveFavouriteAction
                // reports that focus moved.
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (host.selectedLiveChannel != null && host.liveSection.focusLiveFavouriteAction()) {
                        true
                    } else {
                        false
                    }
                }
                else -> false
            }
        }

        // Same boundary rule as the browse list, but for the full channel list on LIVE_CHANNELS,
        // with RIGHT leading to the favourite action.
        host.binding.channelsRecycler.setOnKeyListener { _, keyCode, event ->
            if (host.currentDestination != NavDestination.LIVE_CHANNELS) return@setOnKeyListener false
            if (event.action != KeyEvent.ACTION_DOWN) {
                return@setOnKeyListener false
            }
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                    shouldConsumeVerticalListBoundaryKey(
                        recyclerView = host.binding.channelsRecycler,
                        keyCode = keyCode,
                        itemCount = host.displayedLiveChannels.size
                    )
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    host.selectedLiveChannel != null && host.liveSection.focusLiveFavouriteAction()
                }
                else -> false
            }
        }
    }

    /**
     * movieOptionsButton and homeDisplayButton open the same options menu.
     */
    private fun bindMovieButtons() {
        host.binding.movieSearchButton.setOnClickListener {
            host.movieSearchSection.promptMovieSearch()
        }
        host.binding.movieOptionsButton.setOnClickListener {
            host.movieOptionsSection.showMovieOptionsMenu()
        }
        host.binding.movieClearHistoryButton.setOnClickListener {
            host.homeHistoryShortcuts.promptClearVideoHistory()
        }
        host.binding.homeDisplayButton.setOnClickListener {
            host.movieOptionsSection.showMovieOptionsMenu()
        }
        host.binding.movieDetailPlayButton.setOnClickListener {
            handleMovieDetailPlayClick()
        }
        host.binding.movieDetailFavoriteButton.setOnClickListener {
            host.movieCatalogSection.toggleFavoriteForSelectedMovie()
        }
        // Listens only in movie browse mode. Throttling runs before the focus lookup, so a
        // throttled repeat is swallowed even when no child is focused.
        host.binding.movieRecycler.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN || !host.isMovieBrowseMode) return@setOnKeyListener false
            if (shouldThrottleMovieGridVerticalKey(keyCode, event.repeatCount)) {
                return@setOnKeyListener true
            }
            val focusedView = host.binding.movieRecycler.focusedChild ?: return@setOnKeyListener false
            val position = host.binding.movieRecycler.getChildAdapterPosition(focusedView)
            if (position == RecyclerView.NO_POSITION) {
                return@setOnKeyListener false
            }
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    handleMovieGridDownKey(position)
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // The top row is any position below the span count, with the span clamped to
                    // at least 1. For example, with 5 columns, positions 0 to 4 jump to the search
                    // button on UP.
                    if (position < maxOf(host.movieGridSpanCount, 1)) {
                        host.binding.movieSearchButton.requestFocus()
                        true
                    } else {
                        false
                    }
                }
                else -> false
            }
        }
    }

    /**
     * Decides in order: no movie, already resolving, series probe running, single-file series
     * state, series with or without history, blank command, and finally direct playback.
     */
    private fun handleMovieDetailPlayClick() {
        val movie = host.selectedMovie
        AppLogging.i(
            "EvneNix",
            "movie_play_click movieId=${movie?.id.orEmpty()} isSeries=${movie?.isSeries == true} probe=${host.movieSeriesProbeInProgress} resolving=${host.resolvingMoviePlaybackId} focused=${host.binding.movieDetailPlayButton.hasFocus()} cmdPresent=${movie?.cmd?.isNotBlank() == true}"
        )
        if (movie == null) {
            host.updateStatus(host.getString(R.string.empty_movies), isError = true)
            return
        }
        // A repeat click while the same movie is still resolving is ignored, which avoids starting
        // a second playback.
        if (host.resolvingMoviePlaybackId == movie.id) {
            return
        }
        if (movie.isSeries && host.movieSeriesProbeInProgress) {
            host.updateStatus(host.getString(R.string.status_loading_series))
            return
        }

        // Series state counts only if it belongs to this movie. A single-file episode skips
        // episode choice and loads qualities with autoplay, without moving focus.
        val seriesState = host.seriesDialogState?.takeIf { it.movieId == movie.id }
        val singleEpisode = seriesState?.singleFileEpisode()
        if (singleEpisode != null) {
            host.seriesBrowseSection.loadSeriesQualitiesForBrowser(
                movie,
                seriesState,
                singleEpisode.first,
                singleEpisode.second,
                requestFocus = false,
                autoPlay = true
            )
            return
        }

        // Series playback prefers a remembered episode, using the loaded state when there is one.
        // With state but no history it only moves focus on the detail screen. With neither it
        // reports a playback error.
        if (movie.isSeries) {
            val rememberedEpisode = host.movieDetailSection.rememberedSeriesHistoryForMovie(movie)
            if (rememberedEpisode != null && seriesState != null) {
                host.seriesBrowseSection.playRememberedSeriesEpisode(movie, seriesState)
            } else if (rememberedEpisode != null) {
                host.homeStageSection.playHomeHistorySeriesEpisode(rememberedEpisode)
            } else if (seriesState != null) {
                host.requestMovieDetailPrimaryFocus()
            } else {
                host.updateStatus(host.getString(R.string.playback_error), isError = true)
            }
            return
        }

        // A non-series movie with a blank command falls back to series history playback if one
        // exists, else it reports an error.
        if (movie.cmd.isBlank()) {
            val fallback = host.movieDetailSection.fallbackSeriesHistoryPlayback(movie)
            if (fallback != null) {
                host.homeStageSection.playHomeHistorySeriesEpisode(fallback)
            } else {
                host.updateStatus(host.getString(R.string.playback_error), isError = true)
            }
            return
        }

        host.moviePlaybackSection.playMovie(movie)
    }

    /**
     * Returns true to consume DOWN when there is no row below. For example, with 4 columns and 10
     * movies (lastIndex 9), position 6 gives 6+4=10 > 9, so the key is consumed; position 5 gives
     * 9, so it is not.
     */
    private fun handleMovieGridDownKey(position: Int): Boolean {
        // Falls back to the selected movie's id when the position is outside the displayed list.
        // With neither, it returns false and the key is left alone.
        val focusedMovieId = host.displayedMovies.getOrNull(position)?.id
            ?: host.selectedMovie?.id
            ?: return false
        val spanCount = maxOf(host.movieGridSpanCount, 1)
        val lastIndex = host.displayedMovies.lastIndex

        if (position + spanCount > lastIndex) {
            // Records which movie should get focus back once the grid changes after a page load.
            host.pendingMovieGridFocusRestoreId = focusedMovieId
            // The waiting anchor is kept only while more pages may come: a load is running, the
            // last page is unknown (0 or less), or the current page is below the last. Otherwise
            // it is cleared.
            host.movieGridDownWaitingAnchorId =
                if (host.moviePageLoadInProgress || host.currentMovieLastPage <= 0 || host.currentMoviePage < host.currentMovieLastPage) {
                    focusedMovieId
                } else {
                    ""
                }
            host.movieBrowseSection.loadNextMoviePageIfNeeded(anchorMovieId = focusedMovieId)
            return true
        }

        // Not at the edge, so the anchor is cleared. The page loader still gets a chance to fetch
        // ahead and posters are preloaded. Returning false lets the framework move focus down.
        host.movieGridDownWaitingAnchorId = ""
        host.movieBrowseSection.loadNextMoviePageIfNeeded(anchorMovieId = focusedMovieId)
        host.moviePosterPipeline.preloadUpcomingMoviePosters(focusedMovieId)
        return false
    }

    // Drops repeated vertical key events for the same key that arrive faster than the interval.
    private fun shouldThrottleMovieGridVerticalKey(keyCode: Int, repeatCount: Int): Boolean {
        if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
            return false
        }
        // Only auto-repeats (repeatCount > 0) of the same key can be throttled, so a first press
        // always passes. The timestamp moves only on handled events. With a 140 ms interval, a
        // repeat 100 ms after the last handled one is dropped, and one at 150 ms passes.
        val now = SystemClock.elapsedRealtime()
        val throttled = repeatCount > 0 &&
            keyCode == host.lastMovieGridVerticalKeyCode &&
            now - host.lastMovieGridVerticalKeyHandledAtMs < MOVIE_GRID_VERTICAL_KEY_INTERVAL_MS
        if (!throttled) {
            host.lastMovieGridVerticalKeyCode = keyCode
            host.lastMovieGridVerticalKeyHandledAtMs = now
        }
        return throttled
    }

    /**
     * Off the two live destinations, both adapters are switched, so neither list keeps a stale
     * highlight.
     */
    private fun setActiveLiveChannelSelectionHighlightEnabled(enabled: Boolean) {
        when (host.currentDestination) {
            NavDestination.LIVE_TV_CATEGORIES -> host.liveBrowseChannelAdapter.setSelectionHighlightEnabled(enabled)
            NavDestination.LIVE_CHANNELS -> host.channelAdapter.setSelectionHighlightEnabled(enabled)
            else -> {
                host.channelAdapter.setSelectionHighlightEnabled(enabled)
                host.liveBrowseChannelAdapter.setSelectionHighlightEnabled(enabled)
            }
        }
    }

    /**
     * Returns true only when focus sits on the first item for UP or the last item for DOWN,
     * according to the caller's itemCount. An empty list, no focused child or an unresolved
     * position give false.
     */
    private fun shouldConsumeVerticalListBoundaryKey(
        recyclerView: RecyclerView,
        keyCode: Int,
        itemCount: Int
    ): Boolean {
        if (itemCount <= 0) {
            return false
        }
        val focusedView = recyclerView.focusedChild ?: return false
        val position = recyclerView.getChildAdapterPosition(focusedView)
        if (position == RecyclerView.NO_POSITION) {
            return false
        }
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> position <= 0
            KeyEvent.KEYCODE_DPAD_DOWN -> position >= itemCount - 1
            else -> false
        }
    }

    private fun bindTouchPreviewToFullscreen() {
        // Intentionally no-op.
    }

    private companion object {
        /**
         * Minimum spacing between handled auto-repeated UP or DOWN keys on the movie grid.
         */
        const val MOVIE_GRID_VERTICAL_KEY_INTERVAL_MS = 140L
    }
}
