/*
 * Drives a three-stage series browser (seasons, episodes, qualities) on the host activity's movie
 * detail screen by reading and changing the SeriesDialogState that the host holds. Selecting a
 * season shows its episodes, either from the per-season preloaded cache or from a coroutine that
 * fetches the first page on the IO dispatcher. Selecting an episode loads its quality options, and
 * selecting a quality resolves a stream URL and launches the player. Paging fetches more episodes
 * when the selection comes within a few rows of the end of the list. Async results are checked
 * against a request token and against the identity of the host's selected movie and dialog state,
 * so stale responses are dropped. The remaining methods map D-pad keys across the season row and
 * episode grid and scroll the focused row toward the centre of its RecyclerView.
 */
package com.evnenix.tv.main

import android.view.KeyEvent
import androidx.lifecycle.lifecycleScope
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.PlayerActivityBase
import com.evnenix.tv.R
import com.evnenix.tv.data.PlaybackResumePromptStorage
import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.SeriesEpisode
import com.evnenix.tv.model.SeriesEpisodePage
import com.evnenix.tv.model.SeriesQualityOption
import com.evnenix.tv.model.SeriesSeason
import com.evnenix.tv.ui.SeriesBrowserRow
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no browsing state of its own: every read and write goes through host, mainly
 * host.seriesDialogState, host.selectedMovie and host.movieDetailSection. Any method can therefore
 * see changes made by an earlier call or by a coroutine that finished in between.
 */
internal class SeriesBrowseSection(internal val host: MainActivity) {
    /**
     * Stores both the id and the title, so resolveSelectedSeriesSeason can rebuild a season even
     * when it is no longer in state.seasons.
     */
    fun updateSelectedSeriesSeason(state: SeriesDialogState, season: SeriesSeason) {
        state.selectedSeasonId = season.id
        state.selectedSeasonTitle = season.title
    }

    private fun updateSelectedSeriesEpisode(state: SeriesDialogState, episode: SeriesEpisode) {
        state.selectedEpisodeId = episode.id
        state.selectedEpisodeTitle = episode.title
    }

    /**
     * If the stored id matches no loaded season, returns a synthetic SeriesSeason built from the
     * stored id and title, with the current episode list size as its third argument. Callers
     * therefore always get a non-null season, even while the list is still empty.
     */
    fun resolveSelectedSeriesSeason(state: SeriesDialogState): SeriesSeason {
        return state.seasons.firstOrNull { it.id == state.selectedSeasonId }
            ?: SeriesSeason(state.selectedSeasonId, state.selectedSeasonTitle, state.episodes.size)
    }

    /**
     * Falls back to the first episode when the stored id is missing or stale. Returns null only
     * when the episode list is empty, and the retry path then does nothing.
     */
    private fun resolveSelectedSeriesEpisode(state: SeriesDialogState): SeriesEpisode? {
        return state.episodes.firstOrNull { it.id == state.selectedEpisodeId }
            ?: state.episodes.firstOrNull()
    }

    /**
     * Always clears the quality list, the selection and the error text. With clearLoading it also
     * clears the in-flight request keys, which lets the duplicate guards in
     * loadSeriesQualitiesForBrowser and playSeriesEpisode accept the same request again.
     * loadingEpisodeId is left untouched either way.
     */
    fun resetSeriesQualityState(state: SeriesDialogState, clearLoading: Boolean = false) {
        state.qualities = emptyList()
        state.selectedQualityId = ""
        state.qualityLoadErrorMessage = ""
        if (clearLoading) {
            state.loadingEpisodeRequestKey = ""
            state.resolvingEpisodePlaybackKey = ""
            state.loadingQualityId = ""
        }
    }

    /**
     * Mirrors a focused or clicked row into state without loading anything. row.contentIndex
     * indexes into the list for the current stage, and an out-of-range index leaves the previous
     * selection as it was.
     */
    fun updateSeriesBrowserSelectionFromRow(row: SeriesBrowserRow) {
        val state = host.seriesDialogState ?: return
        host.seriesBrowserAdapter.setSelectedId(row.id)
        state.selectedContinuePlaying = row.isContinueAction
        when (state.stage) {
            SeriesBrowseStage.SEASONS -> state.seasons.getOrNull(row.contentIndex)?.let {
                updateSelectedSeriesSeason(state, it)
            }
            SeriesBrowseStage.EPISODES -> state.episodes.getOrNull(row.contentIndex)?.let {
                updateSelectedSeriesEpisode(state, it)
            }
            SeriesBrowseStage.QUALITIES -> {
                // The retry row has no quality behind it, so the selection is cleared and the
                // later lookup is skipped.
                if (row.id == "__series_retry__") {
                    state.selectedQualityId = ""
                    return
                }
                state.qualities.getOrNull(row.contentIndex)?.let {
                    // A real quality row overrides the continue flag set from the row just above.
                    state.selectedContinuePlaying = false
                    state.selectedQualityId = it.id
                }
            }
        }
    }

    /**
     * Clicking a season tab loads its episodes straight away. Input is ignored while an episode's
     * qualities or a playback stream are being resolved.
     */
    fun handleSeriesSeasonRowSelected(row: SeriesBrowserRow) {
        val movie = host.selectedMovie ?: return
        val state = host.seriesDialogState?.takeIf { it.movieId == movie.id } ?: return
        if (state.loadingEpisodeId > 0 || state.loadingQualityId.isNotBlank()) return
        val season = state.seasons.getOrNull(row.contentIndex) ?: return
        // Cancels the delayed focus load from scheduleSeriesSeasonFocusLoad, so the same season is
        // not requested a second time half a second later.
        host.cancelPendingSeriesSeasonFocusLoad()
        showOrLoadSeriesEpisodesForSeason(
            movie = movie,
            state = state,
            season = season,
            requestEpisodeFocus = false,
            requestSeasonFocus = true,
            seasonRowIndex = row.contentIndex.takeIf { it >= 0 }
        )
    }

