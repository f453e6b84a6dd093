/*
 * Finishes loading a movie group by fetching the first pages of child categories that have no
 * cached movies yet. It stops once about 120 movies are known, then shows the merged group list as
 * one page. It works through MovieBrowseSection helpers and host state, and clears the host busy
 * flag on every exit path.
 */
package com.evnenix.tv.main

import com.evnenix.tv.R
import com.evnenix.tv.model.MovieCategory
import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.network.PortalClient
import kotlin.coroutines.cancellation.CancellationException

/**
 * Cached movies count toward the 120 limit, so a group that already holds 120 cached movies
 * fetches nothing and goes straight to aggregation.
 */
internal suspend fun MovieBrowseSection.selectMovieGroupLoad(
    cachedGroupMovies: List<MovieItem>,
    missingChildren: List<MovieCategory>,
    serverSortBy: String,
    category: MovieCategory,
    requestFocus: Boolean,
    client: PortalClient,
) {
    try {
                var loadedItems = cachedGroupMovies.size
                for (child in missingChildren) {
                    // Stop fetching child categories once enough movies are collected
                    if (loadedItems >= 120) break
                    // Each child is requested in pages of 36 from page 1, with minItems 36 and
                    // maxPages 6 passed as the bounds for the batch helper.
                    val firstPage = loadMoviePagesBatch(
                        startPage = 1,
                        initialCount = 0,
                        minItems = 36,
                        maxPages = 6,
                        fetch = { page ->
                            client.loadMoviePage(child, page, 36, sortBy = serverSortBy)
                        }
                    )
                    firstPage.forEach { result -> storeMoviePageResult(child.id, result) }
                    // Only the newly fetched movies are added, so 100 cached plus a 36-movie child
                    // gives 136, and the loop stops before the next child.
                    loadedItems += firstPage.sumOf { result -> result.movies.size }
                }
                // The sort mode may have changed while pages were loading
                if (serverSortBy != host.movieSortMode.serverSortBy) return
                val aggregatedMovies = cachedMoviesForMovieGroup(category)
                host.movieCacheByCategory[category.id] = aggregatedMovies
                // Page 1, lastPage 0 and a page size equal to the whole list present the group as
                // a single page; coerceAtLeast keeps the size at 1 for an empty group.
                applyMovieList(
                    category = category,
                    movies = aggregatedMovies,
                    requestFocus = requestFocus,
                    totalCount = resolveMovieGroupTotalCount(category),
                    page = 1,
                    lastPage = 0,
                    pageSize = aggregatedMovies.size.coerceAtLeast(1),
                )
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the coroutine is not reported as a load failure in
                // the status bar.
                throw error
            } catch (error: Exception) {
                host.updateStatus(error.message ?: host.getString(R.string.status_movie_load_failed), true)
            } finally {
                host.setBusy(false)
            }
}
