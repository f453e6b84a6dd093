package com.evnenix.tv.main

import com.evnenix.tv.AppLogging
import com.evnenix.tv.R
import com.evnenix.tv.download.VideoDownloads
import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.SeriesSeason
import com.evnenix.tv.network.PortalClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Queues the episodes of the season chosen in the details dialog that are not already
 * resolving, queued or downloaded, then starts draining the season queue. The selection is
 * confirmed once with the episode count; the episode list is reused when it is already fully
 * loaded, otherwise it is fetched once before enqueuing.
 */
internal suspend fun queueSelectedSeason(
    state: SeriesDialogState,
    season: SeriesSeason,
    section: DownloadsSection,
    client: PortalClient,
    movie: MovieItem,
) {
    // The held list is reused only for this same season, when non-empty and paging is finished or
    // was never started.
    val episodes = if (
        state.selectedSeasonId == season.id &&
        state.episodes.isNotEmpty() &&
        state.episodePageState?.done != false
    ) {
        state.episodes
    } else {
        section.host.updateStatus(section.host.getString(R.string.downloads_resolving))
        val loaded = withContext(Dispatchers.IO) {
            // A failed fetch becomes an empty list, so the held episodes of this season are used instead.
            runCatching { client.loadSeriesEpisodes(movie, season.id) }.getOrNull().orEmpty()
        }
        loaded.ifEmpty { if (state.selectedSeasonId == season.id) state.episodes else emptyList() }
    }

    // Ids are collected once so each episode's lookup is a set check.
    val inQueue = section.seasonQueue.mapTo(HashSet()) { section.queuedIdOf(it) }
    val toQueue = episodes
        .map { DownloadsSection.SeasonItem(movie, season.id, it) }
        .filter { item ->
            val id = section.queuedIdOf(item)
            // Skips episodes already resolving, already queued or already downloaded, so picking a
            // season again adds no duplicates.
            id !in section.resolving &&
                id !in inQueue &&
                VideoDownloads.download(section.host, id) == null
        }

    // Nothing new to queue, so no confirmation is shown.
    if (toQueue.isEmpty()) {
        section.host.updateStatus(section.host.getString(R.string.downloads_season_nothing))
        return
    }

    // One confirmation for the whole season, since every episode is enqueued at once.
    section.confirmSeason(toQueue.size, season.title.ifBlank { state.selectedSeasonTitle }.ifBlank { movie.title }) {
        // Runs only after the user confirms; the title falls back to the selected season title,
        // then the movie title.
        toQueue.forEach(section.seasonQueue::addLast)
        AppLogging.i("EvneNix", "download_season_queued movieId=${movie.id} seasonId=${season.id} episodes=${toQueue.size}")
        section.host.updateStatus(section.host.getString(R.string.downloads_season_queued, toQueue.size))
        section.installNavButton()
        section.pumpSeasonQueue()
    }
}