    /**
     * Dispatches a click by the current stage. Continue rows replay the remembered episode, season
     * rows open episodes, episode rows fetch qualities and auto-play, and quality rows start
     * playback or retry.
     */
    fun handleSeriesBrowserRowSelected(row: SeriesBrowserRow) {
        val movie = host.selectedMovie ?: return
        val state = host.seriesDialogState?.takeIf { it.movieId == movie.id } ?: return
        // While loadingEpisodeId or loadingQualityId is set, clicks are dropped so that a second
        // request cannot start over the first.
        if (state.loadingEpisodeId > 0 || state.loadingQualityId.isNotBlank()) return
        updateSeriesBrowserSelectionFromRow(row)
        when (state.stage) {
            SeriesBrowseStage.SEASONS -> {
                if (row.isContinueAction) {
                    playRememberedSeriesEpisode(movie, state)
                    return
                }
                val season = state.seasons.getOrNull(row.contentIndex) ?: return
                host.movieDetailSection.revealSeriesEpisodes(force = true)
                showOrLoadSeriesEpisodesForSeason(
                    movie = movie,
                    state = state,
                    season = season,
                    requestEpisodeFocus = false,
                    requestSeasonFocus = true,
                    seasonRowIndex = row.contentIndex.takeIf { it >= 0 }
                )
            }
            SeriesBrowseStage.EPISODES -> {
                if (row.isContinueAction) {
                    playRememberedSeriesEpisode(movie, state)
                    return
                }
                val episode = state.episodes.getOrNull(row.contentIndex) ?: return
                // autoPlay = true means the first quality option is played directly and the
                // quality stage is skipped.
                loadSeriesQualitiesForBrowser(movie, state, resolveSelectedSeriesSeason(state), episode, true, autoPlay = true)
            }
            SeriesBrowseStage.QUALITIES -> {
                if (row.id == "__series_retry__") {
                    val episode = resolveSelectedSeriesEpisode(state) ?: return
                    // bypassCache forces a fresh quality request instead of reusing the cached
                    // failure or empty result.
                    loadSeriesQualitiesForBrowser(movie, state, resolveSelectedSeriesSeason(state), episode, true, bypassCache = true)
                    return
                }
                if (row.isContinueAction) {
                    playRememberedSeriesEpisode(movie, state)
                    return
                }
                val option = state.qualities.getOrNull(row.contentIndex) ?: return
                playSeriesEpisode(movie, state, option)
            }
        }
    }

