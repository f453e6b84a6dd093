/*
 * Loads the next page of a season's episodes on the IO dispatcher and appends only episodes not
 * seen before to the dialog state. The page state drives paging: its signature, next page number
 * and done flag decide whether to stop. Loading is always cleared at the end, so another load can
 * start.
 */
package com.evnenix.tv.main

import com.evnenix.tv.AppLogging
import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.network.PortalClient

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SeriesBrowseSection.loadMoreSeriesEpisodesPage(
    pageState: SeriesEpisodePageState,
    state: SeriesDialogState,
    client: PortalClient,
    movie: MovieItem
) {
    try {
        // Network work runs on the IO dispatcher, and the state updates and rendering that follow
        // resume on the caller's context.
        val page = withContext(Dispatchers.IO) {
            client.loadSeriesEpisodesPage(movie, pageState.seasonId, pageState.nextPage)
        }
        // The same non-blank signature again means the portal has no further pages.
        if (page.pageSignature.isNotBlank() && page.pageSignature == pageState.lastPageSignature) {
            pageState.done = true
            return
        }
        pageState.lastPageSignature = page.pageSignature
        val newEpisodes = SeriesPaging.appendUniqueSeriesEpisodesByState(pageState, page.episodes)
        // An empty result after de-duplication also ends paging, so a page that only repeats known
        // episodes stops the loop.
        if (newEpisodes.isEmpty()) {
            pageState.done = true
            return
        }
        // The next page comes from the number the portal returned, so a returned page 3 sets it to
        // 4.
        pageState.nextPage = page.page + 1
        state.episodes = state.episodes + newEpisodes
        host.movieDetailSection.renderSeriesBrowser(host.selectedMovie)
        if (!pageState.done) {
            // Posting to the UI handler lets the render finish first, then checks whether more
            // pages are needed near the current selection.
            host.uiHandler.post {
                maybeLoadMoreSeriesEpisodesNearSelection(
                    movie = host.selectedMovie
                )
            }
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        AppLogging.w(
            "EvneNix",
            "series_episode_page_failed seasonId=${pageState.seasonId} page=${pageState.nextPage} error=${error.message}"
        )
    } finally {
        pageState.loading = false
    }
}
