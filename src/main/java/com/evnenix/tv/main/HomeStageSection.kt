/*
 * Drives the home screen's two history rows (recent live channels and recent movies or episodes)
 * and the return from playback started on home back into the live and movie browsers.
 * refreshHomeHistorySections reloads both rows, keeps or resets each row's selected key, toggles
 * the empty texts and the notice panel, picks which row is highlighted and then rewires D-pad
 * focus between them. Playing from movie history stores a PendingHomeMovieReturnContext on the
 * host before playback starts. The restore and prepare methods later read that context, or its
 * live counterpart, to open the matching category, detail page or series season, and clear it once
 * it is applied or given up. Selections, pending contexts and the active section are all host
 * fields shared with the other sections.
 */
package com.evnenix.tv.main

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.PlayerActivityBase
import com.evnenix.tv.R
import com.evnenix.tv.data.PlaybackResumePromptStorage
import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.model.MovieCategory
import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.SeriesQualityOption
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps no state of its own apart from the host reference. Every selection, pending context and
 * flag it reads or writes is a MainActivity field, so changes stay visible to the other sections
 * and to later calls.
 */
internal class HomeStageSection(private val host: MainActivity) {
    /**
     * The key is the id when it is non-blank, otherwise the trimmed, lowercased title. For
     * example, id "" and title " Heat " give "heat", so two id-less items whose titles differ only
     * in case or padding share one key.
     */
    fun homeMovieSelectionKey(movie: MovieItem): String {
        return movie.id.ifBlank {
            movie.title.trim().lowercase()
        }
    }

    /**
     * The order matters: the adapters receive their new lists before the selections are checked,
     * visibility is set before the active row is chosen, and focus is wired last using the same
     * empty flags.
     */
    fun refreshHomeHistorySections() {
        // Every later step writes to views, so nothing runs until the host binding exists.
        if (!host.isBindingInitialized) return
        val tvHistory = host.liveSection.homeTvQuickAccessChannelsForCurrentPortal()
        host.movieCatalogSection.invalidateHistoryCache()
        // Capped at HOME_MOVIE_HISTORY_LIMIT, so a history of 20 titles shows only the first 15.
        val movieHistory = host.movieCatalogSection.movieHistoryForCurrentPortal().take(HOME_MOVIE_HISTORY_LIMIT)
        val config = host.currentPortalConfig
        val isDemoPortal = config != null && host.isDemoPortalConfig(config)
        host.homeLiveHistoryAdapter.submitItems(tvHistory)
        // A selected channel that is still in the list is kept. Otherwise the selection moves to
        // the first channel, or becomes "" when the list is empty.
        if (tvHistory.none { it.id == host.selectedHomeLiveHistoryChannelId }) {
            host.selectedHomeLiveHistoryChannelId = tvHistory.firstOrNull()?.id.orEmpty()
        }
        host.homeMovieHistoryAdapter.submitItems(movieHistory)
        if (host.currentClient != null) {
            host.homeMovieHistoryAdapter.notifyDataSetChanged()
        }
        // Unlike the TV row, the fallback to the first movie only happens while movie selection is
        // armed. Otherwise the key is cleared, so no movie is highlighted.
        if (movieHistory.none { homeMovieSelectionKey(it) == host.selectedHomeMovieId }) {
            host.selectedHomeMovieId = if (host.homeMovieSelectionArmed) {
                movieHistory.firstOrNull()?.let(::homeMovieSelectionKey).orEmpty()
            } else {
                ""
            }
        }
        val binding = host.binding
        binding.homeTvHistoryRecycler.visibility = if (tvHistory.isEmpty()) View.GONE else View.VISIBLE
        binding.homeTvHistoryEmptyText.visibility = if (tvHistory.isEmpty()) View.VISIBLE else View.GONE
        binding.homeMovieHistoryRecycler.visibility = if (movieHistory.isEmpty()) View.GONE else View.VISIBLE
        binding.homeMovieHistoryEmptyText.visibility = if (movieHistory.isEmpty()) View.VISIBLE else View.GONE
        // An expired licence is detected by a non-null message. The panel shows for a demo portal
        // or an expired licence, and the expired wording wins when both apply.
        val licenceExpired = host.activationExpiredMessage() != null
        binding.homeDemoPortalNoticePanel.visibility =
            if (isDemoPortal || licenceExpired) View.VISIBLE else View.GONE
        applyHomeNoticeWording(binding.homeDemoPortalNoticePanel, licenceExpired)

        // The row that was active keeps priority if it still has items; see
        // resolveActiveHomeSection for the fallbacks.
        val nextSection = resolveActiveHomeSection(
            tvEmpty = tvHistory.isEmpty(),
            moviesEmpty = movieHistory.isEmpty()
        )
        activateHomeSection(nextSection)
        // Runs after the visibility changes above because the focus targets depend on which rows
        // are empty.
        wireHomeFocusOrder(tvHistory.isEmpty(), movieHistory.isEmpty())
    }

