/*
 * Holds the state of one series browsing dialog for a single movie id: its seasons, episodes and
 * quality options cached by season id or episode key, the current stage and selections, and
 * markers for loads in progress, including a coroutine Job for the season load.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.SeriesEpisode
import com.evnenix.tv.model.SeriesEpisodePage
import com.evnenix.tv.model.SeriesQualityOption
import com.evnenix.tv.model.SeriesSeason

import kotlinx.coroutines.Job

/**
 * Because this is a data class, copy() is shallow, so a copy shares the same mutable maps and Job;
 * the var fields start at the SEASONS stage with zero ids and empty lists.
 */
internal data class SeriesDialogState(
    val movieId: String,
    val seasons: List<SeriesSeason>,
    val preloadedEpisodesBySeasonId: MutableMap<Int, List<SeriesEpisode>>,
    val preloadedEpisodePagesBySeasonId: MutableMap<Int, SeriesEpisodePage>,
    val qualityOptionsByEpisodeKey: MutableMap<String, List<SeriesQualityOption>> = mutableMapOf(),
    val directEpisodes: Boolean = false,
    val singleFile: Boolean = false,
    var stage: SeriesBrowseStage = SeriesBrowseStage.SEASONS,
    var selectedSeasonId: Int = 0,
    var selectedSeasonTitle: String = "",
    var episodes: List<SeriesEpisode> = emptyList(),
    var episodePageState: SeriesEpisodePageState? = null,
    var selectedEpisodeId: Int = 0,
    var selectedEpisodeTitle: String = "",
    var qualities: List<SeriesQualityOption> = emptyList(),
    var selectedQualityId: String = "",
    var qualityLoadErrorMessage: String = "",
    var loadingSeasonId: Int = 0,
    var loadingSeasonJob: Job? = null,
    var loadingEpisodeId: Int = 0,
    var loadingQualityId: String = "",
    var loadingEpisodeRequestKey: String = "",
    var resolvingEpisodePlaybackKey: String = "",
    var focusEpisodesWhenSeasonLoadCompletes: Boolean = false,
    var selectedContinuePlaying: Boolean = false,
    var episodePreviewRequestSeq: Int = 0,
)