    /**
     * Has three outcomes: show preloaded episodes synchronously, join a season load that is
     * already running for the same season, or cancel any other load and start a new one. The focus
     * flags only control where focus and selection go afterwards.
     */
    fun showOrLoadSeriesEpisodesForSeason(
        movie: MovieItem,
        state: SeriesDialogState,
        season: SeriesSeason,
        requestEpisodeFocus: Boolean,
        requestSeasonFocus: Boolean = false,
        seasonRowIndex: Int? = null,
        preferContinuePlaying: Boolean = false,
        showGlobalBusy: Boolean = false
    ) {
        // Captured before any state changes, because later steps use it to decide whether to clear
        // the list, post an error and reveal the episode area.
        val hadVisibleEpisodes = state.episodes.isNotEmpty()
        // Must be read before updateSelectedSeriesSeason overwrites selectedSeasonId on the next
        // line.
        val switchingSeason = state.selectedSeasonId != season.id
        updateSelectedSeriesSeason(state, season)
        state.stage = SeriesBrowseStage.EPISODES
        state.selectedContinuePlaying = false
        // An in-flight load reads focusEpisodesWhenSeasonLoadCompletes when it finishes. Clearing
        // it here stops an older request from pulling focus into the episode grid.
        if (!requestEpisodeFocus) {
            state.focusEpisodesWhenSeasonLoadCompletes = false
        }
        // A new season invalidates the old episode selection, so showSeriesEpisodeStage falls back
        // to the first episode.
        if (switchingSeason) {
            state.selectedEpisodeId = 0
            state.selectedEpisodeTitle = ""
        }
        resetSeriesQualityState(state)
        // A cache hit renders at once with no network call. The saved first page is passed on so
        // paging can continue from where it stopped.
        val preloadedEpisodes = state.preloadedEpisodesBySeasonId[season.id].orEmpty()
        if (preloadedEpisodes.isNotEmpty()) {
            showSeriesEpisodeStage(
                state = state,
                season = season,
                episodes = preloadedEpisodes,
                requestFocus = requestEpisodeFocus,
                initialPage = state.preloadedEpisodePagesBySeasonId[season.id],
                preferContinuePlaying = preferContinuePlaying
            )
            if (requestSeasonFocus) {
                host.keepSeriesSeasonRowSelected(seasonRowId(season))
            }
            if (requestSeasonFocus || requestEpisodeFocus) {
                host.movieDetailSection.revealSeriesEpisodes(force = requestEpisodeFocus)
            }
            maybeLoadMoreSeriesEpisodesNearSelection(movie)
            return
        }
        // The same season is already loading: only re-render and, if asked, record that focus
        // should move to the episodes when the running job completes.
        if (state.loadingSeasonId == season.id && state.loadingSeasonJob?.isActive == true) {
            if (requestEpisodeFocus) {
                state.focusEpisodesWhenSeasonLoadCompletes = true
            }
            host.movieDetailSection.renderSeriesBrowser(
                movie = host.selectedMovie,
                requestFocus = requestEpisodeFocus,
                focusTarget = SeriesFocusTarget.CONTENT
            )
            if (requestSeasonFocus && requestEpisodeFocus.not()) host.keepSeriesSeasonRowSelected(seasonRowId(season))
            if ((requestSeasonFocus || requestEpisodeFocus) && hadVisibleEpisodes.not()) host.movieDetailSection.revealSeriesEpisodes(force = requestEpisodeFocus)
            return
        }
        // The id still matches but the job is no longer active, so the marker is stale. It is
        // reset and a new load starts below.
        if (state.loadingSeasonId == season.id) {
            AppLogging.w("EvneNix", "series_season_stale_loading_reset movieId=${movie.id} seasonId=${season.id}")
            state.loadingSeasonId = 0
            state.loadingSeasonJob = null
        }
        // Cancels a load for another season. The token bump further down also makes any result it
        // still delivers be ignored.
        state.loadingSeasonJob?.cancel()
        state.loadingSeasonJob = null
        val client = host.currentClient
        if (client == null) {
            host.updateStatus(host.getString(R.string.playback_error), true)
            return
        }
        // Old episodes stay on screen only when the same season is reloaded while it already shows
        // episodes. Otherwise the list and the paging state are cleared, so another season's
        // episodes are never shown under this title.
        if (hadVisibleEpisodes.not() || switchingSeason) {
            state.episodes = emptyList()
            state.episodePageState = null
        }
        state.loadingSeasonId = season.id
        state.focusEpisodesWhenSeasonLoadCompletes = requestEpisodeFocus
        // Each load takes a new sequence number. The coroutine compares it after the fetch, and
        // only the most recent request may apply its result.
        val previewRequestToken = ++state.episodePreviewRequestSeq
        host.movieDetailSection.renderSeriesBrowser(
            movie = host.selectedMovie,
            requestFocus = requestEpisodeFocus,
            focusTarget = SeriesFocusTarget.CONTENT
        )
        if ((requestSeasonFocus || requestEpisodeFocus) && hadVisibleEpisodes.not()) host.movieDetailSection.revealSeriesEpisodes(force = requestEpisodeFocus)
        if (requestSeasonFocus && requestEpisodeFocus.not()) host.keepSeriesSeasonRowSelected(seasonRowId(season))
        if (showGlobalBusy) {
            host.setBusy(true, host.getString(R.string.status_loading_series_episodes_for_season, season.title))
        }
        state.loadingSeasonJob = host.lifecycleScope.launch {
            try {
                // Any failure other than cancellation becomes a null page. The error status is
                // posted only when no episodes were visible before, so a failed refresh keeps the
                // current list quietly.
                val initialPage = try {
                    withContext(Dispatchers.IO) { loadFirstSeriesEpisodesPage(client, movie, season) }
                } catch (error: CancellationException) {
                    // Rethrown so that cancel() from a newer request actually stops this coroutine
                    // instead of being treated as a load error.
                    throw error
                } catch (error: Exception) {
                    if (hadVisibleEpisodes.not()) host.updateStatus(error.message ?: host.getString(R.string.playback_error), true)
                    null
                }
                // A newer season request has replaced this one.
                if (state.episodePreviewRequestSeq != previewRequestToken) return@launch

                // Loading markers are cleared before the identity checks, so they do not stay set
                // when the user has moved to another movie or season.
                state.loadingSeasonJob = null
                state.loadingSeasonId = 0
                if (host.selectedMovie?.id != movie.id || host.seriesDialogState !== state || state.selectedSeasonId != season.id) {
                    return@launch
                }
                // A failed load with nothing on screen re-renders so the empty state replaces the
                // loading state. If episodes are already shown, they are kept unchanged.
                if (initialPage == null) {
                    if (state.episodes.isEmpty()) {
                        host.movieDetailSection.renderSeriesBrowser(
                            movie = host.selectedMovie,
                            requestFocus = state.focusEpisodesWhenSeasonLoadCompletes,
                            focusTarget = SeriesFocusTarget.CONTENT
                        )
                        if (requestSeasonFocus) host.keepSeriesSeasonRowSelected(seasonRowId(season))
                    }
                    return@launch
                }

                // Caching the page and its episodes makes the next visit to this season take the
                // synchronous preloaded path.
                state.preloadedEpisodePagesBySeasonId[season.id] = initialPage
                state.preloadedEpisodesBySeasonId[season.id] = initialPage.episodes
                showSeriesEpisodeStage(
                    state = state,
                    season = season,
                    episodes = initialPage.episodes,
                    requestFocus = state.focusEpisodesWhenSeasonLoadCompletes,
                    initialPage = initialPage,
                    preferContinuePlaying = preferContinuePlaying
                )
                if (requestSeasonFocus) {
                    host.keepSeriesSeasonRowSelected(seasonRowId(season))
                }
                maybeLoadMoreSeriesEpisodesNearSelection(movie)
            } finally {
                if (showGlobalBusy) {
                    host.setBusy(false, "")
                }
            }
        }
    }

