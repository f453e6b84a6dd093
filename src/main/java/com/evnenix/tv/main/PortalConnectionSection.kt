/*
 * Drives a portal connect from validation through live-catalog loading to the ready or failure
 * state of the home-stage panel. connectPortal checks the config, access rules, network and
 * duplicate startup attempts, resets or keeps the lists on screen, then launches runConnect on the
 * host's lifecycle scope. runConnect may warm-paint a cached catalog, fetches or reuses the live
 * list, publishes it into host fields, and starts account-expiry and movie-prefetch work in their
 * own coroutines. On failure it tries a rate-limit retry, then a timed startup retry, and
 * otherwise shows the failure panel or dialog; retriesCancelled, the retry counters and the
 * pending jobs are shared by these paths and reset on success or manual retry. updateHomeStage
 * renders every panel state and locks navigation while loading, and quietCatalogRefreshIfStale
 * refreshes long-lived lists in the background when no connect is running.
 */
package com.evnenix.tv.main

import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.PortalErrorClassifier
import com.evnenix.tv.R
import com.evnenix.tv.data.LiveCatalogCache
import com.evnenix.tv.data.MovieCatalogCache
import com.evnenix.tv.data.PortalAccountStorage
import com.evnenix.tv.data.PortalSubscriptionNotice
import com.evnenix.tv.data.StbProfileStorage
import com.evnenix.tv.model.LiveCatalog
import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.model.PortalConfig
import com.evnenix.tv.model.ServerPortal
import com.evnenix.tv.network.PortalClient
import com.evnenix.tv.network.StalkerPortalClient
import com.evnenix.tv.resolveThemeColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume

private const val MOVIE_PREFETCH_CONNECT_DELAY_MS = 4000L

/**
 * Portal connection orchestration: align Set up portal with the server portal that just connected.
 */
internal class PortalConnectionSection(internal val host: MainActivity) {
    /**
     * Pending delayed reconnect from scheduleStartupRetry; manual retry and cancel on the home
     * stage stop it.
     */
    private var startupRetryJob: Job? = null

    /**
     * Incremented by noteConnectFailure for every reported connect failure, together with
     * lastConnectFailure.
     */
    @Volatile internal var connectFailedSeq = 0

    /**
     * Incremented in connectPortal once all checks pass, just before runConnect is launched.
     */
    @Volatile internal var connectStartedSeq = 0

    /**
     * Incremented in runConnect after the client and verified config are published, before the
     * live lists are stored.
     */
    @Volatile internal var connectSucceededSeq = 0

    /**
     * Lowercased base URL plus uppercased MAC of the connect in progress; set in connectPortal,
     * cleared in runConnect's finally block, read by the startup duplicate check and the quiet
     * refresh guard.
     */
    @Volatile internal var connectInFlightKey: String? = null

    /**
     * Message from the latest noteConnectFailure call; empty until the first failure.
     */
    @Volatile internal var lastConnectFailure: String = ""

    /**
     * Rate-limit retries used since the last success or manual retry, compared against
     * RATE_LIMIT_MAX_RETRIES.
     */
    private var rateLimitRetries = 0

    /**
     * While true, neither scheduleRateLimitRetry nor scheduleStartupRetry schedules anything; set
     * by cancel on the home stage and by the rate-limit panel action, cleared on success and on
     * manual retry.
     */
    private var retriesCancelled = false

    /**
     * Disconnected-panel Runnable posted on host.uiHandler by showHomeStageFailure, kept so it can
     * be removed before it runs.
     */
    private var startupDisconnectPanel: Runnable? = null

    /**
     * Keys of the form baseUrl|expiresAtMs whose expired-service notice was already shown; add
     * returning false suppresses repeats for the lifetime of this section.
     */
    private val subscriptionExpiredDialogShown: MutableSet<String> = LinkedHashSet()

    /**
     * Running background refresh; quietCatalogRefreshIfStale returns early while it is active.
     */
    private var quietRefreshJob: Job? = null

    /**
     * elapsedRealtime of the last quiet refresh that passed the age check; 0 means none yet.
     */
    private var lastQuietRefreshTryMs = 0L

    /**
     * Removes the pending disconnected panel so a later attempt or success does not show a stale
     * failure.
     */
    private fun cancelStartupDisconnectPanel() {
        startupDisconnectPanel?.let { host.uiHandler.removeCallbacks(it) }
        startupDisconnectPanel = null
    }

    /**
     * Stores the message first, then bumps connectFailedSeq.
     */
    private fun noteConnectFailure(message: String) {
        lastConnectFailure = message
        connectFailedSeq++
    }

    /**
     * Returns the wait before a rate-limit retry, or 0 when the error is not treated as a rate
     * limit.
     */
    private fun rateLimitCooldownMsFor(config: PortalConfig, error: Exception): Long {
        // A window still tracked by the Stalker client for this base URL takes priority over text
        // matching.
        val remainingMs = StalkerPortalClient.rateLimitRemainingMs(config.baseUrl)
        if (remainingMs > 0L) {
            return remainingMs
        }

        // Fallback on the lowercased error summary: "HTTP 429 Too Many Requests" contains "http
        // 429" and yields RATE_LIMIT_DEFAULT_WAIT_MS, 60 seconds.
        val errorSummary = host.buildThrowableMessageSummary(error).lowercase(Locale.US)
        return if ("http 429" in errorSummary || "rate limited" in errorSummary) {
            RATE_LIMIT_DEFAULT_WAIT_MS
        } else {
            0L
        }
    }

    /**
     * Tries a 429 retry. Returns true when the portal load goes to a backoff retry.
     */
    private fun scheduleRateLimitRetry(
        config: PortalConfig,
        navigateOnSuccess: Boolean,
        prefetchMovies: Boolean,
        startupFlow: Boolean,
        cooldownMs: Long,
        error: Exception
    ): Boolean {
        // Returning false lets runConnect fall through to its startup retry or failure reporting.
        if (retriesCancelled) return false
        // Counts before checking the cap: with a cap of 3 the fourth call returns false and logs 3
        // retries spent.
        rateLimitRetries++
        if (rateLimitRetries > RATE_LIMIT_MAX_RETRIES) {
            AppLogging.w(
                "EvneNix",
                "portal_rate_limit_retries_spent portal=${config.baseUrl} retries=${rateLimitRetries - 1}"
            )
            return false
        }
        AppLogging.w(
            "EvneNix",
            "portal_rate_limit_wait portal=${config.baseUrl} cooldownMs=$cooldownMs " +
                "retries=$rateLimitRetries startup=$startupFlow"
        )
        // One rate-limit wait at a time; a newer one replaces the old.
        rateLimitRetryJob?.cancel()
        rateLimitRetryJob = host.lifecycleScope.launch {
            // Rounds up to whole seconds with a floor of 1: 60_000 ms gives 60, 1_500 gives 2, 0
            // gives 1.
            val seconds = ((cooldownMs + 999L) / 1000L).coerceAtLeast(1L)
            host.setBusy(true, host.getString(R.string.status_portal_rate_limited, seconds))
            // Only startup connects show the wait on the home stage; other connects show it
            // through the busy status.
            if (startupFlow) {
                val wantAction = navigateOnSuccess
                // With navigation requested the panel offers an action that stops waiting and
                // connects at once as a non-startup attempt with the failure dialog and busy
                // overlay.
                val action = if (wantAction) {
                    {
                        rateLimitRetryJob?.cancel()
                        // Blocks further automatic retries for the immediate attempt; success or
                        // manual retry clears it again.
                        retriesCancelled = true
                        connectPortal(
                            configOverride = config,
                            persist = false,
                            navigateOnSuccess = true,
                            prefetchMovies = prefetchMovies,
                            startupFlow = false,
                            showFailureDialog = true,
                            showBusyOverlay = true
                        )
                    }
                } else {
                    null
                }
                updateHomeStage(
                    host.getString(R.string.home_stage_title),
                    host.getString(R.string.status_portal_rate_limited, seconds),
                    showSpinner = true,
                    showAction = wantAction,
                    onClick = action
                )
            }
            // Cancelling the job (a newer wait, the panel action, a new runConnect) throws out of
            // delay; it is caught here so no reconnect follows.
            try {
                kotlinx.coroutines.delay(cooldownMs)
            } catch (_: Exception) {
                return@launch
            }
            // No reconnect if retries were cancelled during the wait or the host moved to a
            // different portal config.
            if (retriesCancelled || host.currentPortalConfig != config) return@launch
            // Reconnects without saving the config and without a failure dialog; the counter is
            // not reset, so repeated limits keep counting toward the cap.
            connectPortal(
                configOverride = config,
                persist = false,
                navigateOnSuccess = navigateOnSuccess,
                prefetchMovies = prefetchMovies,
                startupFlow = startupFlow,
                showFailureDialog = false
            )
        }
        // True tells runConnect the failure is handled and it should return without reporting it.
        return true
    }

