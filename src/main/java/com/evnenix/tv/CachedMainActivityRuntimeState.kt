package com.evnenix.tv

import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.model.MovieCategory
import com.evnenix.tv.model.PortalConfig
import com.evnenix.tv.network.PortalClient

/**
 * Cached snapshot of [MainActivity]'s runtime state.
 */
data class CachedMainActivityRuntimeState(
    val portalConfig: PortalConfig,
    val verifiedConnectedPortalConfig: PortalConfig?,
    val client: PortalClient,
    val activationAuthorizationModeName: String,
    val allChannels: List<LiveChannel>,
    val portalLiveCategories: List<LiveCategory>,
    val portalMovieCategories: List<MovieCategory>,
    val favoriteLiveChannelIds: Set<String>,
    val liveParentalPassword: String,
    val selectedServerPortalCardId: String,
    val destinationName: String,
    val settingsPageName: String,
    val serverPageName: String,
)