    /** The home notice swaps between the demo wording and the licence-expired wording. The labels
     *  have no ids, so they're found by their position in the panel: the title inside the first
     *  child group, the message as the second child, the portal line inside the third child group
     *  and the support line as the fourth child. */
    private fun applyHomeNoticeWording(panel: LinearLayout, licenceExpired: Boolean) {
        // Collects the direct children of the first child and takes the first TextView. If that
        // child is not a ViewGroup or holds no TextView, title stays null and its update below is
        // skipped.
        val title = (panel.getChildAt(0) as? ViewGroup)
            ?.let { group -> (0 until group.childCount).map { group.getChildAt(it) } }
            ?.filterIsInstance<TextView>()
            ?.firstOrNull()
        val connected = panel.getChildAt(1) as? TextView
        val portal = (panel.getChildAt(2) as? ViewGroup)
            ?.let { group -> (0 until group.childCount).map { group.getChildAt(it) } }
            ?.filterIsInstance<TextView>()
            ?.firstOrNull()
        val support = panel.getChildAt(3) as? TextView
        // In the expired case, the message line shows the host's expiry text as it reads at call
        // time instead of a fixed string.
        if (licenceExpired) {
            title?.setText(R.string.home_expired_notice_title)
            connected?.text = host.activationExpiredMessage()
            portal?.setText(R.string.home_expired_notice_portal)
            support?.setText(R.string.home_expired_notice_support)
        } else {
            title?.setText(R.string.home_demo_portal_notice_title)
            connected?.setText(R.string.home_demo_portal_notice_connected)
            portal?.setText(R.string.home_demo_portal_notice_portal)
            support?.setText(R.string.home_demo_portal_notice_support)
        }
    }

    /**
     * The current section stays active while its row has items, and the movie row is only eligible
     * while selection is armed. Example: active MOVIE with an empty movie list and TV items gives
     * TV; NONE with both rows filled gives TV.
     */
    private fun resolveActiveHomeSection(tvEmpty: Boolean, moviesEmpty: Boolean): HomeSection = when (host.activeHomeSection) {
        HomeSection.TV -> when {
            !tvEmpty -> HomeSection.TV
            !moviesEmpty && host.homeMovieSelectionArmed -> HomeSection.MOVIE
            else -> HomeSection.NONE
        }
        HomeSection.MOVIE -> when {
            !moviesEmpty && host.homeMovieSelectionArmed -> HomeSection.MOVIE
            !tvEmpty -> HomeSection.TV
            else -> HomeSection.NONE
        }
        HomeSection.NONE -> when {
            !tvEmpty -> HomeSection.TV
            !moviesEmpty && host.homeMovieSelectionArmed -> HomeSection.MOVIE
            else -> HomeSection.NONE
        }
    }

    /**
     * Stores the section and pushes the selection into the adapters. Only the active row's adapter
     * gets a non-empty id, so at most one row shows a highlight. Nav buttons are deselected only
     * on HOME and only after they exist.
     */
    fun activateHomeSection(section: HomeSection) {
        host.activeHomeSection = section
        if (host.currentDestination == NavDestination.HOME && host.isNavButtonsInitialized) {
            host.navButtons.forEach { it.isSelected = false }
        }
        when (section) {
            HomeSection.TV -> {
                host.homeLiveHistoryAdapter.setSelectedId(host.selectedHomeLiveHistoryChannelId)
                host.homeMovieHistoryAdapter.setSelectedId("")
            }
            HomeSection.MOVIE -> {
                host.homeLiveHistoryAdapter.setSelectedId("")
                host.homeMovieHistoryAdapter.setSelectedId(host.selectedHomeMovieId)
            }
            HomeSection.NONE -> {
                host.homeLiveHistoryAdapter.setSelectedId("")
                host.homeMovieHistoryAdapter.setSelectedId("")
            }
        }
    }

