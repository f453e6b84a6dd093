/*
 * Probes on the IO dispatcher whether a movie is a series, then builds the series dialog state and
 * refreshes the play button, download button and series browser. A result is discarded whenever
 * host.movieSeriesProbeSeq no longer equals requestSeq, so only the latest probe writes shared
 * host state. A lone season holding one episode on at most one page is treated as a plain movie.
 * Otherwise the series picker may open automatically.
 */
package com.evnenix.tv.main

import com.evnenix.tv.AppLogging
import com.evnenix.tv.R
import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.network.PortalClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MovieDetailSection.prepareMoviePlaybackOptionsFlow(
    requestSeq: Int,
    movie: MovieItem,
    autoOpenSeries: Boolean,
    client: PortalClient,
) {
    // runCatching keeps a probe failure from propagating; the failure is logged and then handled
    // like a non-series result.
    val seriesProbeResult = runCatching {
        withContext(Dispatchers.IO) { client.probeMovieSeries(movie) }
    }
    // A newer probe was started meanwhile; drop this result.
    if (requestSeq != host.movieSeriesProbeSeq) {
        return
    }

    // Cleared only after the sequence check, so a stale request never resets the flag of a newer
    // probe.
    host.movieSeriesProbeInProgress = false
    val probeError = seriesProbeResult.exceptionOrNull()
    if (probeError != null) {
        AppLogging.e("EvneNix", "series_probe_failed movieId=${movie.id}", probeError)
    }
    val loadedSeries = seriesProbeResult.getOrNull()

    // Null, non-series or season-less results clear any dialog state and restore the normal movie
    // detail.
    if (loadedSeries == null || !loadedSeries.isSeries || loadedSeries.seasons.isEmpty()) {
        host.seriesDialogState = null
        updateMovieDetailPlayButton(movie)
        renderSeriesBrowser(host.selectedMovie)
        return
    }

    var cachedEpisodesBySeason = loadedSeries.preloadedEpisodesBySeasonId
    var cachedPagesBySeason = loadedSeries.preloadedEpisodePagesBySeasonId
    val singleSeason = loadedSeries.seasons.singleOrNull()
    if (singleSeason != null) {
        // A single season without preloaded episodes gets its first page fetched, so the
        // single-file check below has data.
        val preloadedEpisodes = cachedEpisodesBySeason[singleSeason.id].orEmpty()
        if (preloadedEpisodes.isEmpty()) {
            val pageResult = runCatching {
                withContext(Dispatchers.IO) { client.loadSeriesEpisodesPage(movie, singleSeason.id, 1) }
            }
            val singleSeasonPage = pageResult.getOrNull()
            // Checked again because the page load suspends and a newer probe may have started
            // meanwhile.
            if (requestSeq != host.movieSeriesProbeSeq) {
                return
            }
            if (singleSeasonPage != null && singleSeasonPage.episodes.isNotEmpty()) {
                // Map plus builds new maps, so the maps held by loadedSeries are not modified.
                cachedEpisodesBySeason = cachedEpisodesBySeason + (singleSeason.id to singleSeasonPage.episodes)
                cachedPagesBySeason = cachedPagesBySeason + (singleSeason.id to singleSeasonPage)
            }
        }
    }

    val singleSeasonPage = singleSeason?.let { cachedPagesBySeason[it.id] }
    val singleSeasonEpisodes = singleSeason?.let { cachedEpisodesBySeason[it.id] }.orEmpty()
    // && binds tighter than ||, so a missing page counts as single. For example, one loaded
    // episode with lastPage 1 and totalCount 1 gives true, while totalCount 3 gives false.
    val singleSeasonLooksLikeSingleMovie = singleSeason != null &&
        singleSeasonEpisodes.size == 1 &&
        (singleSeasonPage == null || singleSeasonPage.lastPage <= 1 && singleSeasonPage.totalCount <= 1)
    val dialogState = SeriesDialogState(
        movieId = movie.id,
        seasons = loadedSeries.seasons,
        preloadedEpisodesBySeasonId = cachedEpisodesBySeason.toMutableMap(),
        preloadedEpisodePagesBySeasonId = cachedPagesBySeason.toMutableMap(),
        directEpisodes = loadedSeries.directEpisodes,
        singleFile = singleSeasonLooksLikeSingleMovie,
    )
    host.seriesDialogState = dialogState
    updateMovieDetailPlayButton(movie)
    host.downloadsSection.refreshDetailButton(movie)

    if (singleSeasonLooksLikeSingleMovie) {
        AppLogging.i("EvneNix", "series_probe_single_file movieId=${movie.id}")
        // A single-file series is labelled as a movie in the detail view.
        host.binding.movieDetailTypeText.setText(host.getString(R.string.movie_detail_label_movie))
        host.moviePortraitLayout.phoneDetail.onDetailsShown(movie)
        renderSeriesBrowser(host.selectedMovie)
    } else {
        // Auto-open also requires that the selected movie is still this one, since the selection
        // can change while the probe runs.
        if (autoOpenSeries && host.selectedMovie?.id == movie.id) {
            openSeriesSelectionForMovie(movie, dialogState)
        } else {
            renderSeriesBrowser(host.selectedMovie)
        }
    }
}
