/*
 * Loads the next page of movies on the IO dispatcher and merges it into the browse state on host.
 * The result is dropped if the sort mode or displayed source changed meanwhile. Failures are
 * logged, not rethrown.
 */
package com.evnenix.tv.main

import com.evnenix.tv.AppLogging
import com.evnenix.tv.model.MovieCategory
import com.evnenix.tv.network.PortalClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MovieBrowseSection.loadNextMoviePageIfNeeded(
    serverSortBy: String,
    sourceId: String,
    groupChild: MovieCategory?,
    category: MovieCategory,
    targetId: String,
    nextPage: Int,
    client: PortalClient,
) {
    try {
        val page = withContext(Dispatchers.IO) {
            client.loadMoviesPage(targetId, nextPage, serverSortBy)
        }
        // Drop the result if the sort mode or the displayed category changed while loading.
        if (serverSortBy != host.movieSortMode.serverSortBy || host.displayedMovieSourceCategoryId != sourceId) {
            return
        }
        // A group child's page is stored under the child's id, and the rebuilt group list replaces
        // the source's cache and display.
        if (groupChild != null) {
            storeMoviePageResult(groupChild.id, page)
            val movies = cachedMoviesForMovieGroup(category)
            host.movieCacheByCategory[sourceId] = movies
            host.displayedMovieBaseSourceMovies = movies
            refreshCurrentMovieDisplay()
        } else {
            appendMoviePage(sourceId, page)
        }
        AppLogging.i(
            "EvneNix",
            "movie_page_loaded categoryId=$targetId page=$nextPage items=${page.movies.size} displayed=${host.displayedMovies.size} lastPage=${host.currentMovieLastPage}",
        )
        // Cleared before the follow-up is scheduled; finally clears it again after early returns
        // and failures.
        host.moviePageLoadInProgress = false
        scheduleMoviePageFollowUp()
    } catch (error: Exception) {
        AppLogging.w("EvneNix", "movie_page_load_failed categoryId=$targetId page=$nextPage error=${error.message}")
    } finally {
        host.moviePageLoadInProgress = false
    }
}