    /**
     * The first history target is the TV row when it has items, else the movie row, else NO_ID.
     */
    private fun wireHomeFocusOrder(tvEmpty: Boolean, moviesEmpty: Boolean) {
        val firstHistory = when {
            !tvEmpty -> R.id.homeTvHistoryRecycler
            !moviesEmpty -> R.id.homeMovieHistoryRecycler
            else -> View.NO_ID
        }
        val binding = host.binding
        // With the menu as a column, the nav lies to the left of the display button; otherwise it
        // lies above it, so only one of the two links points at navLiveButton.
        val menuIsAColumn = host.tvShellLayout.menuIsAColumn()
        binding.homeDisplayButton.nextFocusLeftId = if (menuIsAColumn) R.id.navLiveButton else View.NO_ID
        binding.homeDisplayButton.nextFocusUpId = if (menuIsAColumn) View.NO_ID else R.id.navLiveButton
        binding.homeDisplayButton.nextFocusDownId = firstHistory
        // Down from the TV row goes to the movie row when that row has items. In the column layout
        // it points back at itself, which keeps focus in place; otherwise NO_ID leaves the choice
        // to the framework's default search.
        binding.homeTvHistoryRecycler.nextFocusDownId = when {
            !moviesEmpty -> R.id.homeMovieHistoryRecycler
            menuIsAColumn -> R.id.homeTvHistoryRecycler
            else -> View.NO_ID
        }
        binding.homeMovieHistoryRecycler.nextFocusDownId = if (menuIsAColumn) R.id.homeMovieHistoryRecycler else View.NO_ID
        // Up from the rows targets the display button only while it is visible. Its visibility is
        // read here, not set here.
        val displayUp = if (binding.homeDisplayButton.visibility == View.VISIBLE) R.id.homeDisplayButton else View.NO_ID
        binding.homeTvHistoryRecycler.nextFocusUpId = displayUp
        // The movie row goes up to the TV row when TV has items, otherwise to the same target as
        // the TV row.
        binding.homeMovieHistoryRecycler.nextFocusUpId = if (!tvEmpty) R.id.homeTvHistoryRecycler else displayUp
        // The menu's content target falls back to displayUp, which can itself be NO_ID when both
        // rows are empty and the display button is hidden.
        host.tvShellLayout.chainMenu(contentTargetId = if (firstHistory != View.NO_ID) firstHistory else displayUp)
    }

    /**
     * Acts only on home or the live screens, and waits, keeping the context for a later call,
     * until categories or channels have loaded. A successful apply just drops the context; a
     * failed one goes through clearPendingHomeLiveReturnContext with the channel id.
     */
    fun restorePendingHomeLiveReturnContextIfNeeded() {
        val pending = host.pendingHomeLiveReturnContext ?: return
        if (host.currentDestination !in setOf(
                NavDestination.HOME,
                NavDestination.LIVE_TV_CATEGORIES,
                NavDestination.LIVE_CHANNELS
            )
        ) {
            return
        }
        if (host.categories.isEmpty() && host.allChannels.isEmpty()) return
        if (applyPendingHomeLiveReturnSelection(pending, requestFocus = true)) {
            host.pendingHomeLiveReturnContext = null
        } else {
            host.clearPendingHomeLiveReturnContext(pending.channelId)
        }
    }