    /**
     * Validates the portal config and starts a connect run on the host's lifecycle scope.
     */
    fun connectPortal(
        configOverride: PortalConfig? = null,
        persist: Boolean = true,
        navigateOnSuccess: Boolean = true,
        prefetchMovies: Boolean = false,
        startupFlow: Boolean = false,
        showFailureDialog: Boolean = false,
        connectedPortalOnSuccess: ServerPortal? = null,
        showBusyOverlay: Boolean = false
    ) {
        // Config source order: explicit override, then the host's current config, then the stored
        // one; normalized before any check.
        val portalConfig = (configOverride ?: host.currentPortalConfig ?: host.portalStorage.load()).normalized()
        // Each rejected check updates the status, records the failure and, on startup, shows a
        // failed panel, then returns without launching a connect.
        if (portalConfig.baseUrl.isBlank()) {
            host.updateStatus(host.getString(R.string.portal_url_required), isError = true)
            noteConnectFailure(host.getString(R.string.portal_url_required))
            if (startupFlow) updateHomeStage(host.getString(R.string.home_stage_failed), host.getString(R.string.portal_url_required), showSpinner = false, showAction = true)
            return
        }
        if (portalConfig.macAddress.isBlank()) {
            host.updateStatus(host.getString(R.string.portal_mac_required), isError = true)
            noteConnectFailure(host.getString(R.string.portal_mac_required))
            if (startupFlow) updateHomeStage(host.getString(R.string.home_stage_failed), host.getString(R.string.portal_mac_required), showSpinner = false, showAction = true)
            return
        }
        // The demo portal is not connected: client and verified config are cleared and the status
        // shows the activation-expired message if there is one, otherwise a prompt to connect a
        // portal.
        if (host.isDemoPortalConfig(portalConfig)) {
            host.currentClient = null
            host.verifiedConnectedPortalConfig = null
            val blockedMsg = host.activationExpiredMessage()
            val statusMsg = blockedMsg ?: host.getString(R.string.status_connect_portal_first)
            host.updateStatus(statusMsg, isError = blockedMsg != null)
            noteConnectFailure(statusMsg)
            if (startupFlow) {
                updateHomeStage(
                    host.getString(if (blockedMsg != null) R.string.home_stage_expired else R.string.server_portal_add_title),
                    statusMsg, showSpinner = false, showAction = blockedMsg != null
                )
            }
            host.serverInfoSection.refreshServerPortalCards(host.selectedServerPortalCardId)
            host.refreshHomeHistorySections()
            AppLogging.i(
                "EvneNix",
                "demo_portal_connect_skipped startup=$startupFlow blocked=${blockedMsg != null}"
            )
            return
        }

        // A restricted custom portal is refused and the activation section is asked to fall back
        // to the demo portal, connecting it only when this config is not already the demo one.
        if (host.isCustomPortalAccessRestricted(portalConfig)) {
            AppLogging.w(
                "EvneNix",
                "blocked_custom_portal_connect_attempt source=connectPortal " +
                    "portal=${portalConfig.baseUrl} startup=$startupFlow"
            )
            val blockedMsg = host.buildActivationRestrictionStatusMessage()
            host.updateStatus(blockedMsg, isError = true)
            noteConnectFailure(blockedMsg)
            if (startupFlow) {
                updateHomeStage(
                    host.getString(if (blockedMsg == host.lastPortalConnectionErrorMessage) R.string.home_stage_failed else R.string.home_stage_expired),
                    blockedMsg, showSpinner = false, showAction = true
                )
            }
            host.activationSection.enforceDemoPortalForBlockedActivation(
                connectIfNeeded = !host.isDemoPortalConfig(portalConfig),
                reason = "connect_portal_blocked",
                statusMessage = blockedMsg
            )
            return
        }

        // Only non-startup connects check the network here; startup connects go on and rely on the
        // startup retry path, which waits for a network.
        if (!startupFlow) {
            if (!host.hasActiveNetworkConnection()) {
                host.verifiedConnectedPortalConfig = null
                host.serverInfoSection.refreshServerPortalCards(host.selectedServerPortalCardId)
                val networkMessage = host.getString(R.string.portal_connect_error_no_network)
                host.updateStatus(networkMessage, isError = true)
                noteConnectFailure(networkMessage)
                if (startupFlow) {
                    updateHomeStage(
                        host.getString(R.string.home_stage_failed),
                        networkMessage,
                        showSpinner = false,
                        showAction = true
                    )
                }
                return
            }
        }
        // Case-insensitive key: base URL "HOST" and MAC "ab:cd" give "host|AB:CD".
        val connectKey = (portalConfig.baseUrl.lowercase(Locale.US) + "|" +
            portalConfig.macAddress.uppercase(Locale.US))
        // Only startup attempts are deduplicated; a manual connect for the same key proceeds and
        // overwrites the key.
        if (startupFlow && connectInFlightKey == connectKey) {
            AppLogging.i("EvneNix", "connect_skipped_in_flight portal=${portalConfig.baseUrl}")
            return
        }
        connectInFlightKey = connectKey
        // A new attempt drops any pending disconnected panel from an earlier failure.
        cancelStartupDisconnectPanel()
        AppLogging.i(
            "EvneNix",
            "[PORTAL_TRACE][APP] connect_start portal=${portalConfig.baseUrl} " +
                "device=${Build.MANUFACTURER}/${Build.MODEL} product=${Build.PRODUCT} " +
                "deviceName=${Build.DEVICE} sdk=${Build.VERSION.SDK_INT} " +
                "startup=$startupFlow prefetchMovies=$prefetchMovies persist=$persist"
        )
        // The activation section gets the config before any list state is reset.
        host.activationSection.applyConfig(portalConfig)

        // Deferred startup favourite and movie jobs from an earlier run are cancelled so they do
        // not act during this connect.
        host.deferredStartupFavoriteLoadJob?.cancel()
        host.deferredStartupMoviePrefetchJob?.cancel()

        val connectingAutomatically = startupFlow
        // During startup retries for the same portal a kept list on screen stays; otherwise
        // parental, Live and Movie state are reset and the kept-list marker is cleared.
        val keepListForThisPortal = startupFlow && isKeptListShownFor(portalConfig)
        if (!keepListForThisPortal) {
            keptCatalogShownFor = null
            host.liveParentalGate.resetLiveParentalState()
            host.liveSection.resetLiveState()
            host.movieBrowseSection.resetMovieState()
        }
        // Saved before any network work, so a failed connect still leaves this config stored.
        if (persist) {
            host.portalStorage.save(portalConfig)
        }
        // Both flags are cleared again in runConnect's finally block.
        host.automaticConnectInProgress = connectingAutomatically
        host.forceStageBusyOverlay = showBusyOverlay
        host.setBusy(true, host.getString(R.string.status_connecting))
        // Startup without a kept list shows a spinner with an empty body; with one, the list stays
        // visible and no loading panel is shown here.
        if (connectingAutomatically && !keepListForThisPortal) {
            updateHomeStage(
                host.getString(R.string.home_stage_title),
                "",
                showSpinner = true
            )
        }
        // Everything after this runs in a coroutine, so connectPortal returns at once; the outcome
        // shows only through host state and the counters.
        connectStartedSeq++

        host.lifecycleScope.launch {
            runConnect(
                portalConfig,
                navigateOnSuccess,
                prefetchMovies,
                startupFlow,
                showFailureDialog,
                connectedPortalOnSuccess
            )
        }
    }

