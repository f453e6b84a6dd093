package com.evnenix.tv.main

import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.PortalErrorClassifier
import com.evnenix.tv.R
import com.evnenix.tv.data.LiveCatalogCache
import com.evnenix.tv.model.LiveCatalog
import com.evnenix.tv.model.PortalConfig
import com.evnenix.tv.model.ServerPortal
import com.evnenix.tv.network.PortalClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PortalConnectionSection(private val host: MainActivity) {
    private companion object {
        /** How fresh a kept list must be for a startup connect to reuse it instead of fetching the full list again. */
        val KEPT_LIST_FRESH_MS = 6 * 60 * 60 * 1000L
    }

    /** Key of the portal a connect is currently running for, or null when idle. */
    @Volatile
    private var connectInFlightKey: String? = null

    /** Bumped each time a portal connect succeeds. */
    @Volatile
    private var connectSucceededSeq = 0

    /** The portal already on screen from the kept-catalog warm paint, so the real connect stays quiet. */
    private var keptCatalogShownFor: PortalConfig? = null

    /** Fingerprint of the kept list on screen. The freshly fetched list is compared to it, and when
     *  unchanged the UI is left untouched. */
    private var keptCatalogFingerprint: String? = null

    /** The kept list itself, reused instead of a full fetch when it is fresh enough. */
    private var keptCatalogObject: LiveCatalog? = null

    /**
     * This counts startup retries. It is reported in the failure log and reset to 0 on success.
     */
    private var startupRetryAttempt = 0
    private var rateLimitRetries: Int = 0
    /**
     * This is the pending rate-limit retry, if any. Each new connect cancels it.
     */
    private var rateLimitRetryJob: Job? = null
    private var retriesCancelled = false

    /**
     * This is non-null when the portal's service has ended. Neither a rate-limit retry nor a
     * startup retry is attempted then.
     */
    private class EndedService(
        val problem: ServiceStatusNotice.Problem,
        val portalName: String,
        val licence: ServiceStatusNotice.Line,
        val provider: ServiceStatusNotice.Line?,
    )

    /**
     * Runs one portal connect from start to finish. On success it publishes the client, config and
     * live list to the host. On failure it may schedule a quiet retry instead of reporting. Every
     * exit path goes through the finally block, which clears the busy and in-flight state.
     */
    private suspend fun runConnect(
        config: PortalConfig,
        navigateOnSuccess: Boolean,
        prefetchMovies: Boolean,
        startupFlow: Boolean,
        showFailureDialog: Boolean,
        connectedPortalOnSuccess: ServerPortal?,
    ) {
        /**
         * A pending rate-limit retry would start a second connect for the same work, so it is
         * dropped before this attempt begins.
         */
        rateLimitRetryJob?.cancel()
        rateLimitRetryJob = null
        try {
            val client = PortalClient.create(host, config)
            PortalClient.remember(config, client)
            // The loading stage is skipped when a kept list for this config is already on screen.
            if (startupFlow && !isKeptListShownFor(config)) {
                updateHomeStage(
                    title = host.getString(R.string.home_stage_title),
                    body = host.getString(R.string.home_stage_loading_live),
                    busy = true,
                )
            }
            host.updateStatus(host.getString(R.string.status_loading_live))
            val connectStartedAt = SystemClock.elapsedRealtime()
            // The fingerprint of a kept list already on screen, or null when none was shown.
            val keptFingerprint = if (startupFlow && isKeptListShownFor(config)) {
                // This provider's kept list is on screen; claim the client for it now. The list itself
                // is only replaced once the full load has finished.
                host.currentClient = client
                keptCatalogFingerprint
            } else if (!startupFlow || host.allChannels.isNotEmpty()) {
                // Not a startup connect, or a list is already on screen: nothing is warm-painted.
                null
            } else {
                showKeptLiveCatalog(client, config, navigateOnSuccess)
            }
            // A kept list of known age under KEPT_LIST_FRESH_MS is reused without fetching the full list again.
            val keptAgeMs = if (startupFlow && keptFingerprint != null) LiveCatalogCache.ageMs(host, config) else null
            // All three checks must hold: a known age, an age under KEPT_LIST_FRESH_MS (6 × 60 ×
            // 60 × 1000 = 21,600,000 ms), and a kept object in memory. An age of exactly
            // 21,600,000 ms triggers a full fetch.
            val resumeFromKeptFresh = keptAgeMs != null && keptAgeMs < KEPT_LIST_FRESH_MS && keptCatalogObject != null
            val catalog = if (resumeFromKeptFresh) {
                // The client still signs in even though the kept list is reused.
                withContext(Dispatchers.IO) { client.authenticate() }
                AppLogging.i("EvneNix", "live_catalog_kept_fresh_enough portal=${config.baseUrl} ageMs=$keptAgeMs; full list not fetched")
                // This is non-null here because resumeFromKeptFresh required keptCatalogObject !=
                // null.
                keptCatalogObject!!
            } else {
                // The full list is fetched on Dispatchers.IO, off the main thread.
                withContext(Dispatchers.IO) { loadLiveCatalog(client) }
            }
            // This covers sign-in or the full fetch, but not the launch splash wait that follows.
            val totalLatencyMs = SystemClock.elapsedRealtime() - connectStartedAt
            // Refresh the local cache so the next launch can paint from it. Skipped on the fresh kept-list
            // path, where the cached copy is the list being shown. Runs on Dispatchers.IO.
            if (!resumeFromKeptFresh) {
                host.lifecycleScope.launch(Dispatchers.IO) { LiveCatalogCache.save(host, config, catalog) }
            }
            // Did the fetched list come back the same as the kept list on screen? The fresh kept-list path
            // reuses that list, so it counts as unchanged.
            val freshIsSameAsKept = resumeFromKeptFresh || (keptFingerprint != null &&
                withContext(Dispatchers.Default) { fingerprintOf(catalog) } == keptFingerprint)
            // Success path only: wait for the launch splash before publishing the loaded list.
            host.awaitLaunchSplash()
            // This is assigned only after the splash wait, so nothing is published while the
            // splash is up. On the kept-list path the client was already set earlier.
            host.currentClient = client
            host.verifiedConnectedPortalConfig = config
            connectSucceededSeq++
            host.liveParentalPassword = client.serverParentalPassword.trim()
            host.allChannels = catalog.channels
            host.portalLiveCategories = catalog.categories
                .filterNot { it.id.equals("all", ignoreCase = true) }
            AppLogging.i(
                "EvneNix",
                "[PORTAL_TRACE][APP] live_loaded portal=${config.baseUrl} " +
                    "categories=${host.portalLiveCategories.size} channels=${host.allChannels.size} durationMs=$totalLatencyMs",
            )
            // When the kept list was already on screen, decide whether the fresh list actually changed.
            // Identical → leave the list alone. Different → patch the already-visible list in place.
            if (keptFingerprint == null) {
                // No kept list was on screen, so the freshly fetched categories define the Live rail now.
                host.expandedLiveCategoryGroupId = ""
                host.liveSection.refreshLiveCategories(
                    trail = false,
                )
            } else if (!freshIsSameAsKept) {
                host.liveSection.refreshLiveCategories(
                    trail = true,
                )
            }
            // Cleared so a later startup connect does not treat this portal's list as still kept
            // on screen.
            keptCatalogShownFor = null
            keptCatalogFingerprint = null
            AppLogging.i("EvneNix", "live_catalog_fresh kept_shown=${keptFingerprint != null} unchanged=$freshIsSameAsKept")
            host.liveSection.loadFavouritesAfterConnect(client, config.baseUrl)
            schedulePortalBoundHomeHistoryRefresh()
            // Only a connect that showed no kept list moves on to the live lists here.
            if (keptFingerprint == null) arriveOnLiveLists(navigateOnSuccess)
            val portalHost = PortalQrParsing.extractHostLabel(client.baseUrl)
            val finalizePortal = host.resolveSuccessfulConnectedPortal(config, connectedPortalOnSuccess)
            if (finalizePortal != null) finalizeSuccessfulConnectedPortal(finalizePortal, config)
            // The backend activation sync runs in its own coroutine so the connect does not wait on it;
            // its failures are ignored here.
            if (finalizePortal != null) {
                host.lifecycleScope.launch {
                    runCatching {
                        host.syncConnectedPortalActivationToBackend(finalizePortal, config)
                    }
                }
            }
            // The startup retry count is logged with each failure, so it restarts at 0 after any
            // success.
            startupRetryAttempt = 0
            // A successful connect also resets the rate-limit retry counter and re-arms retries.
            rateLimitRetries = 0
            retriesCancelled = false
            AppLogging.i(
                "EvneNix",
                "[PORTAL_TRACE][APP] connect_success portal=${config.baseUrl} host=$portalHost startup=$startupFlow",
            )
            host.updateStatus(
                host.getString(
                    R.string.status_connected_loaded_live,
                    portalHost,
                    host.portalLiveCategories.size,
                    host.allChannels.size,
                ),
            )
            host.serverInfoSection.refreshServerPortalCards(host.selectedServerPortalCardId)
            host.refreshSetupPageDetails()
            // A missing or blank portal name falls back to the host label.
            val connectedName = finalizePortal?.name?.takeIf { it.isNotBlank() } ?: portalHost
            fetchAccountExpiry(client, config, portalHost, connectedName)
            if (prefetchMovies) {
                // A startup connect that showed no kept live list.
                val freshStartup = startupFlow && keptFingerprint == null
                // Show any kept movie catalogue right away.
                host.lifecycleScope.launch {
                    runCatching { showKeptMovieCatalogNow() }
                }
                // The movie catalogue is preloaded off the connect path, after a short delay.
                host.lifecycleScope.launch {
                    // The movie preload starts 4,000 ms after the connect has finished publishing
                    // the live list.
                    delay(4_000L)
                    runCatching {
                        preloadMovieCatalogAfterConnect(client, freshStartup)
                    }
                }
            }
            updateHomeReadyState(replaySelection = false)
            host.requestFallbackFocusIfNeeded()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not reported as a failed connect. The finally
            // block still clears the busy and in-flight state.
            throw e
        } catch (e: Exception) {
            // A startup connect with a kept list on screen retries quietly when the portal returned an empty list.
            val keptListVisible = startupFlow && isKeptListShownFor(config)
            // A quiet retry happens only if scheduleStartupRetry accepts it. Otherwise the
            // empty-list error falls through to normal failure handling below.
            if (keptListVisible && e.message?.contains("live_catalog_empty") == true) {
                if (scheduleStartupRetry(config, navigateOnSuccess, prefetchMovies)) {
                    AppLogging.w(
                        "EvneNix",
                        "live_catalog_empty_with_kept_list portal=${config.baseUrl}; retrying quietly",
                    )
                    host.forceStageBusyOverlay = false
                    host.setBusy(false)
                    return
                }
            }
            AppLogging.e("EvneNix", "portal_connect_failed portal=${config.baseUrl}", e)
            host.currentClient = null
            host.verifiedConnectedPortalConfig = null
            host.serverInfoSection.refreshServerPortalCards(host.selectedServerPortalCardId)
            val errorMessage = explainConnectionFailure(config, e)
            AppLogging.w(
                "EvneNix",
                "portal_connect_failed_class=${e.javaClass.simpleName} startup=$startupFlow " +
                    "attempt=$startupRetryAttempt network=${host.hasActiveNetworkConnection()}",
            )
            // With no network at startup, offer the offline library.
            if (startupFlow) {
                if (!host.hasActiveNetworkConnection()) host.downloadsSection.offerOfflineLibrary()
            }
            // A missing token or a message supplied by the portal is not retried quietly at startup.
            val tokenMiss = host.buildThrowableMessageSummary(e).contains("did not return a token") ||
                PortalErrorClassifier.portalSuppliedText(host.buildThrowableMessageSummary(e)) != null
            // An ended service is final: no rate-limit or startup retry.
            val ended = endedService(config)
            if (ended != null) {
                AppLogging.w(
                    "EvneNix",
                    "portal_connect_no_retry_expired portal=${config.baseUrl} problem=${ended.problem}",
                )
            }
            // An ended service gets a cooldown of 0, which skips the rate-limit retry.
            val rateLimitCooldownMs = if (ended == null) rateLimitCooldownMsFor(config, e) else 0L
            // The rate-limit retry is tried before the startup retry. A scheduled retry returns
            // early, so no failure status, stage failure or dialog is shown for this attempt.
            if (rateLimitCooldownMs > 0 && scheduleRateLimitRetry(
                    config, navigateOnSuccess, prefetchMovies, startupFlow, rateLimitCooldownMs, e,
                )
            ) return
            // Reached only when no rate-limit retry was scheduled.
            if (ended == null && startupFlow && !tokenMiss &&
                scheduleStartupRetry(config, navigateOnSuccess, prefetchMovies)
            ) return
            noteConnectFailure(errorMessage)
            host.updateStatus(errorMessage, true)
            if (startupFlow) {
                showHomeStageFailure(config, navigateOnSuccess, prefetchMovies, errorMessage, ended)
                host.downloadsSection.offerOfflineLibrary()
            }
            // The failure dialog appears only when showFailureDialog is set and the sign-in prompt
            // did not take this error.
            if (showFailureDialog &&
                !host.portalSignInPrompt.offer(config, e, navigateOnSuccess, connectedPortalOnSuccess)
            ) {
                host.showPortalConnectionFailureDialog(errorMessage)
            }
        } finally {
            host.forceStageBusyOverlay = false
            host.automaticConnectInProgress = false
            connectInFlightKey = null
            host.setBusy(false)
        }
    }
}
