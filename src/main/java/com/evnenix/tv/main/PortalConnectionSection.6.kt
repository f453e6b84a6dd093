package com.evnenix.tv.main

import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.data.MovieCatalogCache
import com.evnenix.tv.model.PortalConfig
import com.evnenix.tv.model.ServerPortal
import com.evnenix.tv.network.PortalClient
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Portal connection orchestration: align Set up portal with the server portal that just connected.
 */
class PortalConnectionSection(private val host: MainActivity) {

    private fun applyInitialLiveSelection(shouldShowLive: Boolean) {
        // With categories, the category path is used and the flat channel list is never submitted.
        if (host.categories.isNotEmpty()) {
            host.liveSection.focusLiveCategory(resolveInitialVisibleLiveCategory())
            if (host.currentDestination == NavDestination.LIVE_CHANNELS) {
                host.liveSection.openLiveCategory(resolveInitialPlayableLiveCategory(), shouldShowLive, false)
            } else if (shouldShowLive) {
                host.liveSection.focusSelectedLiveCategory()
            }
            return
        }
        host.channelAdapter.submitItems(host.allChannels)
        host.binding.channelsHeader.text = host.getString(R.string.channels_title)
        host.binding.channelsEmptyText.visibility = if (host.allChannels.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
        if (host.allChannels.isNotEmpty()) {
            host.liveSection.focusLiveChannel(host.allChannels.first(), false)
            if (shouldShowLive) {
                host.selectNavDestination(NavDestination.LIVE_CHANNELS)
                host.liveSection.focusFirstLiveChannel()
            }
        } else {
            host.liveSection.clearLivePreviewSelection(host.getString(R.string.empty_channels))
        }
    }

    private suspend fun showKeptMovieCatalogNow() {
        if (host.movieCategories.isNotEmpty()) return
        val config = host.currentPortalConfig ?: return
        val cached = withContext(Dispatchers.IO) {
            MovieCatalogCache.load(host, config)
        } ?: return
        // Checked again after the IO load, because another path may have filled Movies while this
        // one was suspended; a kept catalog must not replace it.
        if (host.movieCategories.isEmpty()) {
            host.movieBrowseSection.applyMovieCatalog(cached, false)
            AppLogging.i("EvneNix", "movie_catalog_kept_shown_immediate movies=${cached.movies.size}")
        }
    }

    /** Shows the kept catalog when no Movies are shown yet, then fetches a fresh one unless rate limited. */
    private suspend fun preloadMovieCatalogAfterConnect(
        client: PortalClient,
        showStageLoader: Boolean,
    ): Boolean {
        if (showStageLoader && host.movieCategories.isEmpty()) {
            updateHomeStage(
                host.getString(R.string.home_stage_title),
                host.getString(R.string.home_stage_loading_movies),
                true,
            )
        }
        val config = host.currentPortalConfig
        val cached = config?.let { withContext(Dispatchers.IO) { MovieCatalogCache.load(host, it) } }
        if (cached != null && host.movieCategories.isEmpty()) {
            host.movieBrowseSection.applyMovieCatalog(cached, false)
            AppLogging.i("EvneNix", "movie_catalog_kept_shown movies=${cached.movies.size}")
        }
        if (client.portalRateLimitRemainingMs() > 0L) {
            AppLogging.i(
                "EvneNix",
                "movie_prefetch_skipped_rate_limited remainingMs=${client.portalRateLimitRemainingMs()}",
            )
            // When rate limited, success means only that a kept catalog was found; no fetch is
            // tried.
            return cached != null
        }
        // Any failure in fetching or applying returns false, and whatever was already shown stays.
        return runCatching {
            val fresh = withContext(Dispatchers.IO) {
                fetchPrefetchedMovieCatalog(client)
            }
            // Matching fingerprints leave the kept catalog on screen, so an unchanged fetch does
            // not rebuild Movies.
            val sameAsCache = cached != null &&
                MovieCatalogCache.fingerprint(cached) == MovieCatalogCache.fingerprint(fresh)
            if (!sameAsCache) {
                host.movieBrowseSection.applyMovieCatalog(fresh, false)
            }
            AppLogging.i(
                "EvneNix",
                "movie_catalog_fresh kept_shown=${cached != null} unchanged=$sameAsCache",
            )
            config?.let {
                // The save runs on lifecycleScope so this function returns without waiting for
                // disk; with no config nothing is saved.
                host.lifecycleScope.launch(Dispatchers.IO) {
                    MovieCatalogCache.save(host, it, fresh)
                }
            }
            true
        }.onFailure {
            AppLogging.w("EvneNix", "movie_prefetch_after_connect_failed error=${it.message}")
        }.getOrDefault(false)
    }

    fun finalizeSuccessfulConnectedPortal(portal: ServerPortal, config: PortalConfig) {
        // The same normalized config goes to storage and to the activation form, so both hold
        // identical values.
        val normalized = config.normalized()
        host.portalStorage.setDefaultPortalId(portal.id)
        host.portalStorage.setActivePortal(portal.id, normalized)
        host.selectedServerPortalCardId = portal.id
        host.activationSection.applyConfig(normalized)
        host.serverInfoSection.refreshServerPortalCards(portal.id)
        host.refreshSetupPageDetails()
        AppLogging.i(
            "EvneNix",
            "portal_connect_success_local_finalize slot=${portal.slot} defaultPortalId=${portal.id} activeSlot=${host.portalStorage.loadActiveSlot()}",
        )
    }

    fun schedulePortalBoundHomeHistoryRefresh(delayMs: Long = 0L) {
        // Only one refresh stays pending: each call cancels the earlier one, so rapid calls
        // collapse into a single refresh.
        host.deferredHomeHistoryRefreshRunnable?.let { host.uiHandler.removeCallbacks(it) }
        val task = Runnable {
            host.deferredHomeHistoryRefreshRunnable = null
            // Skipped once teardown has begun, since the delayed task can outlive the screen.
            if (host.activityTeardownStarted) return@Runnable
            host.refreshHomeHistorySections()
        }
        host.deferredHomeHistoryRefreshRunnable = task
        host.uiHandler.postDelayed(task, delayMs)
    }

}