    // Schedules the next startup connect attempt with a growing delay.
    // Returns false once retries are cancelled or all delays are used up.
    private fun scheduleStartupRetry(
        config: PortalConfig,
        navigateOnSuccess: Boolean,
        prefetchMovies: Boolean
    ): Boolean {
        if (retriesCancelled) return false
        // With four delays, the fifth failure returns false and the failure is reported.
        if (startupRetryAttempt >= STARTUP_RETRY_DELAYS_MS.size) return false

        // Index read before the increment: the first retry uses 2_500 ms, the fourth 8_000 ms,
        // each passed through RetryPacing.spread.
        val baseDelay = STARTUP_RETRY_DELAYS_MS[startupRetryAttempt]
        val delayMs = RetryPacing.spread(baseDelay)
        startupRetryAttempt++

        AppLogging.i(
            "EvneNix",
            "portal_connect_startup_retry portal=${config.baseUrl} attempt=$startupRetryAttempt delay=$delayMs"
        )

        // The spinner panel is shown for the wait, even when a kept list is on screen.
        updateHomeStage(
            host.getString(R.string.home_stage_title),
            host.getString(R.string.home_stage_connecting),
            showSpinner = true
        )

        // Kept so manual retry or cancel can stop the pending attempt.
        startupRetryJob = host.lifecycleScope.launch {
            // Wait for the network (bounded) before retrying the connection.
            awaitNetworkOrDelay(delayMs)
            // Retries as a startup attempt, so another failure can take the next delay; the config
            // is not saved again.
            connectPortal(
                configOverride = config,
                persist = false,
                navigateOnSuccess = navigateOnSuccess,
                prefetchMovies = prefetchMovies,
                startupFlow = true
            )
        }

        return true
    }

    // If the network is already up, just waits delayMs. Otherwise waits (bounded by maxWaitMs)
    // for a network to become available, then polls until it is reported active.
    internal suspend fun awaitNetworkOrDelay(delayMs: Long, maxWaitMs: Long = 20000L) {
        // delayMs applies only here and when ConnectivityManager is unavailable; the network-wait
        // path below does not use it.
        if (host.hasActiveNetworkConnection()) {
            delay(delayMs)
            return
        }
        val connectivityManager =
            host.getSystemService(ConnectivityManager::class.java) ?: run {
                delay(delayMs)
                return
            }
        // First phase: suspend until the default-network callback reports a network, giving up
        // after maxWaitMs; the timeout cancels the coroutine, which runs the cancellation handler.
        withTimeoutOrNull(maxWaitMs) {
            suspendCancellableCoroutine<Unit> { continuation ->
                val callback = object : ConnectivityManager.NetworkCallback() {
                    // Unregisters itself on the first available network and resumes only if the
                    // coroutine is still waiting.
                    override fun onAvailable(network: Network) {
                        runCatching { connectivityManager.unregisterNetworkCallback(this) }
                        if (continuation.isActive) continuation.resume(Unit)
                    }
                }
                // Covers timeout and outer cancellation, where onAvailable never ran; runCatching
                // swallows the exception if the callback was already unregistered.
                continuation.invokeOnCancellation {
                    runCatching { connectivityManager.unregisterNetworkCallback(callback) }
                }
                connectivityManager.registerDefaultNetworkCallback(callback)
            }
        }
        // Second phase: after a 700 ms settle, poll every 250 ms until an active connection is
        // reported or another maxWaitMs passes, so the worst case is about twice maxWaitMs plus
        // 700 ms.
        delay(STARTUP_NETWORK_CONFIRM_DELAY_MS)
        val deadline = System.currentTimeMillis() + maxWaitMs
        var polls = 0
        while (!host.hasActiveNetworkConnection() && System.currentTimeMillis() < deadline) {
            // Logs the network state every fourth poll, about once a second at 250 ms.
            if (polls % 4 == 0) {
                AppLogging.i("EvneNix", "startup_network_poll ${host.describeNetworkState()}")
            }
            polls++
            delay(STARTUP_NETWORK_POLL_MS)
        }
    }

    /** The portal already on screen from the kept-catalog warm paint, so the real connect stays quiet. */
    private var keptCatalogShownFor: PortalConfig? = null

    /** Fingerprint of the kept list on screen. The freshly fetched list is compared to it, and when
     *  unchanged the UI is left untouched. */
    private var keptCatalogFingerprint: String? = null

    /** The kept list itself, reused instead of a full fetch when it is fresh enough. */
    private var keptCatalogObject: LiveCatalog? = null

    /**
     * Index into STARTUP_RETRY_DELAYS_MS for the next startup retry; reset on success and manual
     * retry.
     */
    private var startupRetryAttempt = 0
    /**
     * Pending rate-limit wait; cancelled when a connect run starts, on manual retry and on cancel.
     */
    private var rateLimitRetryJob: Job? = null

