/*
 * Pairs an episode's download indicator look with its progress percent, which defaults to zero.
 */
package com.evnenix.tv.ui

data class EpisodeDownloadState(
    val look: EpisodeDownloadLook,
    val percent: Int = 0
)
