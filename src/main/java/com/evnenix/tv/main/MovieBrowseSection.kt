package com.evnenix.tv.main

import com.evnenix.tv.R
import com.evnenix.tv.model.MovieCategory
import com.evnenix.tv.model.MoviePage
import com.evnenix.tv.network.PortalClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MovieBrowseSection {

    private fun movieGroupPages(
        client: PortalClient,
        child: MovieCategory,
        serverSortBy: String
    ): suspend (Int) -> MoviePage {
        return { p ->
            withContext(Dispatchers.IO) {
                client.loadMoviesPage(child.id, p, serverSortBy)
            }
        }
    }

    private suspend fun loadMovieCategory(
        serverSortBy: String,
        category: MovieCategory,
        focusFirstItem: Boolean,
        client: PortalClient
    ) {
        try {
            val firstPage = withContext(Dispatchers.IO) {
                client.loadMoviesPage(category.id, 1, serverSortBy)
            }
            // Drop the result if the user changed sort mode or category meanwhile
            if (serverSortBy != host.movieSortMode.serverSortBy || host.selectedMovieCategory?.id != category.id) {
                return
            }

            storeMoviePageResult(category.id, firstPage)
            showWhatIsLoaded(this, category, focusFirstItem)
            // Cleared as soon as page 1 shows; finally clears it again on early returns and
            // errors.
            host.setBusy(false)

            val listPageSize = firstPage.pageSize.takeIf { it > 0 } ?: 0
            // More pages are fetched only if page 1 is non-empty, not the last (a lastPage of 0 or
            // less counts as unknown), and full when the page size is known. For example, 14
            // movies of pageSize 14 on page 1 of 3 continues.
            val hasMoreFromServer = firstPage.movies.isNotEmpty() &&
                (firstPage.lastPage <= 0 || firstPage.page < firstPage.lastPage) &&
                (listPageSize <= 0 || firstPage.movies.size >= listPageSize)
            // Stop early when the first page already holds 36 movies, the same cap passed to the
            // batch below.
            val hasMorePages = hasMoreFromServer && firstPage.movies.size < 36
            if (!hasMorePages) {
                return
            }

            val sizeAfterFirstPage = firstPage.movies.size
            val remainingPages = loadMoviePagesBatch(
                nextPage = 2,
                initialAccumulatedCount = sizeAfterFirstPage,
                maxTotalItemsPerCategory = 36,
                maxPages = 11,
                loadPage = movieGroupPages(client, category, serverSortBy)
            )
            // Checked again because the batch suspends, and the user may have switched sort or
            // category meanwhile.
            if (serverSortBy != host.movieSortMode.serverSortBy || host.selectedMovieCategory?.id != category.id) {
                return
            }
            if (remainingPages.isEmpty()) {
                return
            }

            for (pageResult in remainingPages) {
                storeMoviePageResult(category.id, pageResult)
            }
            showWhatIsLoaded(this, category, false)
            // The retry entry is dropped only after every page has been stored.
            categoryRetries.remove(category.id)
        } catch (error: Exception) {
            host.updateStatus(error.message ?: host.getString(R.string.status_movie_load_failed), true)
            retryCategoryAfterRateLimit(category, focusFirstItem, error)
        } finally {
            host.setBusy(false)
        }
    }

    private fun showWhatIsLoaded(section: MovieBrowseSection, category: MovieCategory, focusFirstItem: Boolean) {
        section.applyMovieList(category, section.host.movieCacheByCategory[category.id].orEmpty(), focusFirstItem,
            section.host.movieTotalCountByCategory[category.id] ?: section.host.movieCacheByCategory[category.id].orEmpty().size,
            section.host.movieLoadedPageByCategory[category.id] ?: 1, section.host.movieLastPageByCategory[category.id] ?: 0,
            section.host.moviePageSizeByCategory[category.id] ?: 0)
    }
}