    /**
     * Runs one connect in the caller's coroutine: create the client, show or reuse a kept list,
     * load the live catalog, publish it, then start follow-up work; exceptions choose between the
     * retry paths and a reported failure, and the finally block clears the busy flags and
     * in-flight key in every case.
     */
    private suspend fun runConnect(
        config: PortalConfig,
        navigateOnSuccess: Boolean,
        prefetchMovies: Boolean,
        startupFlow: Boolean,
        showFailureDialog: Boolean,
        connectedPortalOnSuccess: ServerPortal?,
    ) {
        // A new run supersedes any pending rate-limit wait so it cannot fire over this attempt.
        rateLimitRetryJob?.cancel()
        rateLimitRetryJob = null
        try {
            val client = PortalClient.create(host, config)
            // The client is registered with PortalClient for this config before loading starts.
            PortalClient.remember(config, client)
            // A kept list on screen stays visible instead of the loading panel.
            if (startupFlow && !isKeptListShownFor(config)) {
                updateHomeStage(
                    title = host.getString(R.string.home_stage_title),
                    body = host.getString(R.string.home_stage_loading_live),
                    busy = true,
                )
            }
            host.updateStatus(host.getString(R.string.status_loading_live))
            // Monotonic start time for the durationMs in the live_loaded log.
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
                // Startup with nothing on screen paints the cached list now; the result is its
                // fingerprint, or null when no usable cache exists.
                showKeptLiveCatalog(client, config, navigateOnSuccess)
            }
            // A kept list of known age under KEPT_LIST_FRESH_MS is reused without fetching the full list again.
            val keptAgeMs = if (startupFlow && keptFingerprint != null) LiveCatalogCache.ageMs(host, config) else null
            // Example: a kept list saved 2 hours ago (7_200_000 ms) is under the 3-hour limit and
            // is reused; an unknown age or one of 4 hours fetches the full list.
            val resumeFromKeptFresh = keptAgeMs != null && keptAgeMs < KEPT_LIST_FRESH_MS && keptCatalogObject != null
            val catalog = if (resumeFromKeptFresh) {
                // The client still signs in even though the kept list is reused.
                withContext(Dispatchers.IO) { client.refreshAuthorizedSession() }
                AppLogging.i("EvneNix", "live_catalog_kept_fresh_enough portal=${config.baseUrl} ageMs=$keptAgeMs; full list not fetched")
                // Non-null by the resumeFromKeptFresh condition.
                keptCatalogObject!!
            } else {
                // The full list is fetched on Dispatchers.IO, off the main thread.
                withContext(Dispatchers.IO) { loadLiveCatalog(client) }
            }
            val totalLatencyMs = SystemClock.elapsedRealtime() - connectStartedAt
            // Refresh the local cache so the next launch can paint from it. Skipped on the fresh kept-list
            // path, where the cached copy is the list being shown. Runs on Dispatchers.IO.
            if (!resumeFromKeptFresh) {
                // The save runs on the lifecycle scope without the connect waiting for it.
                host.lifecycleScope.launch(Dispatchers.IO) { LiveCatalogCache.save(host, config, catalog) }
            }
            // Did the fetched list come back the same as the kept list on screen? The fresh kept-list path
            // reuses that list, so it counts as unchanged.
            val freshIsSameAsKept = resumeFromKeptFresh || (keptFingerprint != null &&
                withContext(Dispatchers.Default) { catalogFingerprint(catalog) } == keptFingerprint)
            // Success path only: wait for the launch splash before publishing the loaded list.
            host.awaitLaunchSplash()
            // Publishing starts here, after the splash; on the kept path currentClient was already
            // set earlier.
            host.currentClient = client
            host.verifiedConnectedPortalConfig = config
            connectSucceededSeq++
            host.liveParentalPassword = client.serverParentalPassword.trim()
            // Channels are stored in full; the "all" category, matched case-insensitively, is left
            // out of portalLiveCategories.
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
                // The rail is rebuilt without refreshing home history, which
                // schedulePortalBoundHomeHistoryRefresh handles below.
                host.liveSection.refreshLiveCategories(
                    refreshHomeHistory = false,
                )
            } else if (!freshIsSameAsKept) {
                // A changed kept list is rebuilt in place with home history refreshed; an
                // unchanged one is not touched at all.
                host.liveSection.refreshLiveCategories(
                    refreshHomeHistory = true,
                )
            }
            // Clearing the marker means later connects for this portal no longer treat the kept
            // list as shown.
            keptCatalogShownFor = null
            keptCatalogFingerprint = null
            AppLogging.i("EvneNix", "live_catalog_fresh kept_shown=${keptFingerprint != null} unchanged=$freshIsSameAsKept")
            host.liveSection.loadFavouritesAfterConnect(client, config.baseUrl)
            // Posts a home history refresh with no delay, replacing any pending one.
            schedulePortalBoundHomeHistoryRefresh()
            // Only a connect that showed no kept list moves on to the live lists here.
            if (keptFingerprint == null) arriveOnLiveLists(navigateOnSuccess)
            // Host label used in status text and as the fallback display name.
            val portalHost = PortalQrParsing.extractHostLabel(client.baseUrl)
            // Only when the host resolves a server portal entry is it made the default and active
            // portal.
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
            // The startup retry index restarts, so the next failure begins again at the first
            // delay.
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
            val connectedName = finalizePortal?.name?.takeIf { it.isNotBlank() } ?: portalHost
            // Account expiry is loaded in its own coroutine and may change the status after the
            // connected message below.
            fetchAccountExpiry(client, config, portalHost, connectedName)
            // Two separate coroutines: the cached movie catalogue is shown at once, the fresh one
            // is fetched after four seconds.
            if (prefetchMovies) {
                // A startup connect that showed no kept live list.
                val freshStartup = startupFlow && keptFingerprint == null
                // Show any kept movie catalogue right away.
                host.lifecycleScope.launch {
                    runCatching { showKeptMovieCatalogNow() }
                }
                // The movie catalogue is preloaded off the connect path, after a short delay.
                host.lifecycleScope.launch {
                    delay(4_000L)
                    // Any exception counts as not loaded.
                    val moviesLoaded = runCatching {
                        preloadMovieCatalogAfterConnect(client, freshStartup)
                    }.getOrDefault(false)
                    // Only a fresh startup reports the movie result on the home stage; there the
                    // movie loader from preloadMovieCatalogAfterConnect keeps navigation locked
                    // until this call.
                    if (freshStartup) updateHomeReadyState(moviePrefetchFailed = !moviesLoaded)
                }
            }
            // Marks the stage ready at once; on a fresh startup with movie prefetch the delayed
            // job updates it again.
            updateHomeReadyState(moviePrefetchFailed = false)
            host.requestFallbackFocusIfNeeded()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not reported as a connect failure; the finally
            // block still runs.
            throw e
        } catch (e: Exception) {
            // A startup connect with a kept list on screen retries quietly when the portal returned an empty list.
            val keptListVisible = startupFlow && isKeptListShownFor(config)
            // Matched on the message text "live_catalog_empty"; if no startup retry remains, the
            // error is reported like any other.
            if (keptListVisible && e.message?.contains("live_catalog_empty") == true) {
                if (scheduleStartupRetry(config, navigateOnSuccess, prefetchMovies)) {
                    AppLogging.w(
                        "EvneNix",
                        "live_catalog_empty_with_kept_list portal=${config.baseUrl}; retrying quietly",
                    )
                    // Busy state is cleared while the kept list stays visible and the retry waits.
                    host.forceStageBusyOverlay = false
                    host.setBusy(false)
                    return
                }
            }
            AppLogging.e("EvneNix", "portal_connect_failed portal=${config.baseUrl}", e)
            // Client and verified config are cleared so nothing keeps using the failed attempt's
            // session.
            host.currentClient = null
            host.verifiedConnectedPortalConfig = null
            host.serverInfoSection.refreshServerPortalCards(host.selectedServerPortalCardId)
            // Computed before the retry decisions but shown only when no retry is scheduled.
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
            // An ended service skips both retry kinds; only the log records why.
            if (ended != null) {
                AppLogging.w(
                    "EvneNix",
                    "portal_connect_no_retry_expired portal=${config.baseUrl} problem=${ended.problem}",
                )
            }
            // With an ended service the rate-limit check is skipped and the cooldown stays 0.
            val rateLimitCooldownMs = if (ended == null) rateLimitCooldownMsFor(config, e) else 0L
            // The rate-limit retry is tried first; if refused (cancelled or cap reached) the
            // startup retry is considered next.
            if (rateLimitCooldownMs > 0 && scheduleRateLimitRetry(
                    config, navigateOnSuccess, prefetchMovies, startupFlow, rateLimitCooldownMs, e,
                )
            ) return
            // Startup retries need a service that has not ended and an error that is neither a
            // token miss nor portal-supplied text.
            if (ended == null && startupFlow && !tokenMiss &&
                scheduleStartupRetry(config, navigateOnSuccess, prefetchMovies)
            ) return
            // Reached only when no retry was scheduled: the failure is recorded and shown.
            noteConnectFailure(errorMessage)
            host.updateStatus(errorMessage, true)
            // Startup failures get the delayed panel or ended-service notice, plus an offline
            // library offer.
            if (startupFlow) {
                showHomeStageFailure(config, navigateOnSuccess, prefetchMovies, errorMessage, ended)
                host.downloadsSection.offerOfflineLibrary()
            }
            // The sign-in prompt gets the first chance; the generic dialog appears only when it
            // declines.
            if (showFailureDialog &&
                !host.portalSignInPrompt.offer(config, e, navigateOnSuccess, connectedPortalOnSuccess)
            ) {
                host.showPortalConnectionFailureDialog(errorMessage)
            }
        } finally {
            // Runs after success, failure, a scheduled retry and cancellation alike.
            host.forceStageBusyOverlay = false
            host.automaticConnectInProgress = false
            // Clearing the key lets the next startup attempt for the same portal pass the
            // duplicate check.
            connectInFlightKey = null
            host.setBusy(false)
        }
    }

    /**
     * Loads account info in its own coroutine after a connect, saves or clears it, and turns it
     * into an expired notice or an expiring-soon status; null info or an activity that can no
     * longer update its UI ends it quietly.
     */
    private fun fetchAccountExpiry(
        client: PortalClient,
        config: PortalConfig,
        portalHost: String,
        portalName: String = portalHost
    ) {
        // Demo portals are not queried.
        if (host.isDemoPortalConfig(config)) return
        host.lifecycleScope.launch {
            val accountInfo = withContext(Dispatchers.IO) {
                loadAccountInfoOrNull(client)
            } ?: return@launch
            // Checked after the IO load, since the activity may be gone by then.
            if (!host.canUpdateActivityUi()) return@launch
            // An expiresAtMs of 0 clears stored info instead of saving it.
            if (accountInfo.expiresAtMs == 0L) {
                PortalAccountStorage.clear(host, config)
            } else {
                PortalAccountStorage.save(host, config, accountInfo)
            }
            // Follow-up work on the IO dispatcher, off the connect path.
            host.lifecycleScope.launch(Dispatchers.IO) {
                // Reporting runs on IO in a separate coroutine; the rest of this block does not
                // wait for it.
                reportAccountExpiry(this@PortalConnectionSection, config, portalName, accountInfo)
            }
            AppLogging.i(
                "EvneNix",
                "portal_account_expiry portal=${config.baseUrl} expiresAt=${accountInfo.expiresAtMs} " +
                    "raw=${accountInfo.rawExpiry} daysLeft=${accountInfo.daysLeft()}"
            )
            host.serverInfoSection.refreshServerPortalCards(host.selectedServerPortalCardId)
            // Expired accounts get a notice line for this base URL; others pass null.
            val expiredMessage = if (accountInfo.isExpired()) {
                host.getString(R.string.portal_subscription_expired_line, portalName)
            } else {
                null
            }
            PortalSubscriptionNotice.set(config.baseUrl, expiredMessage)
            if (expiredMessage != null) {
                AppLogging.w(
                    "EvneNix",
                    "portal_subscription_expired portal=${config.baseUrl} name=$portalName " +
                        "expiry=${accountInfo.expiryLabel()}"
                )
                // Status changes only while this client is still current, so a later connect to
                // another portal is not overwritten.
                if (host.currentClient === client) {
                    host.updateStatus(expiredMessage, true)
                }
                val dialogKey = "${config.baseUrl}|${accountInfo.expiresAtMs}"
                // The same portal with the same expiresAtMs shows the notice once; a changed
                // expiry gives a new key and shows it again.
                if (subscriptionExpiredDialogShown.add(dialogKey)) {
                    // "Service has ended" dialog, shown once per portal and
                    // expiry; an expired portal subscription is PROVIDER-type.
                    val shown = ActivationDisplay.shownExpiry(host.activationState)
                    val pretty = com.evnenix.tv.model.PortalAccountInfo.prettyDateLabel(shown)
                    ServiceStatusNotice.show(
                        host,
                        ServiceStatusNotice.Problem.PROVIDER,
                        portalName,
                        licence = ServiceStatusNotice.Line(
                            !host.activationState.allowsPaidAccess(),
                            pretty
                        ),
                        provider = ServiceStatusNotice.Line(true, accountInfo.expiryLabel()),
                        onCheck = {
                            // Re-check refreshes the active portal from navigation.
                            host.startupSection.refreshActivePortalFromNav()
                        }
                    )
                }
                // An expired account skips the expiring-soon warning.
                return@launch
            }
            val daysLeft = accountInfo.daysLeft()
            // Warns when 0 to 7 days remain and this client is still current: daysLeft 3 uses the
            // plural text for 3, daysLeft 0 the today text.
            if (accountInfo.hasExpiry() && daysLeft in 0..7 && host.currentClient === client) {
                val daysText = if (daysLeft <= 0L) {
                    host.getString(R.string.subscription_today)
                } else {
                    host.resources.getQuantityString(
                        R.plurals.subscription_days,
                        daysLeft.toInt(),
                        daysLeft.toInt()
                    )
                }
                host.updateStatus(
                    host.getString(R.string.status_subscription_expires_soon, portalHost, daysText),
                    true
                )
            }
        }
    }

    /**
     * Problem + display lines for a portal whose service has ended, or null
     * when it hasn't (the home stage then falls back to its generic
     * connection-error panel). The cause comes from the activation state the
     * app already holds or from the portal's own stored account expiry.
     */
    private class EndedService(
        val problem: ServiceStatusNotice.Problem,
        val portalName: String,
        val licence: ServiceStatusNotice.Line,
        val provider: ServiceStatusNotice.Line?
    )

    /**
     * Returns the ended-service details or null: an expired activation with a pending server move
     * gives null, neither expiry gives null, otherwise EVNENIX when the activation expired, else
     * PROVIDER.
     */
    private fun endedService(config: PortalConfig): EndedService? {
        /**
         * Account info saved by an earlier expiry fetch, or null if none was stored.
         */
        val accountPortal = com.evnenix.tv.data.PortalAccountStorage.load(host, config)
        // An expired activation takes precedence over the portal's own expiry.
        val evnenixExpired = host.activationExpiredMessage() != null
        val expiredDate = com.evnenix.tv.model.PortalAccountInfo.prettyDateLabel(
            ActivationDisplay.shownExpiry(host.activationState)
        )
        // Nothing to show while a server move is pending.
        if (evnenixExpired && ActivationDisplay.movedSentence(host) != null) {
            return null
        }
        // The portal's own stored expiry.
        val portalExpired = accountPortal?.isExpired() == true
        /**
         * Neither expired: an ordinary failure, shown with the generic panel.
         */
        if (!evnenixExpired && !portalExpired) return null
        /**
         * Base URLs compare case-insensitively, with the config's URL trimmed.
         */
        val sameBase: (ServerPortal) -> Boolean = { it.baseUrl.equals(config.baseUrl.trim(), true) }
        /**
         * Display name: the matching active server portal, then any server portal with the same
         * base, then the URI host, then empty.
         */
        val name = host.currentActiveServerPortal()?.takeIf(sameBase)?.name?.takeIf { it.isNotBlank() }
            ?: host.serverPortals.firstOrNull(sameBase)?.name?.takeIf { it.isNotBlank() }
            ?: runCatching { java.net.URI(config.baseUrl).host }.getOrNull().orEmpty()
        /**
         * The licence line is flagged when the activation expired or paid access is not allowed,
         * and carries the activation's shown expiry date.
         */
        val licence = ServiceStatusNotice.Line(
            evnenixExpired || !host.activationState.allowsPaidAccess(),
            expiredDate
        )
        /**
         * No provider line without stored account info; with info but no expiry its label is
         * empty.
         */
        val provider = accountPortal?.let {
            ServiceStatusNotice.Line(it.isExpired(), it.takeIf { info -> info.hasExpiry() }?.expiryLabel().orEmpty())
        }
        return EndedService(
            problem = if (evnenixExpired) ServiceStatusNotice.Problem.EVNENIX else ServiceStatusNotice.Problem.PROVIDER,
            portalName = name,
            licence = licence,
            provider = provider
        )
    }

    /**
     * Home-stage failure panel.
     *
     * Without an ended service the generic disconnected panel is shown after
     * a short delay. An ended service (provider/EvneNix) shows its notice at
     * once: Refresh (provider) or Enter code (EvneNix), plus a detail table.
     */
    private fun showHomeStageFailure(
        config: PortalConfig,
        navigateOnSuccess: Boolean,
        prefetchMovies: Boolean,
        message: String,
        ended: EndedService?
    ) {
        // The panel is delayed: if the portal connected in the meantime it
        // never shows.
        if (ended == null) {
            // Replaces an earlier pending panel, so only the latest message is shown.
            cancelStartupDisconnectPanel()
            val panel = Runnable {
                startupDisconnectPanel = null
                // A connect that succeeded during the 2.5 s delay suppresses the panel.
                if (host.verifiedConnectedPortalConfig != null) return@Runnable
                updateHomeStage(
                    title = host.getString(R.string.home_stage_disconnected),
                    message = message,
                    loading = false,
                    isError = true,
                    onRetry = { retryFromHomeStage(config, navigateOnSuccess, prefetchMovies) }
                )
            }
            startupDisconnectPanel = panel
            // connectPortal and updateHomeReadyState remove this pending post through
            // cancelStartupDisconnectPanel.
            host.uiHandler.postDelayed(panel, 2500L)
            return
        }
        // Ended services show at once; the table also switches updateHomeStage to its
        // start-aligned, wider layout.
        updateHomeStage(
            title = host.getString(ServiceStatusNotice.titleRes(ended.problem)),
            message = ServiceStatusNotice.body(host, ended.problem, ended.portalName, ended.licence, ended.provider),
            loading = false,
            isError = true,
            table = ServiceStatusNotice.table(host, ended.problem, ended.portalName, ended.licence, ended.provider),
            onRetry = when (ended.problem) {
                // Provider problems retry the connect; EvneNix problems open settings with
                // "APPLICATION_INFO".
                ServiceStatusNotice.Problem.PROVIDER ->
                    { -> retryFromHomeStage(config, navigateOnSuccess, prefetchMovies) }
                ServiceStatusNotice.Problem.EVNENIX ->
                    { -> host.startupSection.openSettings2("APPLICATION_INFO") }
            },
            retryLabel = if (ended.problem == ServiceStatusNotice.Problem.PROVIDER) R.string.svc_refresh else R.string.svc_enter_code,
            cancelLabel = R.string.svc_close
        )
    }

    /** Retry from the home-stage failure panel: reset all retry bookkeeping
     *  (cancel never blocks a manual retry) and run a fresh loading attempt. */
    internal fun retryFromHomeStage(
        config: PortalConfig,
        navigateOnSuccess: Boolean,
        prefetchMovies: Boolean
    ) {
        // The reconnect runs with startupFlow false: the network is checked, it is not
        // deduplicated and gets no quiet startup retry, but rate-limit retries still apply.
        AppLogging.i("EvneNix", "home_stage_retry portal=${config.baseUrl}")
        // Cancel is lifted, both counters reset and both pending jobs stopped before reconnecting.
        retriesCancelled = false
        startupRetryAttempt = 0
        rateLimitRetries = 0
        rateLimitRetryJob?.cancel()
        rateLimitRetryJob = null
        startupRetryJob?.cancel()
        startupRetryJob = null
        // Quiet and not saved again; the other flags carry over from the failed attempt.
        connectPortal(config, persist = false, navigateOnSuccess, prefetchMovies)
    }

    /**
     * Explain why a portal refuses when a custom device identity is set.
     * Only a token/authorization/device rejection (`did not return a token`,
     * `authorization failed`, `device_id mismatch`, `device conflict`)
     * qualifies, and only when a custom device identity is configured —
     * globally (Settings override) or on this portal entry. Returns the
     * sentence naming the likely cause, or null for any other connection error.
     */
    private fun customIdentityRefusal(config: PortalConfig, error: Exception): String? {
        // Matching uses the lowercased summary, so "Authorization Failed" also matches.
        val text = host.buildThrowableMessageSummary(error).lowercase(Locale.US)
        val deviceIdWarningError =
            "authorization failed" in text ||
            "device_id mismatch" in text ||
            "device conflict" in text
        val rejection = "did not return a token" in text || deviceIdWarningError
        if (!rejection) return null
        // Three global override values from settings, named as they are destructured.
        val (global1, global2, globalSig) = StbProfileStorage.identityOverrides(host)
        // A value counts as custom when non-blank; a signature equal to the fixed constant does
        // not.
        val globalCustom = global1.isNotBlank() || global2.isNotBlank() ||
            (globalSig.isNotBlank() && globalSig != "7B0EEE06D9F069F41636A90D781BCBFDE3284581854DBE8F9024548988DA32EE")
        val portalCustom = config.stbDeviceId.isNotBlank() || config.stbDeviceId2.isNotBlank() ||
            (config.stbSignature.isNotBlank() && config.stbSignature != "7B0EEE06D9F069F41636A90D781BCBFDE3284581854DBE8F9024548988DA32EE")
        // No custom values anywhere: the refusal is left to the generic message.
        if (!globalCustom && !portalCustom) return null
        AppLogging.w(
            "EvneNix",
            "portal_refused_custom_identity portal=${config.baseUrl} global=$globalCustom portal=$portalCustom"
        )
        // When both are custom, the settings message is chosen.
        return host.getString(
            if (globalCustom) R.string.portal_connect_error_custom_identity_settings
            else R.string.portal_connect_error_custom_identity_portal
        )
    }

    /** Cancel from the home-stage failure panel: stop all future retry
     *  attempts, dismiss the panel and hand focus back. */
    private fun cancelFromHomeStage() {
        AppLogging.i("EvneNix", "home_stage_cancel")
        cancelStartupDisconnectPanel()
        // Blocks automatic retries until success or manual retry; the empty non-loading, non-error
        // stage that follows hides the panel, unlocks navigation and asks to hide the splash.
        retriesCancelled = true
        rateLimitRetryJob?.cancel()
        rateLimitRetryJob = null
        startupRetryJob?.cancel()
        startupRetryJob = null
        // Dismiss the panel and hand focus back so the user can keep
        // navigating.
        updateHomeStage("", "", false)
        host.requestFallbackFocusIfNeeded()
    }

    private fun explainConnectionFailure(config: PortalConfig, error: Exception): String {
        // The friendly text is computed first but returned only when none of the checks below
        // applies.
        val message = host.friendlyPortalConnectionErrorMessage(error)
        // Activation expiry, custom-identity refusals and an expired portal
        // subscription take precedence over the generic message.
        host.activationExpiredMessage()?.let { return it }
        customIdentityRefusal(config, error)?.let { return it }
        val account = com.evnenix.tv.data.PortalAccountStorage.load(host, config)
        if (account?.isExpired() == true) {
            return host.getString(R.string.portal_connect_error_subscription_inactive)
        }
        return message
    }

    /**
     * With categories, focuses the selected or first one and opens a playable category on the
     * channel screen; without categories, shows every channel in a flat list.
     */
    private fun applyInitialLiveSelection(shouldShowLive: Boolean) {
        if (host.categories.isNotEmpty()) {
            host.liveSection.focusLiveCategory(resolveInitialVisibleLiveCategory())
            // On the channel screen a playable category is opened; elsewhere the selection is only
            // focused when Live is to be shown.
            if (host.currentDestination == NavDestination.LIVE_CHANNELS) {
                host.liveSection.openLiveCategory(resolveInitialPlayableLiveCategory(), shouldShowLive, false)
            } else if (shouldShowLive) {
                host.liveSection.focusSelectedLiveCategory()
            }
            return
        }
        // No categories: the adapter gets all channels and the empty text shows only when there
        // are none.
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

    /**
     * Paints the cached movie catalogue when no movie categories are shown yet; no config or no
     * cache returns quietly.
     */
    private suspend fun showKeptMovieCatalogNow() {
        if (host.movieCategories.isNotEmpty()) return
        val config = host.currentPortalConfig ?: return
        val cached = withContext(Dispatchers.IO) {
            MovieCatalogCache.load(host, config)
        } ?: return
        // Checked again after the IO load, since another path may have filled the categories in
        // the meantime.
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
        // The movie loader appears only on a fresh startup with no movies shown, and keeps
        // navigation locked until updateHomeReadyState hides it.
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
        // During a rate-limit window nothing is fetched; the result is true only if a cached
        // catalogue existed.
        if (client.portalRateLimitRemainingMs() > 0L) {
            AppLogging.i(
                "EvneNix",
                "movie_prefetch_skipped_rate_limited remainingMs=${client.portalRateLimitRemainingMs()}",
            )
            return cached != null
        }
        // A fetch failure is logged and becomes false; a success returns true whether or not the
        // catalogue changed.
        return runCatching {
            val fresh = withContext(Dispatchers.IO) {
                fetchMovieCatalog(client)
            }
            // A missing cache counts as changed, so the fresh catalogue is applied.
            val sameAsCache = cached != null &&
                MovieCatalogCache.fingerprint(cached) == MovieCatalogCache.fingerprint(fresh)
            if (!sameAsCache) {
                host.movieBrowseSection.applyMovieCatalog(fresh, false)
            }
            AppLogging.i(
                "EvneNix",
                "movie_catalog_fresh kept_shown=${cached != null} unchanged=$sameAsCache",
            )
            // The fresh catalogue is saved on IO without waiting, and only when a config is known.
            config?.let {
                host.lifecycleScope.launch(Dispatchers.IO) {
                    MovieCatalogCache.save(host, it, fresh)
                }
            }
            true
        }.onFailure {
            AppLogging.w("EvneNix", "movie_prefetch_after_connect_failed error=${it.message}")
        }.getOrDefault(false)
    }

    /**
     * Makes the server portal the default and active slot with the normalized config, selects its
     * card and refreshes setup details.
     */
    fun finalizeSuccessfulConnectedPortal(portal: ServerPortal, config: PortalConfig) {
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

    /**
     * Posts one home-history refresh after delayMs, replacing a pending one; the task clears its
     * own reference and does nothing once teardown has started.
     */
    fun schedulePortalBoundHomeHistoryRefresh(delayMs: Long = 0L) {
        host.deferredHomeHistoryRefreshRunnable?.let { host.uiHandler.removeCallbacks(it) }
        val task = Runnable {
            host.deferredHomeHistoryRefreshRunnable = null
            if (host.activityTeardownStarted) return@Runnable
            host.refreshHomeHistorySections()
        }
        host.deferredHomeHistoryRefreshRunnable = task
        host.uiHandler.postDelayed(task, delayMs)
    }

    /**
     * Warm paint from the local cache; returns the fingerprint of the painted list, or null when
     * there is no cache or it has no channels.
     */
    private suspend fun showKeptLiveCatalog(client: PortalClient, config: PortalConfig, navigateOnSuccess: Boolean): String? {
        val kept = withContext(Dispatchers.IO) { LiveCatalogCache.load(host, config) } ?: return null
        if (kept.channels.isEmpty()) return null
        // Categories are regrouped by the client before fingerprinting, so the fingerprint
        // describes the list as painted.
        val regrouped = kept.copy(categories = client.regroupLiveCategories(kept.categories))
        val fingerprint = withContext(Dispatchers.Default) { catalogFingerprint(regrouped) }
        // Kept for runConnect, which reuses it when the cache is fresh enough.
        keptCatalogObject = regrouped
        // Nothing is published until host.awaitLaunchSplash returns.
        host.awaitLaunchSplash()
        keptCatalogShownFor = config
        keptCatalogFingerprint = fingerprint
        // The client is set before the full load finishes, so currentClient is usable while the
        // list is browsed.
        host.currentClient = client
        host.allChannels = regrouped.channels
        host.portalLiveCategories = regrouped.categories.filterNot { it.id.equals("all", ignoreCase = true) }
        host.expandedLiveCategoryGroupId = ""
        host.liveSection.refreshLiveCategories()
        // Navigates and marks the stage ready now, so the user can browse while the full load
        // continues.
        arriveOnLiveLists(navigateOnSuccess)
        updateHomeReadyState(moviePrefetchFailed = false)
        AppLogging.i("EvneNix", "live_catalog_kept_shown portal=${config.baseUrl} channels=${regrouped.channels.size}")
        return fingerprint
    }

    /**
     * Background refresh of live and movie catalogues for the verified portal, at most one try per
     * 30 minutes and only for a stored list at least 3 hours old; errors are logged only.
     */
    fun quietCatalogRefreshIfStale() {
        if (quietRefreshJob?.isActive == true) return
        val config = host.verifiedConnectedPortalConfig ?: return
        val client = host.currentClient ?: return
        // Skipped while the app is busy, a connect is running or in flight, a session refresh is
        // running, or the portal is rate limited.
        if (host.appBusy
            || host.automaticConnectInProgress
            || connectInFlightKey != null
            || host.portalSessionRefreshInProgress
            || client.portalRateLimitRemainingMs() > 0L) return
        // Example: a try stamped at elapsedRealtime 10_000_000 blocks further tries until
        // 11_800_000.
        val now = SystemClock.elapsedRealtime()
        // At most one quiet refresh attempt every 30 minutes.
        if (lastQuietRefreshTryMs != 0L && now - lastQuietRefreshTryMs < 1_800_000L) return
        quietRefreshJob = host.lifecycleScope.launch {
            // An unknown age stops here without stamping the try time.
            val listAgeMs = withContext(Dispatchers.IO) { catalogAgeMs(this@PortalConnectionSection, config) } ?: return@launch
            // Only refresh lists older than 3 hours.
            if (listAgeMs < 10_800_000L) return@launch
            // Stamped only when a refresh starts; a list under 3 hours old lets the next call
            // check again at once.
            lastQuietRefreshTryMs = SystemClock.elapsedRealtime()
            AppLogging.i("EvneNix", "quiet_refresh_begin portal=${config.baseUrl} listAgeMs=$listAgeMs")
            try {
                val liveCatalog = withContext(Dispatchers.IO) { fetchLiveCatalog(client) }
                // If the verified config or client changed during the fetch, the result is
                // dropped; identity is compared, so an equal but new config counts as changed.
                if (host.verifiedConnectedPortalConfig !== config || host.currentClient !== client) return@launch
                // liveCatalogChanged also saves the fresh list as the new cache.
                val liveChanged = withContext(Dispatchers.IO) { liveCatalogChanged(this@PortalConnectionSection, config, liveCatalog) }
                // An empty fresh list does not replace the one shown.
                if (liveChanged && liveCatalog.channels.isNotEmpty()) {
                    host.allChannels = liveCatalog.channels
                    host.portalLiveCategories = liveCatalog.categories.filterNot { it.id.equals("all", ignoreCase = true) }
                    host.liveSection.refreshLiveCategories()
                }
                val movieCatalog = withContext(Dispatchers.IO) { fetchMovieCatalog(client) }
                if (host.verifiedConnectedPortalConfig !== config || host.currentClient !== client) return@launch
                val filmsChanged = withContext(Dispatchers.IO) { filmsChanged(this@PortalConnectionSection, config, movieCatalog) }
                // Films are left alone while the Movies screen is shown; otherwise a changed
                // catalogue is applied and an unchanged one only drops the paged category caches.
                val applyFilms = host.currentDestination != NavDestination.MOVIES
                if (applyFilms) {
                    if (filmsChanged) {
                        host.movieBrowseSection.applyMovieCatalog(movieCatalog, requestFocus = false)
                    } else {
                        dropPagedFilmCategories()
                    }
                }
                AppLogging.i("EvneNix", "quiet_refresh_done liveChanged=$liveChanged filmsChanged=$filmsChanged filmsApplied=$applyFilms")
            } catch (e: CancellationException) {
                // Cancellation propagates; any other throwable is only logged.
                throw e
            } catch (error: Throwable) {
                AppLogging.w("EvneNix", "quiet_refresh_failed error=${error.message}")
            }
        }
    }

    /** Drop the paged movie caches of every category except all, history and favorites. */
    private fun dropPagedFilmCategories() {
        // The keys are copied into a new list first, so removal does not change the map while it
        // is iterated.
        val keys = host.movieCacheByCategory.keys.filterNot {
            it == "all" ||
                it == "__movie_history__" ||
                it == "__movie_favorites__"
        }
        // All five per-category maps are cleared together for each key.
        keys.forEach { categoryId ->
            host.movieCacheByCategory.remove(categoryId)
            host.movieTotalCountByCategory.remove(categoryId)
            host.movieLastPageByCategory.remove(categoryId)
            host.moviePageSizeByCategory.remove(categoryId)
            host.movieLoadedPageByCategory.remove(categoryId)
        }
    }

    /** Is the kept Live list shown for [config], and is it non-empty? */
    private fun isKeptListShownFor(config: PortalConfig): Boolean {
        val shown = keptCatalogShownFor ?: return false
        // Base URL and MAC compare case-insensitively; an empty channel list means nothing kept is
        // shown.
        return shown.baseUrl.equals(config.baseUrl, true) &&
            shown.macAddress.equals(config.macAddress, true) &&
            host.allChannels.isNotEmpty()
    }

    /** Enter Live TV (when asked) and apply the initial Live selection. */
    private suspend fun arriveOnLiveLists(navigateOnSuccess: Boolean) {
        // 48 ms pauses, equal to FOCUS_SETTLE_DELAY_MS, separate navigation from the selection
        // steps.
        delay(48L)
        // Read before navigating, so it reflects where the user was.
        val alreadyOnLive = host.currentDestination == NavDestination.LIVE_TV_CATEGORIES ||
            host.currentDestination == NavDestination.LIVE_CHANNELS
        if (navigateOnSuccess) {
            host.selectNavDestination(NavDestination.LIVE_TV_CATEGORIES)
            delay(48L)
        }
        // Live is shown when navigation was requested or the user was already on a Live screen.
        applyInitialLiveSelection(navigateOnSuccess || alreadyOnLive)
        if (navigateOnSuccess) host.livePortraitLayout.showCategories()
    }

    /** Configures the home stage panel. */
    fun updateHomeStage(
        title: String,
        message: String = "",
        loading: Boolean = false,
        isError: Boolean = false,
        table: View? = null,
        onRetry: (() -> Unit)? = null,
        retryLabel: Int = R.string.home_stage_retry,
        cancelLabel: Int = R.string.home_stage_cancel,
        // The same settings as other callers name them.
        body: String = message,
        detail: String = body,
        showSpinner: Boolean = loading,
        busy: Boolean = showSpinner,
        showAction: Boolean = isError,
        onClick: (() -> Unit)? = onRetry,
        onAction: (() -> Unit)? = onClick,
    ) {
        // Effective values come from the end of each alias chain: message from detail, loading
        // from busy, isError from showAction, onRetry from onAction; e.g. showSpinner = true alone
        // makes loading true, and showAction = true alone makes an error panel.
        @Suppress("NAME_SHADOWING") val message = detail
        @Suppress("NAME_SHADOWING") val loading = busy
        @Suppress("NAME_SHADOWING") val isError = showAction
        @Suppress("NAME_SHADOWING") val onRetry = onAction
        // Calls before the view binding exists are ignored entirely, including the navigation
        // lock.
        if (!host.isBindingInitialized()) return
        // Visible only while loading or in error; otherwise everything below is set but hidden.
        host.binding.homeStagePanel.visibility = if (loading || isError) View.VISIBLE else View.GONE
        host.binding.homeStageTitleText.text = title
        host.binding.homeStageBodyText.text = message
        host.binding.homeStageBodyText.visibility = if (message.isNotBlank() && (loading || isError)) {
            View.VISIBLE
        } else {
            View.GONE
        }
        host.binding.homeStageProgress.visibility = if (loading) View.VISIBLE else View.GONE
        // The title shows only in error mode; a loading panel shows just the spinner and body.
        host.binding.homeStageTitleText.visibility = if (isError) View.VISIBLE else View.GONE
        // A table switches to the detailed layout: start-aligned text, a fixed title color, larger
        // body text and a wider panel.
        host.binding.homeStageBodyText.gravity = if (table != null) {
            // Table mode: keep the body start-aligned.
            Gravity.START
        } else {
            Gravity.CENTER
        }
        // The table container is emptied on every call, so an earlier table does not linger.
        host.binding.homeStageTable.removeAllViews()
        if (table != null && (loading || isError)) {
            host.binding.homeStageTable.addView(table)
        }
        host.binding.homeStageTable.visibility = if (table != null && (loading || isError)) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // Read before the row changes, so focus moves only when the buttons newly appear.
        val retryWasVisible = host.binding.homeStageButtons.visibility == View.VISIBLE

        // The button row only shows when a retry action is given.
        host.binding.homeStageButtons.visibility = if (onRetry != null && (loading || isError)) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // A retry label of 0 hides the Retry button entirely.
        if (retryLabel != 0) host.binding.homeStageRetryButton.setText(retryLabel)
        host.binding.homeStageRetryButton.visibility =
            if (retryLabel == 0) View.GONE else View.VISIBLE
        host.binding.homeStageCancelButton.setText(cancelLabel)
        // Listeners are replaced on each call; cancel always goes to cancelFromHomeStage.
        host.binding.homeStageRetryButton.setOnClickListener { onRetry?.invoke() }
        host.binding.homeStageCancelButton.setOnClickListener { cancelFromHomeStage() }

        host.binding.homeStageTitleText.setTextColor(
            if (table != null) 0xFFF87171.toInt() else host.resolveThemeColor(R.attr.stbColorTextSoft)
        )
        host.binding.homeStageTitleText.gravity = if (table != null) {
            Gravity.START
        } else {
            Gravity.CENTER
        }
        host.binding.homeStageBodyText.setTextColor(
            host.resolveThemeColor(
                if (table != null) R.attr.stbColorTextSoft else R.attr.stbColorTextMuted
            )
        )
        host.binding.homeStageBodyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (table != null) 15f else 14f)

        // Constrain the panel width.
        val density = host.resources.displayMetrics.density
        val screenWidthDp = host.resources.configuration.screenWidthDp
        // Example: a 960 dp screen gives 560 dp with a table and 320 dp without; a 320 dp screen
        // gives 272 dp for both.
        val maxWidthDp = if (table != null) minOf(screenWidthDp - 48, 560) else minOf(screenWidthDp - 48, 320)
        host.binding.homeStageTitleText.parent.let { container ->
            (container as View).layoutParams.width = (maxWidthDp * density).toInt()
            // Reassigning layoutParams requests a layout with the new width.
            container.layoutParams = container.layoutParams
        }
        if (onRetry != null && (loading || isError) && !retryWasVisible) {
            val initialFocus = if (retryLabel != 0) {
                host.binding.homeStageRetryButton
            } else {
                host.binding.homeStageCancelButton
            }
            // Focus is requested after pending layout, and only if the row is still visible then.
            initialFocus.post {
                if (host.binding.homeStageButtons.visibility == View.VISIBLE) {
                    initialFocus.requestFocus()
                }
            }
        }

        // Navigation is locked exactly while the panel is loading.
        setHomeStartupNavigationLocked(loading)

        // Any non-loading state, including errors and the hidden ready state, asks the host to
        // hide the launch splash.
        if (!loading) {
            host.requestHideLaunchSplash()
        }
    }

    /**
     * Locks shell navigation while the home stage is loading, unless the offline library
     * is active.
     */
    private fun setHomeStartupNavigationLocked(locked: Boolean) {
        // Unlocking also ends offline-library mode, so the next loading state locks navigation
        // again.
        if (!locked) host.downloadsSection.offlineLibraryActive = false
        // Loading while the offline library is active leaves shell navigation unlocked, though the
        // panel still takes clicks and focus.
        val shellNavigationLocked = locked && !host.downloadsSection.offlineLibraryActive
        host.homeStartupNavigationLocked = shellNavigationLocked
        host.navigationSection.updateNavRailStartupState(shellNavigationLocked)
        host.binding.homeStagePanel.apply {
            isClickable = locked
            isFocusable = locked
        }
    }

    /** Marks home stage unlocked with summary message. */
    fun updateHomeReadyState(moviePrefetchFailed: Boolean) {
        // A ready state cancels any pending disconnected panel so it cannot appear over loaded
        // lists.
        cancelStartupDisconnectPanel()
        val title = host.getString(R.string.home_stage_ready_title)
        // The partial body replaces the counts when the movie prefetch failed.
        val body = if (moviePrefetchFailed) {
            host.getString(R.string.home_stage_partial_ready_body)
        } else {
            host.getString(
                R.string.home_stage_ready_body,
                host.portalLiveCategories.size,
                host.allChannels.size,
                host.portalMovieCategories.size
            )
        }
        // Neither loading nor error: the panel is hidden.
        updateHomeStage(title, body, false, false)
    }

    /**
     * Requires a non-empty category list, which applyInitialLiveSelection checks before calling.
     */
    private fun resolveInitialVisibleLiveCategory(): LiveCategory {
        // Prefer the exact selected category; otherwise the first category.
        val selectedCategory = host.selectedLiveCategory
        // Both id and parent group id must match; otherwise the first category is used.
        return host.categories.firstOrNull {
            it.id == selectedCategory?.id && it.parentGroupId == selectedCategory?.parentGroupId
        } ?: host.categories.first()
    }

    /**
     * Picks the first category with channels to open: the selected non-group one, then a direct
     * non-group whose id does not start with "__", then a child from the flattened filtered portal
     * groups, then the first non-group category.
     */
    private fun resolveInitialPlayableLiveCategory(): LiveCategory {
        // Prefer the selected playable category, then a direct one, then a child of a filtered group.
        val selectedPlayable = host.selectedLiveCategory
        if (selectedPlayable != null && !selectedPlayable.isGroup && selectedPlayable.channelCount > 0) {
            return selectedPlayable
        }
        val firstDirectCategory = host.categories.firstOrNull {
            !it.isGroup && !it.id.startsWith("__") && it.channelCount > 0
        }
        if (firstDirectCategory != null) return firstDirectCategory
        // The last fallback requires at least one non-group category when nothing earlier matched.
        return host.liveSection.filteredLivePortalCategories()
            .flatMap { if (it.isGroup) it.children else listOf(it) }
            .firstOrNull { it.channelCount > 0 }
            ?: host.categories.first { !it.isGroup }
    }

    private companion object {
        const val EXPIRY_WARNING_DAYS = 7L
        /**
         * Rate-limit waits allowed before a rate-limited failure is reported.
         */
        const val RATE_LIMIT_MAX_RETRIES = 3
        /**
         * Wait used when the error text names a rate limit but no window is tracked.
         */
        const val RATE_LIMIT_DEFAULT_WAIT_MS = 60_000L
        const val FOCUS_SETTLE_DELAY_MS = 48L

        const val QUIET_REFRESH_AFTER_MS: Long = 3 * 60 * 60_000L

        const val QUIET_REFRESH_RETRY_GAP_MS: Long = 30 * 60_000L

        const val STARTUP_NETWORK_WAIT_MS: Long = 20_000L

        const val STARTUP_NETWORK_SETTLE_MS: Long = 700L

        /**
         * 3 hours, 10_800_000 ms: kept lists younger than this are reused without a full fetch.
         */
        val KEPT_LIST_FRESH_MS: Long = 3 * 60 * 60_000L

        /**
         * Poll interval for the second phase of awaitNetworkOrDelay.
         */
        private const val STARTUP_NETWORK_POLL_MS = 250L
        private const val STARTUP_NETWORK_CONFIRM_DELAY_MS = 700L

        /** Delays between startup retry attempts (milliseconds). */
        val STARTUP_RETRY_DELAYS_MS = listOf(2_500L, 4_000L, 6_000L, 8_000L)
    }
}
