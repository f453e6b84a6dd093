/*
 * Fetches quality options for one episode on the IO dispatcher, caches them under the caller's
 * key, then either plays the first option or shows the quality choice. Empty results and errors
 * both clear the loading markers and show the failure stage with a message built from the episode
 * title. The busy indicator is cleared only when not auto-playing.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.SeriesEpisode
import com.evnenix.tv.model.SeriesSeason
import com.evnenix.tv.network.PortalClient

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SeriesBrowseSection.loadSeriesQualitiesForBrowser(
    state: SeriesDialogState,
    season: SeriesSeason,
    episode: SeriesEpisode,
    requestFocus: Boolean,
    cacheKey: String,
    autoPlay: Boolean,
    movie: MovieItem,
    client: PortalClient
) {
    try {
        val options = withContext(Dispatchers.IO) {
            client.loadSeriesQualityOptions(movie, season.id, episode)
        }
        // Loading markers are cleared before branching, so the episode can be requested again
        // whether the result is empty or usable.
        state.loadingEpisodeRequestKey = ""
        state.loadingEpisodeId = 0
        // An empty list is treated as a failure and is not cached, so a retry fetches again.
        if (options.isEmpty()) {
            showSeriesQualityFailureStage(
                state,
                season,
                episode,
                host.buildSeriesQualityFailureMessage(episode.title),
                requestFocus
            )
            return
        }
        state.qualityOptionsByEpisodeKey[cacheKey] = options
        if (autoPlay) {
            // Auto-play takes the first option in the order the client returned.
            playSeriesEpisode(movie, state, options.first())
        } else {
            showSeriesQualityStage(state, options, requestFocus)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        state.loadingEpisodeRequestKey = ""
        state.loadingEpisodeId = 0
        showSeriesQualityFailureStage(
            state,
            season,
            episode,
            host.buildSeriesQualityFailureMessage(episode.title, error),
            requestFocus
        )
    } finally {
        // With auto-play, this function leaves the busy state unchanged.
        if (!autoPlay) {
            host.setBusy(false)
        }
    }
}
