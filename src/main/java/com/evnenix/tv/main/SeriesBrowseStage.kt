/*
 * Lists the stages the series browser can be in: seasons, episodes or qualities.
 */
package com.evnenix.tv.main

internal enum class SeriesBrowseStage {
    SEASONS,
    EPISODES,
    QUALITIES,
}
