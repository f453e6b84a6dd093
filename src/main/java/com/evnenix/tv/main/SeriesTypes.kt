/*
 * Returns the only season and its only preloaded episode when the dialog state is flagged
 * single-file, or null if either list does not hold exactly one entry.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.SeriesEpisode
import com.evnenix.tv.model.SeriesSeason

internal fun SeriesDialogState.singleFileEpisode(): Pair<SeriesSeason, SeriesEpisode>? {
    if (!singleFile) {
        return null
    }
    val season = seasons.singleOrNull() ?: return null
    val episode = preloadedEpisodesBySeasonId[season.id]?.singleOrNull() ?: return null
    return season to episode
}
