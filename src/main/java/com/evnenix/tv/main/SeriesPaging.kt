/*
 * Builds string keys that identify series episodes, quality options and playback requests, and
 * tracks episode paging for a season. createSeriesEpisodePageState seeds the seen-key set from the
 * first page and decides whether more pages remain. appendUniqueSeriesEpisodesByState then filters
 * each later page against that same set, so repeated episodes are dropped and counted once.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.SeriesEpisode
import com.evnenix.tv.model.SeriesEpisodePage
import com.evnenix.tv.model.SeriesQualityOption

import java.util.LinkedHashSet
import java.util.Locale

import kotlin.math.max

internal object SeriesPaging {
    /**
     * Trimming the cmd and lowercasing the title make entries that differ only in surrounding
     * whitespace or letter case count as duplicates.
     */
    fun buildSeriesEpisodePageStateKey(episode: SeriesEpisode): String =
        "${episode.id}|${episode.cmd.trim()}|${episode.title.lowercase(Locale.ROOT)}"

    fun buildSeriesQualityCacheKey(seasonId: Int, episode: SeriesEpisode): String =
        "$seasonId|${episode.id}|${episode.seriesIndex}|${episode.fileId}|${episode.title.lowercase(Locale.US)}"

    fun buildSeriesPlaybackRequestKey(movie: MovieItem, option: SeriesQualityOption): String =
        "${movie.id}|${option.seasonId}|${option.episodeId}|${option.id}|${option.fileId}|${option.storageId}"

    fun createSeriesEpisodePageState(seasonId: Int, firstPage: SeriesEpisodePage): SeriesEpisodePageState {
        val seenKeys = LinkedHashSet<String>()
        firstPage.episodes.forEach { episode ->
            seenKeys += buildSeriesEpisodePageStateKey(episode)
        }
        // Page size is floored at 1. With pageSize 20 and neither lastPage nor totalCount, a first
        // page of fewer than max(5, 10) = 10 episodes marks the season done.
        val pageSize = firstPage.pageSize.coerceAtLeast(1)
        // nextPage never drops below 2, so a first page reported as page 0 still continues at page
        // 2.
        return SeriesEpisodePageState(
            seasonId = seasonId,
            pageSize = pageSize,
            nextPage = (firstPage.page + 1).coerceAtLeast(2),
            lastPage = firstPage.lastPage,
            totalCount = firstPage.totalCount,
            loadedCount = seenKeys.size,
            lastPageSignature = firstPage.pageSignature,
            seenKeys = seenKeys,
            // Without paging metadata, a short first page is taken as the whole season.
            done = firstPage.episodes.isEmpty() ||
                (firstPage.lastPage > 0 && firstPage.page >= firstPage.lastPage) ||
                (firstPage.totalCount > 0 && seenKeys.size >= firstPage.totalCount) ||
                (firstPage.lastPage <= 0 && firstPage.totalCount <= 0 && firstPage.episodes.size < max(MIN_SHORT_PAGE_THRESHOLD, pageSize / 2)),
        )
    }

    fun appendUniqueSeriesEpisodesByState(
        pageState: SeriesEpisodePageState,
        episodes: List<SeriesEpisode>,
    ): List<SeriesEpisode> {
        // seenKeys.add returns false for keys already present, so this filter both drops repeats
        // and records new keys in the state.
        val uniqueEpisodes = episodes.filter { episode ->
            pageState.seenKeys.add(buildSeriesEpisodePageStateKey(episode))
        }
        pageState.loadedCount += uniqueEpisodes.size
        // Only totalCount can set done here, so a totalCount of 0 never marks the season done in
        // this method.
        if (pageState.totalCount > 0 && pageState.loadedCount >= pageState.totalCount) {
            pageState.done = true
        }
        return uniqueEpisodes
    }

    private const val MIN_SHORT_PAGE_THRESHOLD = 5
}
