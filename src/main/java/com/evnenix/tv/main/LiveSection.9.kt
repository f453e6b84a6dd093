package com.evnenix.tv.main

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.data.PortalSubscriptionNotice
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.network.PortalClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class LiveSection(
    private val host: MainActivity,
) {
    fun loadFavouritesAfterConnect(
        client: PortalClient,
        portalUrl: String,
    ) {
        // Cancels an earlier favourites fetch so a slower, older response cannot overwrite the
        // result of this connect.
        host.deferredStartupFavoriteLoadJob?.cancel()
        // Stored favourites are shown at once, before the portal answers. An empty stored set
        // leaves the current state and adapters untouched.
        val localFavouriteIds = host.liveFavoriteStorage.loadFavoriteIds(portalUrl)
        if (localFavouriteIds.isNotEmpty()) {
            host.favoriteLiveChannelIds = localFavouriteIds
            refreshLiveCategories(refreshHomeHistory = false)
            host.channelAdapter.notifyFavouritesChanged()
            host.liveBrowseChannelAdapter.notifyFavouritesChanged()
        }
        host.deferredStartupFavoriteLoadJob = host.lifecycleScope.launch {
            val portalFavoriteIds = withContext(Dispatchers.IO) {
                client.fetchFavoriteIds()
            }
            // Ignore the result if the portal changed while loading.
            if (portalUrl != currentPortalUrl()) return@launch

            // The portal set is persisted even when it equals the local one, so storage ends up
            // matching what the portal returned.
            persistFavouritesLocally(portalFavoriteIds)
            // Set equality ignores order, so an identical set skips a needless category and
            // adapter refresh.
            if (portalFavoriteIds == localFavouriteIds) return@launch

            host.favoriteLiveChannelIds = portalFavoriteIds
            refreshLiveCategories(refreshHomeHistory = false)
            host.channelAdapter.notifyFavouritesChanged()
            host.liveBrowseChannelAdapter.notifyFavouritesChanged()
        }
    }

    private fun persistFavouritesLocally(favouriteIds: Set<String>) {
        // Storage is keyed by the client's base URL, falling back to the configured portal. With
        // neither, nothing is saved.
        val portalUrl = host.currentClient?.baseUrl
            ?: host.currentPortalConfig?.baseUrl
            ?: return
        host.liveFavoriteStorage.saveFavoriteIds(portalUrl, favouriteIds)
    }

    fun toggleFavouriteForChannel(channel: LiveChannel) {
        val client = host.currentClient ?: return
        val channelId = channel.id.trim()
        if (channelId.isBlank()) {
            host.updateStatus(host.getString(R.string.status_favourite_failed), isError = true)
            return
        }

        // The new set is built on a copy. Host state changes only after the portal accepts it, so
        // a failed request leaves favourites as they were.
        val wasFavorite = channelId in host.favoriteLiveChannelIds
        val updatedFavorites = host.favoriteLiveChannelIds.toMutableSet().apply {
            if (wasFavorite) remove(channelId) else add(channelId)
        }.toSet()

        host.updateStatus(host.getString(R.string.status_updating_favourite))
        host.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    client.setFavoriteStatuses(updatedFavorites)
                }

                host.favoriteLiveChannelIds = updatedFavorites
                persistFavouritesLocally(updatedFavorites)
                refreshLiveCategories(refreshHomeHistory = false)

                val selectedCategory = host.selectedLiveCategory
                // Removing a channel while viewing the favourites category reopens it, because
                // that channel must disappear from the list. Otherwise a rebind of the star state
                // is enough.
                if (
                    wasFavorite &&
                    selectedCategory?.id == "__favorites__"
                ) {
                    openLiveCategory(
                        selectedCategory,
                        false,
                        false,
                    )
                } else {
                    host.channelAdapter.notifyFavouritesChanged()
                    host.liveBrowseChannelAdapter.notifyFavouritesChanged()
                }

                updateLiveFavouriteButton(host.selectedLiveChannel)
                host.updateStatus(
                    host.getString(
                        if (wasFavorite) R.string.status_favourite_removed else R.string.status_favourite_added,
                    ),
                )
            } catch (_: Exception) {
                host.updateStatus(host.getString(R.string.status_favourite_failed), isError = true)
            }
        }
    }

    fun toggleFavouriteForSelectedChannel() {
        val client = host.currentClient ?: return
        val channel = host.selectedLiveChannel ?: return
        val channelId = channel.id.trim()
        if (channelId.isBlank()) {
            host.updateStatus(host.getString(R.string.status_favourite_failed), isError = true)
            return
        }

        // A channel not in the displayed list gives -1, which is coerced to 0.
        val previousIndex = host.displayedLiveChannels.indexOfFirst { it.id == channelId }
            .coerceAtLeast(0)
        val wasFavorite = channelId in host.favoriteLiveChannelIds
        val becameFavorite = !wasFavorite
        val updatedFavorites = host.favoriteLiveChannelIds.toMutableSet().apply {
            if (wasFavorite) remove(channelId) else add(channelId)
        }.toSet()
        // Read before the buttons are disabled below, so focus is restored only if the user
        // started from the favourite action.
        val favoriteActionFocused = isLiveFavouriteActionFocused()

        // Disabled while the request is in flight so a second press cannot send a conflicting set.
        // The finally block refreshes the button on success and on failure.
        livePreviewHosts().forEach { previewHost ->
            previewHost.favoriteButton.isEnabled = false
        }
        updateLiveFavouriteButton(channel)
        host.updateStatus(host.getString(R.string.status_updating_favourite))
        host.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    client.setFavoriteStatuses(updatedFavorites)
                }
                host.favoriteLiveChannelIds = updatedFavorites
                persistFavouritesLocally(updatedFavorites)
                refreshLiveCategories(refreshHomeHistory = false)

                val selectedCategory = host.selectedLiveCategory
                // Only a removal inside the favourites category shrinks the visible list.
                // Additions and other categories keep the current item.
                if (selectedCategory?.id == "__favorites__" && !becameFavorite) {
                    rebuildFavouritesAfterRemoval(previousIndex = previousIndex)
                } else {
                    updateLiveFavouriteButton(channel)
                    if (favoriteActionFocused) {
                        requestFocusOnSelectedLiveChannelForCurrentDestination(
                            suppressPreviewReschedule = true,
                        )
                    }
                }

                host.updateStatus(
                    host.getString(
                        if (becameFavorite) R.string.status_favourite_added else R.string.status_favourite_removed,
                    ),
                )
            } catch (_: Exception) {
                host.updateStatus(host.getString(R.string.status_favourite_failed), isError = true)
                if (favoriteActionFocused) {
                    requestFocusOnSelectedLiveChannelForCurrentDestination(
                        suppressPreviewReschedule = true,
                    )
                }
            } finally {
                updateLiveFavouriteButton(host.selectedLiveChannel)
            }
        }
    }

    private fun rebuildFavouritesAfterRemoval(previousIndex: Int) {
        val favorites = applyLiveChannelSort(favoriteChannelsForCurrentPortal())
        host.displayedLiveChannels = favorites
        // The embedded browse panel and the full channel list use different adapters and
        // empty-state views.
        val embeddedBrowse = host.currentDestination == NavDestination.LIVE_TV_CATEGORIES
        if (embeddedBrowse) {
            host.liveBrowseChannelAdapter.submitItems(favorites)
            host.binding.liveEmbeddedChannelsEmptyText.text =
                host.getString(R.string.empty_favourite_channels)
            host.binding.liveEmbeddedChannelsEmptyText.visibility =
                if (favorites.isEmpty()) View.VISIBLE else View.GONE
        } else {
            host.channelAdapter.submitItems(favorites)
            host.binding.channelsHeader.text =
                host.getString(R.string.favourite_category_title)
            host.binding.channelsEmptyText.text =
                host.getString(R.string.empty_favourite_channels)
            host.binding.channelsEmptyText.visibility =
                if (favorites.isEmpty()) View.VISIBLE else View.GONE
        }

        // With no favourites left there is nothing to select, so the preview is cleared and focus
        // moves back to the categories.
        if (favorites.isEmpty()) {
            if (embeddedBrowse) {
                setLiveBrowsePanelsCollapsed(false, animated = true)
            }
            clearLivePreviewSelection(host.getString(R.string.empty_favourite_channels))
            if (!embeddedBrowse) {
                host.selectNavDestination(NavDestination.LIVE_TV_CATEGORIES)
            }
            focusSelectedLiveCategory()
            return
        }

        // Keeps the cursor at the removed row's position, clamped to the shortened list. For
        // example, removing row 4 of 5 selects row 3 of the 4 left.
        val nextIndex = previousIndex.coerceAtMost(favorites.lastIndex)
        val nextChannel = favorites[nextIndex]
        focusLiveChannel(nextChannel)
        if (embeddedBrowse) {
            host.requestFocusOnRecyclerPosition(
                host.binding.liveEmbeddedChannelsRecycler,
                nextIndex,
            )
        } else {
            requestFocusOnLiveChannel(nextIndex)
        }
    }

    /** Base URL of the current portal, or an empty string when none is configured. */
    private fun currentPortalUrl(): String = host.currentPortalConfig?.baseUrl ?: ""

    /** Subscription notice for the current portal, or null when there is none. */
    private fun expiredSubscriptionNotice(): String? =
        PortalSubscriptionNotice.messageFor(currentPortalUrl())

    /**
     * Preview failure message: the subscription notice when there is one, otherwise the generic
     * live preview error.
     */
    fun livePreviewFailureMessage(): String =
        expiredSubscriptionNotice() ?: host.getString(R.string.live_preview_error)

    /**
     * Stops the live preview and shows the subscription notice when one applies.
     * @return true when the subscription notice was shown.
     */
    fun stopPreviewIfSubscriptionExpired(channel: LiveChannel, where: String): Boolean {
        val notice = expiredSubscriptionNotice() ?: return false
        AppLogging.w(
            "EvneNix",
            "live_preview_subscription_expired channelId=${channel.id} at=$where",
        )
        // Advances the preview request sequence so any preview request started earlier no longer
        // matches the current value.
        host.livePreviewRequestSeq++
        clearLivePreviewWatchdog()
        releaseLivePreviewPlayer()
        showLivePreviewPlaceholder(notice)
        return true
    }

}