    /**
     * Moves state into the episode stage for the given list and renders it. It is used both for
     * cache hits and for completed loads, which is why it also clears the season-loading markers.
     */
    fun showSeriesEpisodeStage(
        state: SeriesDialogState,
        season: SeriesSeason,
        episodes: List<SeriesEpisode>,
        requestFocus: Boolean,
        initialPage: SeriesEpisodePage? = null,
        preferContinuePlaying: Boolean = false
    ) {
        state.stage = SeriesBrowseStage.EPISODES
        updateSelectedSeriesSeason(state, season)
        state.episodes = episodes
        state.selectedContinuePlaying = false
        state.loadingSeasonJob = null
        state.loadingSeasonId = 0
        // Keeps the existing paging state if it already belongs to this season. Otherwise it
        // builds one from the page passed in, then from the preloaded page. If none exist, the
        // state is null and maybeLoadMoreSeriesEpisodesNearSelection returns early, so no further
        // pages are fetched.
        state.episodePageState = state.episodePageState?.takeIf { it.seasonId == season.id }
            ?: initialPage?.let { SeriesPaging.createSeriesEpisodePageState(season.id, it) }
            ?: state.preloadedEpisodePagesBySeasonId[season.id]?.let { SeriesPaging.createSeriesEpisodePageState(season.id, it) }
        resetSeriesQualityState(state)
        // Posted to the UI handler so the forced paging check runs after this call has set the
        // episode list and rendered it.
        host.uiHandler.post { maybeLoadMoreSeriesEpisodesNearSelection(host.selectedMovie, force = true) }
        // Keeps the previously selected episode if the new list contains it, otherwise selects the
        // first. For an empty list it clears the selection.
        val selectedEpisode = episodes.firstOrNull { it.id == state.selectedEpisodeId } ?: episodes.firstOrNull()
        if (selectedEpisode != null) updateSelectedSeriesEpisode(state, selectedEpisode) else {
            state.selectedEpisodeId = 0
            state.selectedEpisodeTitle = ""
        }
        host.movieDetailSection.renderSeriesBrowser(
            movie = host.selectedMovie,
            requestFocus = requestFocus,
            focusTarget = if (preferContinuePlaying) SeriesFocusTarget.CONTINUE else SeriesFocusTarget.CONTENT
        )
    }

    /**
     * Fetches the next episode page when the selection is near the end of the list. It does
     * nothing outside the episode stage, when paging is finished or already running, or while a
     * season load is active.
     */
    fun maybeLoadMoreSeriesEpisodesNearSelection(movie: MovieItem?, anchorIndex: Int? = null, force: Boolean = false) {
        val currentMovie = movie ?: return
        val state = host.seriesDialogState?.takeIf { it.movieId == currentMovie.id } ?: return
        if (state.stage != SeriesBrowseStage.EPISODES) return
        val pageState = state.episodePageState ?: return
        if (pageState.done || pageState.loading || state.loadingSeasonId > 0) return
        // The anchor comes from the explicit index if given, then from the selected episode's
        // position, then from the last index. With an empty list the last index is -1, which gives
        // a distance of 0 and so allows a load.
        val anchorPosition = anchorIndex
            ?: state.episodes.indexOfFirst { it.id == state.selectedEpisodeId }.takeIf { it >= 0 }
            ?: state.episodes.lastIndex
        // Example: with 30 episodes (last index 29), a selection at index 20 gives a distance of
        // 9, which is more than 8, so nothing is loaded. At index 21 the distance is 8 and the
        // next page is requested. force skips the distance check.
        if (!force && (state.episodes.lastIndex - anchorPosition) > EPISODE_PAGE_AHEAD) return
        val client = host.currentClient ?: return
        // Set synchronously before the launch, so a second call arriving before the coroutine runs
        // is stopped by the loading check above.
        pageState.loading = true
        host.lifecycleScope.launch {
            loadMoreSeriesEpisodesPage(
                pageState = pageState,
                state = state,
                client = client,
                movie = currentMovie
            )
        }
    }

    /**
     * A viewport scroll always asks for the next page, whatever the selection distance. The done
     * and loading guards still apply.
     */
    fun maybeLoadMoreSeriesEpisodesNearViewport() {
        maybeLoadMoreSeriesEpisodesNearSelection(host.selectedMovie, force = true)
    }

    /**
     * Gets the quality options for one episode, from the per-episode cache or over the network.
     * With autoPlay it plays the first option instead of showing the quality stage.
     */
    fun loadSeriesQualitiesForBrowser(
        movie: MovieItem,
        state: SeriesDialogState,
        season: SeriesSeason,
        episode: SeriesEpisode,
        requestFocus: Boolean,
        bypassCache: Boolean = false,
        autoPlay: Boolean = false
    ) {
        // The key identifies the season and episode. It serves both as the cache key and as the
        // in-flight marker checked just below.
        val cacheKey = SeriesPaging.buildSeriesQualityCacheKey(season.id, episode)
        // A repeat request for the same episode while one is pending only refreshes the view.
        if (state.loadingEpisodeRequestKey == cacheKey) {
            AppLogging.i("EvneNix", "series_episode_duplicate_ignored movieId=${movie.id} seasonId=${season.id} episodeId=${episode.id}")
            host.movieDetailSection.renderSeriesBrowser(host.selectedMovie)
            return
        }
        val client = host.currentClient
        if (client == null) {
            host.updateStatus(host.getString(R.string.playback_error), true)
            return
        }
        updateSelectedSeriesSeason(state, season)
        updateSelectedSeriesEpisode(state, episode)
        // A non-zero loadingEpisodeId makes the row-click and season-focus handlers ignore input
        // until the load finishes.
        state.loadingEpisodeRequestKey = cacheKey
        state.loadingEpisodeId = episode.id
        state.loadingQualityId = ""
        state.qualityLoadErrorMessage = ""
        if (bypassCache) {
            state.qualityOptionsByEpisodeKey.remove(cacheKey)
        }
        // An empty cached list is treated as missing, so it triggers a new request rather than
        // showing an empty quality stage.
        val cachedOptions = state.qualityOptionsByEpisodeKey[cacheKey].takeIf { it.orEmpty().isNotEmpty() }
        if (!bypassCache && cachedOptions != null) {
            // Both cache-hit branches clear the loading markers first, because no coroutine will
            // run to clear them.
            if (autoPlay) {
                state.loadingEpisodeRequestKey = ""
                state.loadingEpisodeId = 0
                host.movieDetailSection.renderSeriesBrowser(host.selectedMovie)
                playSeriesEpisode(movie, state, cachedOptions.first())
            } else {
                state.loadingEpisodeRequestKey = ""
                state.loadingEpisodeId = 0
                showSeriesQualityStage(state, cachedOptions, requestFocus)
            }
            return
        }
        host.movieDetailSection.renderSeriesBrowser(host.selectedMovie)
        // Auto-play shows progress only in the browser render, without the global busy overlay.
        if (!autoPlay) {
            host.setBusy(true, host.getString(R.string.status_loading_series_qualities))
        }
        // The network request runs in a lifecycle-scoped coroutine through the overload that also
        // takes the cache key and client.
        host.lifecycleScope.launch {
            loadSeriesQualitiesForBrowser(
                state = state,
                season = season,
                episode = episode,
                requestFocus = requestFocus,
                cacheKey = cacheKey,
                autoPlay = autoPlay,
                movie = movie,
                client = client
            )
        }
    }

