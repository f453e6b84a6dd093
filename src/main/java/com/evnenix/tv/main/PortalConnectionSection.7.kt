package com.evnenix.tv.main

import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.data.LiveCatalogCache
import com.evnenix.tv.model.LiveCatalog
import com.evnenix.tv.model.PortalConfig
import com.evnenix.tv.network.PortalClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PortalConnectionSection(private val host: MainActivity) {
    @Volatile
    private var connectInFlightKey: String? = null
    private var lastQuietRefreshTryMs = 0L
    private var quietRefreshJob: Job? = null
    private var keptCatalogShownFor: PortalConfig? = null
    private var keptCatalogFingerprint: String? = null
    private var keptCatalogObject: LiveCatalog? = null

    private suspend fun showKeptLiveCatalog(client: PortalClient, config: PortalConfig, navigateOnSuccess: Boolean): String? {
        val kept = withContext(Dispatchers.IO) { LiveCatalogCache.load(host, config) } ?: return null
        // A cached catalog without channels counts as no cache, and null tells the caller nothing
        // was shown.
        if (kept.channels.isEmpty()) return null
        val regrouped = kept.copy(categories = client.regroupLiveCategories(kept.categories))
        val fingerprint = withContext(Dispatchers.Default) { liveCatalogFingerprint(regrouped) }
        keptCatalogObject = regrouped
        host.awaitLaunchSplash()
        keptCatalogShownFor = config
        keptCatalogFingerprint = fingerprint
        host.currentClient = client
        host.allChannels = regrouped.channels
        // The "all" entry is matched case-insensitively and kept out of the category list.
        host.portalLiveCategories = regrouped.categories.filterNot { it.id.equals("all", ignoreCase = true) }
        host.expandedLiveCategoryGroupId = ""
        host.liveSection.refreshLiveCategories(preserveSelection = true)
        arriveOnLiveLists(navigateOnSuccess)
        updateHomeReadyState(moviePrefetchFailed = false)
        AppLogging.i("EvneNix", "live_catalog_kept_shown portal=${config.baseUrl} channels=${regrouped.channels.size}")
        return fingerprint
    }

    fun quietCatalogRefreshIfStale() {
        if (quietRefreshJob?.isActive == true) return
        val config = host.verifiedConnectedPortalConfig ?: return
        val client = host.currentClient ?: return
        if (host.appBusy
            || host.automaticConnectInProgress
            || connectInFlightKey != null
            || host.portalSessionRefreshInProgress
            || client.portalRateLimitRemainingMs() > 0L) return
        val now = SystemClock.elapsedRealtime()
        // At most one quiet refresh attempt every 30 minutes.
        if (lastQuietRefreshTryMs != 0L && now - lastQuietRefreshTryMs < 1_800_000L) return
        quietRefreshJob = host.lifecycleScope.launch {
            val listAgeMs = withContext(Dispatchers.IO) { readListAgeMs(config) } ?: return@launch
            // Only refresh lists older than 3 hours.
            if (listAgeMs < 10_800_000L) return@launch
            // Stamped only after the age check passes, so a young list does not use up the
            // 30-minute window.
            lastQuietRefreshTryMs = SystemClock.elapsedRealtime()
            AppLogging.i("EvneNix", "quiet_refresh_begin portal=${config.baseUrl} listAgeMs=$listAgeMs")
            try {
                val liveCatalog = withContext(Dispatchers.IO) { fetchLiveCatalog(client) }
                // Compared by reference: if the portal or client was replaced while the fetch ran,
                // the result belongs to the old connection and is dropped.
                if (host.verifiedConnectedPortalConfig !== config || host.currentClient !== client) return@launch
                val liveChanged = withContext(Dispatchers.IO) { liveCatalogChanged(config, liveCatalog) }
                // An empty fetched channel list never replaces the channels already shown.
                if (liveChanged && liveCatalog.channels.isNotEmpty()) {
                    host.allChannels = liveCatalog.channels
                    host.portalLiveCategories = liveCatalog.categories.filterNot { it.id.equals("all", ignoreCase = true) }
                    host.liveSection.refreshLiveCategories(preserveSelection = true)
                }
                val movieCatalog = withContext(Dispatchers.IO) { fetchMovieCatalog(client) }
                // The same check again, because the movie fetch is a second suspension point where
                // the connection can change.
                if (host.verifiedConnectedPortalConfig !== config || host.currentClient !== client) return@launch
                val filmsChanged = withContext(Dispatchers.IO) { movieCatalogChanged(config, movieCatalog) }
                // Films are left alone while the movies screen is showing, so browsing there is
                // not reset.
                val applyFilms = host.currentDestination != NavDestination.MOVIES
                if (applyFilms) {
                    if (filmsChanged) {
                        host.movieBrowseSection.applyMovieCatalog(movieCatalog, resetPages = false)
                    } else {
                        dropPagedFilmCategories()
                    }
                }
                AppLogging.i("EvneNix", "quiet_refresh_done liveChanged=$liveChanged filmsChanged=$filmsChanged filmsApplied=$applyFilms")
            } catch (e: CancellationException) {
                throw e
            } catch (error: Throwable) {
                AppLogging.w("EvneNix", "quiet_refresh_failed error=${error.message}")
            }
        }
    }
}
