/*
 * Starts movie playback from the main activity. It checks activation, the portal client and the
 * movie's play command, then launches a coroutine that passes the parental gate, resolves a stream
 * URL and opens the player activity. The URL comes first from a cached entry for the current
 * portal, then from a matching in-flight prefetch, and last from a fresh request on the IO
 * dispatcher; any non-blank result is stored back in the cache. All shared state lives on the
 * host, including the resolving movie id, the pending Home return context and the prefetch
 * deferred with its movie id and portal URL.
 */
package com.evnenix.tv.main

import androidx.lifecycle.lifecycleScope
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.PlayerActivityBase
import com.evnenix.tv.R
import com.evnenix.tv.data.PlaybackResumePromptStorage
import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.network.PortalClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MoviePlaybackSection(private val host: MainActivity) {
    private companion object {
        /**
         * Pause used only when play is pressed on the open detail screen of the same movie; in
         * that case the busy overlay is skipped too.
         */
        const val BUTTON_REPAINT_DELAY_MS = 260L
    }

    /**
     * A blank cached URL counts as a miss. A blank fresh result is returned but not cached, and
     * the caller treats it as an error. Exceptions from the client reach the caller.
     */
    suspend fun resolveMovieStreamForPlayback(
        client: PortalClient,
        movie: MovieItem
    ): String {
        // Empty when there is no portal config. It is part of every cache and prefetch lookup, so
        // entries from another portal never match.
        val currentPortalUrl = host.currentPortalConfig?.baseUrl.orEmpty()
        val cachedUrl = host.movieDetailSection.consumeValidCachedMovieStream(movie.id, currentPortalUrl)?.url
            ?.takeIf { it.isNotBlank() }
        if (cachedUrl != null) {
            AppLogging.i("EvneNix", "movie_resolve source=cached movieId=${movie.id} title=${movie.title}")
            return cachedUrl
        }
        awaitMoviePlaybackPrefetchIfMatching(movie.id, currentPortalUrl)?.let { prefetchedUrl ->
            AppLogging.i("EvneNix", "movie_resolve source=prefetch movieId=${movie.id} title=${movie.title}")
            return prefetchedUrl
        }
        val url = withContext(Dispatchers.IO) { client.resolveMovieStream(movie) }
        if (url.isNotBlank()) {
            host.movieDetailSection.rememberCachedMovieStream(movie.id, url, currentPortalUrl)
        }
        AppLogging.i("EvneNix", "movie_resolve source=fresh movieId=${movie.id} title=${movie.title}")
        return url
    }

    /**
     * Uses the prefetch only when a deferred exists and both its movie id and portal URL match. A
     * prefetch that is registered but not yet started is cancelled, and null sends the caller to a
     * fresh resolve.
     */
    private suspend fun awaitMoviePlaybackPrefetchIfMatching(
        movieId: String,
        currentPortalUrl: String
    ): String? {
        val prefetchDeferred = host.moviePlaybackPrefetchDeferred ?: return null
        if (host.moviePlaybackPrefetchMovieId != movieId) {
            return null
        }
        if (host.moviePlaybackPrefetchPortalUrl != currentPortalUrl) {
            return null
        }
        if (!host.moviePlaybackPrefetchStarted) {
            host.movieDetailSection.cancelMoviePlaybackPrefetch("play_pressed")
            return null
        }
        // Suspends until the prefetch finishes. A thrown error or a blank result becomes null,
        // which falls back to a fresh resolve.
        val resolvedUrl = runCatching { prefetchDeferred.await() }.getOrNull()?.takeIf { it.isNotBlank() }
        if (resolvedUrl != null) {
            host.movieDetailSection.rememberCachedMovieStream(movieId, resolvedUrl, currentPortalUrl)
        }
        return resolvedUrl
    }

    /**
     * Each failed precondition clears the pending Home return context for this movie, so no stale
     * return state is left behind.
     */
    fun playMovie(movie: MovieItem, startPositionMs: Long = 0L, suppressResumePrompt: Boolean = false) {
        if (!host.ensureActivationAllowsPlayback()) {
            host.clearPendingHomeMovieReturnContext(movie.id)
            return
        }
        val client = host.currentClient ?: run {
            host.clearPendingHomeMovieReturnContext(movie.id)
            host.updateStatus(host.getString(R.string.status_connect_portal_first), true)
            return
        }
        if (movie.cmd.isBlank()) {
            host.clearPendingHomeMovieReturnContext(movie.id)
            host.updateStatus(host.getString(R.string.status_selected_movie_no_playback_command), true)
            return
        }

        // Cleared again by clearResolvingState once the coroutine finishes or is refused.
        host.resolvingMoviePlaybackId = movie.id
        host.uiHandler.removeCallbacks(host.movieDetailFeedbackClearRunnable)
        host.movieDetailFeedbackOverrideText = ""
        host.movieDetailFeedbackOverrideMovieId = ""
        if (host.selectedMovie?.id == movie.id) {
            host.binding.movieDetailPlayButton.requestFocus()
            host.movieDetailSection.updateMovieDetailPlayButton(host.selectedMovie)
            host.movieDetailSection.renderSeriesBrowser(host.selectedMovie)
        }

        // Runs in the activity's lifecycle scope, so the work is cancelled along with that
        // lifecycle.
        host.lifecycleScope.launch {
            runPlayMovie(movie, client, startPositionMs, suppressResumePrompt)
        }
    }

    private suspend fun runPlayMovie(
        movie: MovieItem,
        client: PortalClient,
        startPositionMs: Long,
        suppressResumePrompt: Boolean
    ) {
        // When true, the repaint delay runs, and setBusy is skipped both before resolving and in
        // finally.
        val closePlayButtonMenuForPlayback =
            host.currentDestination == NavDestination.MOVIES &&
                host.isMovieDetailMode &&
                host.selectedMovie?.id == movie.id
        if (closePlayButtonMenuForPlayback) {
            delay(BUTTON_REPAINT_DELAY_MS)
        }
        try {
            if (!host.movieParentalGate.ensureMoviePlaybackAllowed(movie)) {
                host.clearPendingHomeMovieReturnContext(movie.id)
                clearResolvingState(movie)
                return
            }
            if (!closePlayButtonMenuForPlayback) {
                host.setBusy(true, host.getString(R.string.status_resolving_movie))
            }
            val url = resolveMovieStreamForPlayback(client, movie)
            // A blank URL means no playable stream. The finally block still clears the resolving
            // state.
            if (url.isBlank()) {
                host.updateStatus(host.getString(R.string.playback_error), true)
                host.clearPendingHomeMovieReturnContext(movie.id)
                return
            }
            if (!host.movieCatalogSection.shouldHideMovieFromHistory(movie)) {
                host.movieStateStorage.recordHistoryMovie(host.currentPortalConfig?.baseUrl.orEmpty(), movie)
            }
            host.movieBrowseSection.refreshMovieCategories()
            // Stage the Home return shell only when this movie was started from Home.
            host.stagePendingHomeMovieReturnShellOnPause =
                host.pendingHomeMovieReturnContext?.movieId == movie.id &&
                host.currentDestination == NavDestination.HOME
            if (host.stagePendingHomeMovieReturnShellOnPause) {
                host.showPlayerTransitionOverlay("Opening ${movie.title}...")
            }
            host.refreshPortalSessionOnResume = true
            // The resume prompt is suppressed when the caller asks for it or when
            // PlaybackResumePromptStorage.load returns false. For example,
            // suppressResumePrompt=false with load()=false passes true.
            host.playerLauncher.launch(
                PlayerActivityBase.newIntent(
                    host,
                    movie.title,
                    url,
                    client.playbackHeaders(),
                    portalBaseUrl = host.currentPortalConfig?.baseUrl.orEmpty(),
                    movieId = movie.id,
                    startPositionMs = startPositionMs,
                    suppressResumePrompt = suppressResumePrompt || !PlaybackResumePromptStorage.load(host)
                )
            )
            host.updateStatus(host.getString(R.string.status_starting_title, movie.title))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Exception) {
            AppLogging.e("EvneNix", "movie_playback_failed movieId=${movie.id}", t)
            host.updateStatus(t.message ?: host.getString(R.string.playback_error), true)
            host.clearPendingHomeMovieReturnContext(movie.id)
        } finally {
            clearResolvingState(movie)
            if (!closePlayButtonMenuForPlayback) {
                host.setBusy(false)
            }
        }
    }

    /**
     * Resets the id only while it still names this movie, so a later playMovie for another title
     * keeps its state. The button and series browser are redrawn only if this movie is still
     * selected.
     */
    private fun clearResolvingState(movie: MovieItem) {
        if (host.resolvingMoviePlaybackId == movie.id) {
            host.resolvingMoviePlaybackId = ""
        }
        if (host.selectedMovie?.id == movie.id) {
            host.movieDetailSection.updateMovieDetailPlayButton(host.selectedMovie)
            host.movieDetailSection.renderSeriesBrowser(host.selectedMovie)
        }
    }

}