    /**
     * Keeps the previous quality choice if it is still offered, otherwise selects the first
     * option. An empty options list leaves an empty selection.
     */
    fun showSeriesQualityStage(state: SeriesDialogState, options: List<SeriesQualityOption>, requestFocus: Boolean) {
        state.stage = SeriesBrowseStage.QUALITIES
        state.qualities = options
        state.qualityLoadErrorMessage = ""
        state.selectedContinuePlaying = false
        state.selectedQualityId = options.firstOrNull { it.id == state.selectedQualityId }?.id ?: options.firstOrNull()?.id.orEmpty()
        host.movieDetailSection.renderSeriesBrowser(host.selectedMovie, requestFocus)
    }

    /**
     * Enters the quality stage with no options and stores the error message. The message is also
     * posted as an error status, and a retry row click then reloads with bypassCache.
     */
    internal fun showSeriesQualityFailureStage(
        state: SeriesDialogState,
        season: SeriesSeason,
        episode: SeriesEpisode,
        message: String,
        requestFocus: Boolean
    ) {
        state.stage = SeriesBrowseStage.QUALITIES
        updateSelectedSeriesSeason(state, season)
        updateSelectedSeriesEpisode(state, episode)
        state.qualities = emptyList()
        state.selectedQualityId = ""
        state.qualityLoadErrorMessage = message
        state.selectedContinuePlaying = false
        host.updateStatus(message, true)
        host.movieDetailSection.renderSeriesBrowser(host.selectedMovie, requestFocus)
    }

    /**
     * Resolves a playable URL for one quality option, records the episode in history and launches
     * the player. A per-request key stops double launches from repeated clicks.
     */
    fun playSeriesEpisode(
        movie: MovieItem,
        state: SeriesDialogState,
        option: SeriesQualityOption,
        initialPositionMs: Long = 0L,
        suppressResumePrompt: Boolean = false,
        showContinueProcessing: Boolean = false
    ) {
        if (host.ensureActivationAllowsPlayback().not()) {
            return
        }
        val client = host.currentClient
        if (client == null) {
            host.updateStatus(host.getString(R.string.playback_error), true)
            return
        }
        val playbackRequestKey = SeriesPaging.buildSeriesPlaybackRequestKey(movie, option)
        // The key is cleared in the finally block, so the same episode can be played again once
        // this attempt ends.
        if (state.resolvingEpisodePlaybackKey == playbackRequestKey) {
            AppLogging.i("EvneNix", "series_play_duplicate_ignored movieId=${movie.id} seasonId=${option.seasonId} episodeId=${option.episodeId}")
            host.movieDetailSection.renderSeriesBrowser(host.selectedMovie)
            return
        }
        state.resolvingEpisodePlaybackKey = playbackRequestKey
        // A continue-playing launch has no quality row to mark, so loadingQualityId stays empty in
        // that case.
        state.loadingQualityId = if (showContinueProcessing) "" else option.id
        host.movieDetailSection.renderSeriesBrowser(host.selectedMovie)
        host.lifecycleScope.launch {
            try {
                // resolveSeriesStreamUrl. An exception from the fallback reaches the outer catch.
                val episodeStreamUrl = withContext(Dispatchers.IO) {
                    // The file-based URL is tried first. If it is blank or throws, the season and
                    // series-index lookup is used instead.
                    try {
                        val fileStreamUrl = client.resolveSeriesFileStreamUrl(
                            cmd = option.cmd,
                            fileId = option.fileId,
                            storageId = option.storageId
                        )
                        if (fileStreamUrl.isBlank()) {
                            client.resolveSeriesStreamUrl(
                                cmd = option.cmd,
                                seasonId = option.seasonId,
                                seriesIndex = option.seriesIndex
                            )
                        } else {
                            fileStreamUrl
                        }
                    } catch (_: Exception) {
                        client.resolveSeriesStreamUrl(
                            cmd = option.cmd,
                            seasonId = option.seasonId,
                            seriesIndex = option.seriesIndex
                        )
                    }
                }
                // A blank URL from both lookups posts a generic playback error. The finally block
                // still clears the loading state.
                if (episodeStreamUrl.isBlank()) {
                    host.updateStatus(host.getString(R.string.playback_error), true)
                    return@launch
                }

                val historyEntry = buildSeriesHistoryEntry(movie, state, option)
                // History is stored per portal base URL, and entries the catalog section hides are
                // not recorded at all.
                if (!host.movieCatalogSection.shouldHideMovieFromHistory(historyEntry)) {
                    host.movieStateStorage.recordHistoryMovie(host.currentPortalConfig?.baseUrl.orEmpty(), historyEntry)
                }

                host.movieBrowseSection.refreshMovieCategories()
                // These flags tell the activity to restore detail focus and refresh the portal
                // session when it resumes after the player.
                host.pendingMovieDetailFocusRestoreOnResume = host.isMovieDetailMode
                host.refreshPortalSessionOnResume = true
                host.playerLauncher.launch(
                    PlayerActivityBase.newIntent(
                        context = host,
                        title = if (state.singleFile) movie.title else historyEntry.title,
                        streamUrl = episodeStreamUrl,
                        headers = client.playbackHeaders(),
                        portalBaseUrl = host.currentPortalConfig?.baseUrl.orEmpty(),
                        macAddress = host.currentPortalConfig?.macAddress.orEmpty(),
                        movieId = movie.id,
                        categoryId = movie.categoryId,
                        isProtected = movie.isProtected,
                        isSeriesEpisode = true,
                        seriesTitle = movie.title,
                        seasonId = option.seasonId,
                        episodeId = option.episodeId,
                        seriesIndex = option.seriesIndex,
                        seriesFileId = option.fileId,
                        seriesStorageId = option.storageId,
                        seriesEpisodeTitle = historyEntry.seriesEpisodeTitle,
                        startPositionMs = initialPositionMs,
                        suppressResumePrompt = suppressResumePrompt || PlaybackResumePromptStorage.load(host).not()
                    )
                )
                host.updateStatus(host.getString(R.string.status_starting_title, historyEntry.title))
            } catch (error: CancellationException) {
                // Cancellation is rethrown rather than reported as a playback failure.
                throw error
            } catch (error: Exception) {
                AppLogging.e("EvneNix", "series_playback_failed movieId=${movie.id} episodeId=${option.episodeId}", error)
                host.updateStatus(error.message ?: host.getString(R.string.playback_error), true)
            } finally {
                // The key is cleared only if it still belongs to this request, so a newer
                // request's in-flight marker is not wiped.
                if (state.resolvingEpisodePlaybackKey == playbackRequestKey) {
                    state.resolvingEpisodePlaybackKey = ""
                }
                state.loadingQualityId = ""
                host.movieDetailSection.renderSeriesBrowser(host.selectedMovie)
            }
        }
    }

