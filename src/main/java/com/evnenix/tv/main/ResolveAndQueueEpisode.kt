package com.evnenix.tv.main

import com.evnenix.tv.AppLogging
import com.evnenix.tv.R
import com.evnenix.tv.download.DownloadMeta
import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.SeriesEpisode
import com.evnenix.tv.model.SeriesQualityOption
import com.evnenix.tv.network.PortalClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves a single episode to a stream URL and starts its download.
 * A failure is reported through the activity status, the episode is not enqueued,
 * and the season queue moves on to the next item.
 */
internal suspend fun resolveAndQueueEpisode(
    episode: SeriesEpisode,
    movie: MovieItem,
    seasonId: Int,
    section: DownloadsSection,
    meta: DownloadMeta,
    client: PortalClient,
    id: String,
) {
    // Cancellation is rethrown below so a cancelled scope stops here instead of being reported as
    // a download failure.
    try {
        val qualities = withContext(Dispatchers.IO) {
            client.loadSeriesQualityOptions(movie, seasonId, episode)
        }
        // With no quality options, a fallback labelled "auto" is built from the episode's own
        // fields; a non-numeric movie id becomes 0.
        val quality = qualities.firstOrNull()
            ?: SeriesQualityOption(
                "auto", "", episode.cmd, movie.id.toIntOrNull() ?: 0, seasonId,
                episode.id, episode.seriesIndex, episode.fileId, episode.title, episode.storageId,
            )
        val url = withContext(Dispatchers.IO) { client.resolveSeriesStream(movie, quality) }
        section.enqueue(url, meta, client.playbackHeaders())
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        AppLogging.e("EvneNix", "download_resolve_failed id=$id", error)
        section.host.updateStatus(
            section.host.getString(R.string.downloads_failed, error.message ?: meta.title),
            true,
        )
        // Cleared before pumping so the next drain no longer counts this id as resolving.
        section.resolving.remove(id)
        section.pumpSeasonQueue()
    } finally {
        // Also clears the id after success or cancellation.
        section.resolving.remove(id)
    }
}