    /**
     * Candidates in priority order: preferred category, "all", "__history__", the first non-group
     * category, then the first leaf of the portal categories. Nulls and groups are skipped, and
     * the linked set drops repeated ids, so a preferred "all" appears only once, first.
     */
    private fun resolvePendingHomeLiveReturnCategoryCandidates(pending: PendingHomeLiveReturnContext): List<LiveCategory> {
        val candidates = linkedSetOf<String>()
        val ordered = mutableListOf<LiveCategory>()

        fun addCandidate(category: LiveCategory?) {
            if (category == null || category.isGroup || !candidates.add(category.id)) return
            ordered.add(category)
        }

        addCandidate(host.liveSection.findLiveCategoryById(pending.preferredCategoryId))
        addCandidate(host.liveSection.findLiveCategoryById("all"))
        addCandidate(host.liveSection.findLiveCategoryById("__history__"))
        addCandidate(host.categories.firstOrNull { !it.isGroup })
        addCandidate(LiveBrowseFormatting.flattenLiveLeafCategories(host.portalLiveCategories).firstOrNull())
        return ordered
    }

    /**
     * Takes the first candidate whose channel list is non-empty and either contains the pending
     * channel or is "all" or "__history__". Returns true after applying that one, or false when
     * none qualifies.
     */
    private fun applyPendingHomeLiveReturnSelection(
        pending: PendingHomeLiveReturnContext,
        requestFocus: Boolean
    ): Boolean {
        for (category in resolvePendingHomeLiveReturnCategoryCandidates(pending)) {
            val channels = host.liveSection.resolveChannelsForCategory(category)
            if (channels.isEmpty()) continue
            val restoredChannel = channels.firstOrNull { it.id == pending.channelId }
            val isSpecialCategory = category.id == "all" || category.id == "__history__"
            if (restoredChannel == null && !isSpecialCategory) {
                continue
            }
            // Without a focus request, the selected channel is set directly, falling back to the
            // stored snapshot when the channel was not found in a special category.
            if (!requestFocus) {
                host.selectedLiveChannel = restoredChannel ?: pending.channelSnapshot
            }
            // The destination is switched before the live section applies the category, channel
            // list and channel id.
            host.selectNavDestination(NavDestination.LIVE_TV_CATEGORIES)
            host.liveSection.applyEmbeddedLiveCategorySelectionForReturn(
                category,
                requestFocus,
                channels,
                pending.channelId
            )
            return true
        }
        return false
    }

    /**
     * The selection and the return context are set before playback starts, so the restore methods
     * can find them when control comes back. Series episodes take their own path.
     */
    fun playHomeHistoryMovie(movie: MovieItem) {
        host.selectedHomeMovieId = homeMovieSelectionKey(movie)
        activateHomeSection(HomeSection.MOVIE)
        host.pendingHomeMovieReturnContext = PendingHomeMovieReturnContext(
            movieId = movie.id,
            preferredCategoryId = movie.categoryId,
            historyMovie = movie,
            seriesSeasonId = movie.seriesSeasonId,
            seriesEpisodeId = movie.seriesEpisodeId,
            seriesEpisodeTitle = movie.seriesEpisodeTitle
        )
        if (movie.isSeriesEpisode) {
            playHomeHistorySeriesEpisode(movie)
            return
        }
        host.moviePlaybackSection.playMovie(movie)
    }