    /**
     * Builds a copy of the series item that describes the played episode. The title uses the
     * option's non-blank episode title, then the selected episode title, then the series title.
     * The copy is always stored as not protected.
     */
    private fun buildSeriesHistoryEntry(movie: MovieItem, state: SeriesDialogState, option: SeriesQualityOption): MovieItem = movie.copy(
        title = option.episodeTitle?.takeIf { it.isNotBlank() } ?: state.selectedEpisodeTitle.ifBlank { movie.title },
        cmd = option.cmd,
        isSeries = true,
        isSeriesEpisode = true,
        seriesSeasonId = option.seasonId,
        seriesEpisodeId = option.episodeId,
        seriesIndex = option.seriesIndex,
        seriesEpisodeTitle = option.episodeTitle?.takeIf { it.isNotBlank() } ?: state.selectedEpisodeTitle,
        seriesFileId = option.fileId,
        seriesStorageId = option.storageId,
        seriesParentTitle = movie.seriesParentTitle.ifBlank { movie.title },
        isProtected = false
    )

    /**
     * Replays the episode remembered in history, rebuilding a SeriesQualityOption from the stored
     * fields. With no history entry it only posts a playback error.
     */
    fun playRememberedSeriesEpisode(movie: MovieItem, state: SeriesDialogState) {
        val historyEntry = host.movieDetailSection.rememberedSeriesHistoryForMovie(movie)
        if (historyEntry == null) {
            host.updateStatus(host.getString(R.string.playback_error), true)
            return
        }
        playSeriesEpisode(
            movie = movie,
            state = state,
            option = SeriesQualityOption(
                id = "${historyEntry.seriesSeasonId}:${historyEntry.seriesEpisodeId}",
                label = historyEntry.seriesEpisodeTitle?.takeIf { it.isNotBlank() } ?: historyEntry.title,
                cmd = historyEntry.cmd,
                seasonId = historyEntry.seriesSeasonId,
                episodeId = historyEntry.seriesEpisodeId,
                seriesIndex = historyEntry.seriesIndex,
                fileId = historyEntry.seriesFileId,
                episodeTitle = historyEntry.seriesEpisodeTitle,
                storageId = historyEntry.seriesStorageId
            ),
            initialPositionMs = historyEntry.resumeSeconds.toLong() * 1000L,
            showContinueProcessing = true
        )
    }

    /**
     * For example, season id 3 gives "season:3". This is the id passed to
     * keepSeriesSeasonRowSelected to keep that tab highlighted.
     */
    internal fun seasonRowId(season: SeriesSeason): String {
        return "season:${season.id}"
    }

    /**
     * Focusing a season tab updates the selection at once but loads episodes only after a delay.
     * No load is scheduled when the season is already shown or loading, in the quality stage, or
     * while an episode or quality request is busy.
     */
    fun handleSeriesSeasonRowFocused(row: SeriesBrowserRow) {
        val movie = host.selectedMovie ?: return
        val state = host.seriesDialogState?.takeIf { item -> item.movieId == movie.id } ?: return
        val season = state.seasons.getOrNull(row.contentIndex) ?: return
        // These checks are computed before updateSelectedSeriesSeason changes selectedSeasonId.
        // Otherwise the same-season test would always be true.
        val sameSeasonSelected = state.selectedSeasonId == season.id
        val sameSeasonLoaded = sameSeasonSelected && state.episodes.isNotEmpty()
        val seasonLoadInFlight = state.loadingSeasonId == season.id && state.loadingSeasonJob?.isActive == true
        host.seriesSeasonAdapter.setSelectedId(row.id)
        updateSelectedSeriesSeason(state, season)
        if (!sameSeasonSelected) {
            state.selectedEpisodeId = 0
            state.selectedEpisodeTitle = ""
        }
        if (sameSeasonLoaded || seasonLoadInFlight) {
            host.cancelPendingSeriesSeasonFocusLoad()
            return
        }
        if (state.stage == SeriesBrowseStage.QUALITIES) {
            host.cancelPendingSeriesSeasonFocusLoad()
            return
        }
        if (state.loadingEpisodeId > 0 || state.loadingQualityId.isNotBlank()) {
            host.cancelPendingSeriesSeasonFocusLoad()
            return
        }
        scheduleSeriesSeasonFocusLoad(
            movie = movie,
            state = state,
            season = season,
            focusedSeasonRowIndex = row.contentIndex.takeIf { item -> item >= 0 }
        )
    }

