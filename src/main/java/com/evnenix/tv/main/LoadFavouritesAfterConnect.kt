/*
 * Merges favourite channel ids fetched from the portal on the IO dispatcher into the local set. It
 * saves the result and refreshes the live lists only when the merged set has changed. A failed
 * fetch counts as an empty set.
 */
package com.evnenix.tv.main

import com.evnenix.tv.AppLogging
import com.evnenix.tv.network.PortalClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LiveSection.loadFavouritesAfterConnect(
    portalUrl: String,
    client: PortalClient,
    local: Set<String>,
) {
    val fromPortal = try {
        withContext(Dispatchers.IO) { client.loadFavoriteChannelIds() }
    } catch (error: Exception) {
        AppLogging.w("EvneNix", "live_favourites_portal_load_failed portal=${portalUrl} error=${error.message}")
        emptySet()
    }
    // Discards the result if another client took over while the fetch was running.
    if (host.currentClient !== client) return
    // Portal ids are trimmed and blank ones dropped, so {"5"} plus [" 7 ", " "] gives {"5", "7"}.
    val merged = local + fromPortal.map { it.trim() }.filter { it.isNotBlank() }
    AppLogging.i(
        "EvneNix",
        "live_favourites_loaded portal=$portalUrl local=${local.size} portal=${fromPortal.size} merged=${merged.size}"
    )
    if (merged == host.favoriteLiveChannelIds) return
    host.favoriteLiveChannelIds = merged
    host.liveFavoriteStorage.saveFavoriteIds(portalUrl, merged)
    refreshLiveCategories(false)
    host.channelAdapter.notifyFavouritesChanged()
    host.liveBrowseChannelAdapter.notifyFavouritesChanged()
    updateLiveFavouriteButton(host.selectedLiveChannel)
}