    /**
     * Guards run in order: activation, a connected client, then a non-blank cmd. Each failure
     * clears the pending return context so nothing tries to reopen the episode.
     */
    fun playHomeHistorySeriesEpisode(historyMovie: MovieItem) {
        if (!host.ensureActivationAllowsPlayback()) {
            host.clearPendingHomeMovieReturnContext(historyMovie.id)
            return
        }
        val client = host.currentClient ?: run {
            host.clearPendingHomeMovieReturnContext(historyMovie.id)
            host.updateStatus(host.getString(R.string.status_connect_portal_first), true)
            return
        }
        if (historyMovie.cmd.isBlank()) {
            host.clearPendingHomeMovieReturnContext(historyMovie.id)
            host.updateStatus(host.getString(R.string.playback_error), true)
            return
        }

        // A series-level copy of the entry: it uses the parent title when one exists and is no
        // longer flagged as an episode.
        val baseMovie = historyMovie.copy(
            title = historyMovie.seriesParentTitle.ifBlank { historyMovie.title },
            isSeriesEpisode = false
        )
        // Rebuilds a quality option from the remembered episode fields. A non-numeric id such as
        // "abc" gives movieId 0, while "123" gives 123. An empty storage id falls back to
        // forcedStorage.
        val rememberedOption = SeriesQualityOption(
            id = buildRememberedSeriesOptionId(historyMovie),
            label = host.getString(R.string.series_browser_continue_playing),
            cmd = historyMovie.cmd,
            movieId = baseMovie.id.toIntOrNull() ?: historyMovie.id.toIntOrNull() ?: 0,
            seasonId = historyMovie.seriesSeasonId,
            episodeId = historyMovie.seriesEpisodeId,
            seriesIndex = historyMovie.seriesIndex,
            fileId = historyMovie.seriesFileId,
            episodeTitle = historyMovie.seriesEpisodeTitle.ifBlank { historyMovie.title },
            storageId = historyMovie.seriesStorageId.ifBlank { historyMovie.forcedStorage }
        )
        // Runs on lifecycleScope so that the parental check, which can suspend, and the stream
        // lookup stay off the call site.
        host.lifecycleScope.launch {
            try {
                if (!host.movieParentalGate.ensureMoviePlaybackAllowed(historyMovie)) {
                    host.clearPendingHomeMovieReturnContext(historyMovie.id)
                    return@launch
                }
                host.setBusy(true, host.getString(R.string.status_resolving_movie))
                // The stream lookup is moved to the IO dispatcher; the code after it resumes on
                // the scope's dispatcher to touch the UI.
                val streamUrl = withContext(Dispatchers.IO) {
                    client.resolveSeriesStream(baseMovie, rememberedOption)
                }
                if (streamUrl.isBlank()) {
                    host.clearPendingHomeMovieReturnContext(historyMovie.id)
                    host.updateStatus(host.getString(R.string.playback_error), true)
                    return@launch
                }
                // The history entry is recorded under the portal base URL, or "" when no portal
                // config exists, unless the catalog hides it.
                if (!host.movieCatalogSection.shouldHideMovieFromHistory(historyMovie)) {
                    host.movieStateStorage.recordHistoryMovie(host.currentPortalConfig?.baseUrl.orEmpty(), historyMovie)
                }
                host.movieBrowseSection.refreshMovieCategories()
                // The flag is true only when launching from HOME, and only then is the transition
                // overlay shown.
                host.stagePendingHomeMovieReturnShellOnPause = host.currentDestination == NavDestination.HOME
                if (host.stagePendingHomeMovieReturnShellOnPause) {
                    host.showPlayerTransitionOverlay("Opening ${rememberedOption.episodeTitle}...")
                }
                host.refreshPortalSessionOnResume = true
                // The title is "Parent - Episode" unless the parent title is blank or equal to the
                // episode title. For example, "Show" and "Pilot" give "Show - Pilot".
                // resumeSeconds 90 becomes startPositionMs 90000.
                host.playerLauncher.launch(
                    PlayerActivityBase.newIntent(
                        context = host,
                        title = if (baseMovie.title.isBlank() || baseMovie.title == rememberedOption.episodeTitle) {
                            rememberedOption.episodeTitle
                        } else {
                            "${baseMovie.title} - ${rememberedOption.episodeTitle}"
                        },
                        streamUrl = streamUrl,
                        headers = client.playbackHeaders(),
                        portalBaseUrl = host.currentPortalConfig?.baseUrl.orEmpty(),
                        macAddress = host.currentPortalConfig?.macAddress.orEmpty(),
                        movieId = baseMovie.id,
                        categoryId = historyMovie.categoryId,
                        isProtected = historyMovie.isProtected,
                        isSeriesEpisode = true,
                        seriesTitle = baseMovie.title,
                        seasonId = rememberedOption.seasonId,
                        episodeId = rememberedOption.episodeId,
                        seriesIndex = rememberedOption.seriesIndex,
                        seriesFileId = rememberedOption.fileId,
                        seriesStorageId = rememberedOption.storageId,
                        seriesEpisodeTitle = rememberedOption.episodeTitle,
                        startPositionMs = historyMovie.resumeSeconds * 1000L,
                        suppressResumePrompt = !PlaybackResumePromptStorage.load(host)
                    )
                )
                host.updateStatus(host.getString(R.string.status_starting_title, rememberedOption.episodeTitle))
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                AppLogging.e("EvneNix", "home_series_playback_failed movieId=${historyMovie.id}", exception)
                host.clearPendingHomeMovieReturnContext(historyMovie.id)
                host.updateStatus(exception.message ?: host.getString(R.string.playback_error), true)
            } finally {
                // Runs on every exit, including the early return after the parental check, where
                // busy was never set to true.
                host.setBusy(false)
            }
        }
    }