    /**
     * Debounces season loads while the user scrolls across tabs. Each call cancels the previous
     * pending job, so only the last focused season is loaded after SEASON_FOCUS_LOAD_DELAY_MS.
     */
    private fun scheduleSeriesSeasonFocusLoad(
        movie: MovieItem,
        state: SeriesDialogState,
        season: SeriesSeason,
        focusedSeasonRowIndex: Int?
    ) {
        host.cancelPendingSeriesSeasonFocusLoad()
        host.pendingSeriesSeasonFocusLoadJob = host.lifecycleScope.launch {
            delay(SEASON_FOCUS_LOAD_DELAY_MS)
            // The state can change during the delay, so the movie, dialog state and season
            // selection are checked again before loading.
            if (host.selectedMovie?.id != movie.id || host.seriesDialogState !== state || state.selectedSeasonId != season.id) {
                return@launch
            }
            if (state.loadingEpisodeId > 0 || state.loadingQualityId.isNotBlank()) {
                return@launch
            }
            if (state.loadingSeasonId == season.id && state.loadingSeasonJob?.isActive == true) {
                return@launch
            }
            // Skips the load when the episodes and paging state already belong to this season, for
            // example after a direct click during the delay.
            if (state.episodePageState?.seasonId == season.id && state.episodes.isNotEmpty()) {
                return@launch
            }
            showOrLoadSeriesEpisodesForSeason(
                movie = movie,
                state = state,
                season = season,
                requestEpisodeFocus = false,
                requestSeasonFocus = true,
                seasonRowIndex = focusedSeasonRowIndex
            )
        }
    }
    /**
     * Handles left and right on the horizontal season row. Keys at either end are still consumed
     * without moving, so focus does not leave the row sideways. Other keys return false and keep
     * their default handling.
     */
    fun handleSeriesSeasonNavigationKey(row: SeriesBrowserRow, adapterPosition: Int, keyCode: Int): Boolean {
        val state = host.seriesDialogState ?: return false
        val rows = host.movieDetailSection.buildSeriesSeasonRows(state)
        if (rows.isEmpty()) return false
        // A stale adapter position, one whose row no longer has the same id, falls back to default
        // key handling.
        if (rows.getOrNull(adapterPosition)?.id != row.id) return false
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (adapterPosition < rows.lastIndex) {
                    host.movieDetailSection.focusSeriesSeasonRow(rows[adapterPosition + 1].id)
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (adapterPosition > 0) {
                    host.movieDetailSection.focusSeriesSeasonRow(rows[adapterPosition - 1].id)
                }
                true
            }
            else -> false
        }
    }
    /**
     * Maps D-pad keys to a neighbouring cell in the episode grid and focuses it. The work is done
     * only in the episode stage, and only when the adapter position still points at the given row.
     */
    fun handleSeriesBrowserNavigationKey(row: SeriesBrowserRow, adapterPosition: Int, keyCode: Int): Boolean {
        val movie = host.selectedMovie ?: return false
        val state = host.seriesDialogState?.takeIf { item -> item.movieId == movie.id } ?: return false
        if (state.stage != SeriesBrowseStage.EPISODES) return false
        val rows = host.movieDetailSection.buildSeriesBrowserRows(movie, state)
        if (rows.isEmpty()) return false
        if (rows.getOrNull(adapterPosition)?.id != row.id) return false
        // The span count is at least 1, so the division and modulo below can never divide by zero.
        val spanCount = maxOf(host.seriesBrowserLayoutManager.spanCount, 1)
        val targetPosition = when (keyCode) {
            // Right moves only within the same grid row. With span 4, position 3 would go to 4,
            // but 4/4 = 1 is not 3/4 = 0, so no move is made.
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                (adapterPosition + 1)
                    .takeIf { it <= rows.lastIndex && (it / spanCount) == (adapterPosition / spanCount) }
            }
            // Left is blocked in the first column, for example position 4 with span 4, because 4 %
            // 4 = 0.
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                (adapterPosition - 1)
                    .takeIf { adapterPosition % spanCount != 0 && it >= 0 }
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                (adapterPosition + spanCount)
                    .takeIf { it <= rows.lastIndex }
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                (adapterPosition - spanCount)
                    .takeIf { it >= 0 }
            }
            else -> null
        }
        if (targetPosition != null) {
            host.movieDetailSection.focusSeriesBrowserRow(rows[targetPosition].id)
        }
        // The key event is left unconsumed even when focus was moved here.
        return false
    }

    /**
     * Scrolls the season row so the target tab sits near the horizontal centre. The work is posted
     * so it runs after layout.
     */
    fun maybeCenterSeriesSeasonRow(targetRowId: String) {
        if (!host.isMovieDetailMode) return
        if (targetRowId.isBlank()) return

        val state = host.seriesDialogState ?: return
        val rows = host.movieDetailSection.buildSeriesSeasonRows(state)
        val targetPosition = rows.indexOfFirst { it.id == targetRowId }
        if (targetPosition < 0) return

        val recyclerView = host.binding.movieDetailSeriesSeasonRecycler
        recyclerView.post {
            ensureSeriesSeasonCenterPadding()
            val targetViewHolder = recyclerView.findViewHolderForAdapterPosition(targetPosition)
            // A tab that is not laid out yet has no position to measure, so the list scrolls to it
            // with a computed offset instead.
            if (targetViewHolder == null) {
                scrollSeriesSeasonToCenteredPosition(targetPosition)
                return@post
            }
            val paddingStart = recyclerView.paddingLeft
            val viewportEnd = recyclerView.width - recyclerView.paddingRight
            val viewportWidth = viewportEnd - paddingStart
            if (viewportWidth <= 0) return@post
            val viewportCenter = paddingStart + ((viewportWidth) / 2)
            val targetCenter = targetViewHolder.itemView.left + (targetViewHolder.itemView.width / 2)
            val centerDelta = targetCenter - viewportCenter
            // Example: with no left padding and an inner width of 1000 px, the centre is 500. A
            // tab at left 700 and width 200 has its centre at 800, so the row scrolls by 300 px if
            // that is more than the 12 dp tolerance.
            if (kotlin.math.abs(centerDelta) > host.dpToPx(SEASON_CENTER_TOLERANCE_DP)) {
                recyclerView.smoothScrollBy(centerDelta, 0)
            }
        }
    }

    /**
     * Sets right padding so that a tab of SEASON_TAB_WIDTH_DP can reach the centre even at the end
     * of the list. Left padding stays 0, so the first tab stays at the start. Example: 1920 px
     * width and 264 px tab give (1920 - 264) / 2 = 828 px.
     */
    private fun ensureSeriesSeasonCenterPadding() {
        val recyclerView = host.binding.movieDetailSeriesSeasonRecycler
        val viewportWidth = recyclerView.width
        if (viewportWidth <= 0) return
        val sidePadding = max((viewportWidth - host.dpToPx(SEASON_TAB_WIDTH_DP)) / 2, 0)
        // Returns early when the padding already matches, so setPadding is not called again on
        // every centering pass.
        if (recyclerView.paddingLeft == 0 && recyclerView.paddingRight == sidePadding) {
            return
        }
        recyclerView.setPadding(
            0,
            recyclerView.paddingTop,
            sidePadding,
            recyclerView.paddingBottom
        )
    }

    /**
     * Used when the target tab has no view yet. The offset is the same side padding, so the tab's
     * left edge lands where a centred tab would start.
     */
    private fun scrollSeriesSeasonToCenteredPosition(targetPosition: Int) {
        val recyclerView = host.binding.movieDetailSeriesSeasonRecycler
        ensureSeriesSeasonCenterPadding()
        val viewportWidth = recyclerView.width
        // If the list has not been measured yet, no offset can be computed, so it falls back to a
        // plain scroll to the position.
        if (viewportWidth <= 0) {
            recyclerView.scrollToPosition(targetPosition)
            return
        }
        // Position 0 uses offset 0, so the first tab stays flush with the start instead of leaving
        // empty space before it.
        val offset = if (targetPosition > 0) {
            max((viewportWidth - host.dpToPx(SEASON_TAB_WIDTH_DP)) / 2, 0)
        } else {
            0
        }
        host.seriesSeasonLayoutManager.scrollToPositionWithOffset(targetPosition, offset)
    }

    /**
     * Scrolls the episode list only when the target row is within one row height of the top or
     * bottom padded edge. It then places the row near the vertical centre. A row with no bound
     * view is skipped instead of being scrolled to.
     */
    fun maybeCenterSeriesBrowserRow(targetRowId: String) {
        if (!host.isMovieDetailMode) return
        if (targetRowId.isBlank()) return

        val movie = host.selectedMovie
        val state = host.seriesDialogState ?: return
        val rows = host.movieDetailSection.buildSeriesBrowserRows(movie, state)
        val targetPosition = rows.indexOfFirst { it.id == targetRowId }
        if (targetPosition < 0) return

        val recyclerView = host.binding.movieDetailSeriesRecycler
        recyclerView.post {
            val targetViewHolder = recyclerView.findViewHolderForAdapterPosition(targetPosition) ?: return@post
            val paddingTop = recyclerView.paddingTop
            val viewportBottom = recyclerView.height - recyclerView.paddingBottom
            val viewportHeight = viewportBottom - paddingTop
            if (viewportHeight <= 0) return@post

            val itemTop = targetViewHolder.itemView.top
            val itemBottom = targetViewHolder.itemView.bottom
            val itemHeight = (itemBottom - itemTop).coerceAtLeast(1)
            val topPadding = paddingTop + itemHeight
            val bottomPadding = viewportBottom - itemHeight
            // Example: with padding 0, height 1000 and row height 100, a row at 950 to 1050 ends
            // past the 900 limit. The new top is (1000 - 100) / 2 = 450, so the list scrolls by
            // 500 px.
            if (itemTop >= topPadding && itemBottom <= bottomPadding) return@post

            val viewportCenter = paddingTop + ((viewportHeight - itemHeight) / 2)
            val centerDelta = itemTop - viewportCenter
            if (centerDelta != 0) {
                recyclerView.smoothScrollBy(0, centerDelta)
            }
        }
    }

    private companion object {
        /**
         * EPISODE_PAGE_AHEAD is the row distance from the end of the episode list at which the
         * next page is fetched. SEASON_CENTER_TOLERANCE_DP is the offset the season row ignores
         * before scrolling. SEASON_FOCUS_LOAD_DELAY_MS is the focus debounce. SEASON_TAB_WIDTH_DP
         * is the tab width that the centering padding and offset assume.
         */
        const val EPISODE_PAGE_AHEAD = 8
        const val SEASON_CENTER_TOLERANCE_DP = 12
        const val SEASON_FOCUS_LOAD_DELAY_MS = 500L
        const val SEASON_TAB_WIDTH_DP = 132
    }
}
