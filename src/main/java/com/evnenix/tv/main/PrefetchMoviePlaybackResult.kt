/*
 * Awaits a prefetched stream lookup for a movie and caches a non-blank stream URL, keyed by movie
 * id and portal URL, for later playback.
 */
package com.evnenix.tv.main

import com.evnenix.tv.AppLogging
import com.evnenix.tv.model.MovieItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred

internal suspend fun MovieDetailSection.prefetchMoviePlaybackResult(
    deferred: Deferred<String>,
    movie: MovieItem,
    portalUrl: String,
) {
    val streamResult = runCatching { deferred.await() }
    val streamUrl = streamResult.getOrNull()
    if (!streamUrl.isNullOrBlank()) {
        rememberCachedMovieStream(movie.id, streamUrl, portalUrl)
    }
    val error = streamResult.exceptionOrNull()
    // CancellationException is excluded so cancelled prefetches are not logged as failures.
    if (error != null && error !is CancellationException) {
        AppLogging.w("EvneNix", "movie_prefetch failed movieId=${movie.id} error=${error.message}")
    }
}