    /**
     * For example, id "42", season "3" and episode "7" give "continue:42:3:7"; a blank id puts the
     * title in its place.
     */
    private fun buildRememberedSeriesOptionId(remembered: MovieItem): String {
        return "continue:${remembered.id.ifBlank { remembered.title }}:${remembered.seriesSeasonId}:${remembered.seriesEpisodeId}"
    }

    /**
     * Acts only from HOME or MOVIES. It first opens the movies screen in detail mode for the
     * history entry. While categories are empty it starts a load and returns with the context
     * kept, so a later call can finish the restore.
     */
    fun restorePendingHomeMovieReturnContextIfNeeded() {
        val pending = host.pendingHomeMovieReturnContext ?: return
        if (host.currentDestination !in setOf(
                NavDestination.HOME,
                NavDestination.MOVIES
            )
        ) {
            return
        }
        host.navigationSection.selectNavDestination(NavDestination.MOVIES)
        if (!host.isMovieBrowseMode) {
            host.movieBrowseSection.setMovieBrowseMode(true)
        }
        val baseMovie = host.movieDetailSection.normalizeMovieForDetail(pending.historyMovie) ?: pending.historyMovie
        host.movieDetailSection.showMovieDetails(baseMovie)
        host.movieBrowseSection.setMovieDetailMode(true, false)
        if (host.movieCategories.isEmpty()) {
            host.movieBrowseSection.loadMoviesIfNeeded(forceRefresh = false)
            return
        }
        host.movieBrowseSection.clearMovieFilters()
        // With no category to fall back to, the context is dropped and the restore stops.
        val targetCategory = resolvePendingHomeMovieReturnCategory(pending) ?: run {
            host.pendingHomeMovieReturnContext = null
            return
        }
        // The movie is matched only once the target category is both selected and displayed with
        // no search active. Otherwise the category is selected and the context stays pending.
        if (host.selectedMovieCategory?.id == targetCategory.id &&
            host.displayedMovieSourceCategoryId == targetCategory.id &&
            host.activeMovieSearchQuery.isBlank()
        ) {
            val replacementMovie = MovieIdentity.findMatchingMovie(host.displayedMovies, baseMovie)
                ?: MovieIdentity.findMatchingMovie(host.displayedMovieBaseSourceMovies, baseMovie)
            // Falls back to the movie history category once. The usingHistoryFallback flag stops a
            // second switch, and the history category is never used as a fallback for itself.
            if (replacementMovie == null &&
                !pending.usingHistoryFallback &&
                targetCategory.id != "__movie_history__"
            ) {
                val historyCategory = host.movieCatalogSection.findMovieCategoryById("__movie_history__")
                if (historyCategory != null) {
                    pending.usingHistoryFallback = true
                    host.movieBrowseSection.selectMovieCategory(historyCategory, false)
                    return
                }
            }
            val resolvedMovie = replacementMovie ?: baseMovie
            host.movieDetailSection.showMovieDetails(resolvedMovie)
            if (!host.isMovieBrowseMode) host.movieBrowseSection.setMovieBrowseMode(true)
            host.movieBrowseSection.setMovieDetailMode(true, false)
            // Episodes try to reopen their season. If that fails, playback options are prepared
            // and the context stays set. Plain movies clear the context and take focus.
            if (pending.historyMovie.isSeriesEpisode) {
                if (restorePendingHomeSeriesDetailIfPossible(host.selectedMovie ?: resolvedMovie)) {
                    return
                }
                host.movieDetailSection.prepareMoviePlaybackOptions(host.selectedMovie ?: resolvedMovie, false)
            } else {
                host.pendingHomeMovieReturnContext = null
                host.requestMovieDetailPrimaryFocus()
            }
        } else {
            host.movieBrowseSection.selectMovieCategory(targetCategory, false)
        }
    }

