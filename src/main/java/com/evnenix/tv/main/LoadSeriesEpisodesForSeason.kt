/*
 * Fetches the first episode page of a season on the IO dispatcher and passes it to the series
 * browser. The result is dropped if a newer preview request has changed
 * state.episodePreviewRequestSeq in the meantime. On success the section shows the episode stage
 * and may keep the season row selected. On failure it clears the season loading markers, keeps
 * episodes that were already visible, reports the error and re-renders the browser. The finally
 * block clears the global busy indicator whenever the caller set it, including on cancellation and
 * on the stale-request return.
 */
package com.evnenix.tv.main

import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.SeriesEpisodePage
import com.evnenix.tv.model.SeriesSeason
import com.evnenix.tv.network.PortalClient

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadSeriesEpisodesForSeason(
    requestSeq: Int,
    state: SeriesDialogState,
    section: SeriesBrowseSection,
    season: SeriesSeason,
    preferContinuePlaying: Boolean,
    requestSeasonFocus: Boolean,
    movie: MovieItem,
    hadVisibleEpisodes: Boolean,
    showGlobalBusy: Boolean,
    client: PortalClient,
) {
    try {
        val page = withContext(Dispatchers.IO) {
            loadFirstSeriesEpisodesPage(client, movie, season)
        }
        // A newer preview request superseded this one; drop the result.
        if (requestSeq != state.episodePreviewRequestSeq) {
            return
        }
        section.showSeriesEpisodeStage(
            state = state,
            season = season,
            episodes = page.episodes,
            requestFocus = state.focusEpisodesWhenSeasonLoadCompletes,
            initialPage = page,
            preferContinuePlaying = preferContinuePlaying,
        )
        // The season row keeps its selection only when the loaded episodes are not taking focus
        // themselves.
        if (requestSeasonFocus && !state.focusEpisodesWhenSeasonLoadCompletes) {
            section.host.keepSeriesSeasonRowSelected(section.seasonRowId(season))
        }
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation is not logged or shown as a load failure.
        throw error
    } catch (error: Exception) {
        AppLogging.w("EvneNix", "series_episodes_load_failed movieId=${movie.id} seasonId=${season.id} error=${error.message}")
        // A superseded request must not clear loading markers that now belong to the newer
        // request.
        if (requestSeq != state.episodePreviewRequestSeq) {
            return
        }
        state.loadingSeasonId = 0
        state.loadingSeasonJob = null
        // Episodes already on screen are kept, so a failed reload does not empty the list.
        if (!hadVisibleEpisodes) {
            state.episodes = emptyList()
        }
        section.host.updateStatus(error.message ?: section.host.getString(R.string.playback_error), true)
        section.host.movieDetailSection.renderSeriesBrowser(section.host.selectedMovie)
    } finally {
        if (showGlobalBusy) {
            section.host.setBusy(false)
        }
    }
}