    /**
     * Fallback chains: the preferred id, then movie history, then "all", then the first category.
     * Once the history fallback is active, the preferred id is skipped.
     */
    private fun resolvePendingHomeMovieReturnCategory(pending: PendingHomeMovieReturnContext): MovieCategory? {
        return if (pending.usingHistoryFallback) {
            host.movieCatalogSection.findMovieCategoryById("__movie_history__")
                ?: host.movieCatalogSection.findMovieCategoryById("all")
                ?: host.movieCategories.firstOrNull()
        } else {
            host.movieCatalogSection.findMovieCategoryById(pending.preferredCategoryId)
                ?: host.movieCatalogSection.findMovieCategoryById("__movie_history__")
                ?: host.movieCatalogSection.findMovieCategoryById("all")
                ?: host.movieCategories.firstOrNull()
        }
    }

    /**
     * Works only when the pending context and the series dialog state both belong to this movie.
     * It picks the pending season by id, or the first season, and fails when there are none.
     */
    private fun restorePendingHomeSeriesDetailIfPossible(movie: MovieItem): Boolean {
        val pending = host.pendingHomeMovieReturnContext ?: return false
        if (!pending.historyMovie.isSeriesEpisode || pending.movieId != movie.id) return false
        val state = host.seriesDialogState ?: return false
        if (state.movieId != movie.id) return false
        val selectedSeason = state.seasons.firstOrNull { it.id == pending.seriesSeasonId }
            ?: state.seasons.firstOrNull()
            ?: return false
        state.selectedContinuePlaying = false
        host.seriesBrowseSection.updateSelectedSeriesSeason(state, selectedSeason)
        state.selectedEpisodeId = pending.seriesEpisodeId
        state.selectedEpisodeTitle = pending.seriesEpisodeTitle.ifBlank { state.selectedEpisodeTitle }
        // Cancels any season load in progress and empties the episodes, so the season stage starts
        // from the selected season and episode.
        state.loadingSeasonJob?.cancel()
        state.loadingSeasonJob = null
        state.loadingSeasonId = 0
        state.episodes = emptyList()
        state.episodePageState = null
        // The context is cleared before the stage is shown, so a later restore call returns
        // immediately.
        host.pendingHomeMovieReturnContext = null
        host.movieDetailSection.showSeriesSeasonStage(
            state,
            true,
            host.movieDetailSection.rememberedSeriesHistoryForMovie(movie) != null
        )
        return true
    }

    /**
     * Acts only from HOME and only for the pending movie. It switches to the movie detail screen
     * ahead of time, using the argument movie when the history entry cannot be normalized.
     */
    fun preparePendingHomeMovieReturnShellIfNeeded(movie: MovieItem) {
        val pending = host.pendingHomeMovieReturnContext ?: return
        if (pending.movieId != movie.id) return
        if (host.currentDestination != NavDestination.HOME) return
        host.navigationSection.selectNavDestination(NavDestination.MOVIES)
        if (!host.isMovieBrowseMode) {
            host.movieBrowseSection.setMovieBrowseMode(true)
        }
        val baseMovie = host.movieDetailSection.normalizeMovieForDetail(pending.historyMovie) ?: movie
        host.movieDetailSection.showMovieDetails(baseMovie)
        host.movieBrowseSection.setMovieDetailMode(true, false)
    }

    fun preparePendingHomeLiveReturnShellIfNeeded(channel: LiveChannel) {
        val pending = host.pendingHomeLiveReturnContext ?: return
        if (pending.channelId != channel.id) return
        if (host.currentDestination != NavDestination.HOME) return
        // With requestFocus false, this sets selectedLiveChannel and switches screens. The result
        // is ignored and the context stays set for the later restore.
        applyPendingHomeLiveReturnSelection(pending, requestFocus = false)
    }

    private companion object {
        /**
         * Number of movie history entries shown on home.
         */
        const val HOME_MOVIE_HISTORY_LIMIT = 15
    }

}
