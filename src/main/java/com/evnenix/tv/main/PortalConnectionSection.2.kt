package com.evnenix.tv.main

import android.os.Build
import androidx.lifecycle.lifecycleScope
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.model.LiveCatalog
import com.evnenix.tv.model.PortalConfig
import com.evnenix.tv.model.ServerPortal
import com.evnenix.tv.network.StalkerPortalClient
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class PortalConnectionSection(private val host: MainActivity) {

    private companion object {
        const val EXPIRY_WARNING_DAYS = 7L
        const val RATE_LIMIT_MAX_RETRIES = 3
        const val RATE_LIMIT_DEFAULT_WAIT_MS = 60_000L
        const val FOCUS_SETTLE_DELAY_MS = 48L

        /**
         * 3 × 60 × 60,000 = 10,800,000 ms, three hours.
         */
        const val QUIET_REFRESH_AFTER_MS: Long = 3 * 60 * 60_000L

        /**
         * 30 × 60,000 = 1,800,000 ms, thirty minutes.
         */
        const val QUIET_REFRESH_RETRY_GAP_MS: Long = 30 * 60_000L

        val STARTUP_RETRY_DELAYS_MS = listOf(2_500L, 4_000L, 6_000L, 8_000L)

        const val STARTUP_NETWORK_WAIT_MS: Long = 20_000L

        const val STARTUP_NETWORK_SETTLE_MS: Long = 700L

        /**
         * Three hours, the same span as QUIET_REFRESH_AFTER_MS.
         */
        val KEPT_LIST_FRESH_MS: Long = 3 * 60 * 60_000L
    }

    private var startupRetryJob: Job? = null

    private var startupRetryAttempt = 0

    @Volatile internal var connectFailedSeq = 0

    @Volatile internal var connectStartedSeq = 0

    @Volatile internal var connectSucceededSeq = 0

    @Volatile internal var connectInFlightKey: String? = null

    private var keptCatalogShownFor: PortalConfig? = null

    private var keptCatalogObject: LiveCatalog? = null

    private var keptCatalogFingerprint: String? = null

    @Volatile internal var lastConnectFailure: String = ""

    private var rateLimitRetryJob: Job? = null

    private var rateLimitRetries = 0

    private var retriesCancelled = false

    private var startupDisconnectPanel: Runnable? = null

    private val subscriptionExpiredDialogShown: MutableSet<String> = LinkedHashSet()

    private var quietRefreshJob: Job? = null

    private var lastQuietRefreshTryMs = 0L

    private fun cancelStartupDisconnectPanel() {
        startupDisconnectPanel?.let { host.uiHandler.removeCallbacks(it) }
        startupDisconnectPanel = null
    }

    /**
     * The message is written before the counter moves, so a reader that sees the new sequence
     * value also finds its message.
     */
    private fun noteConnectFailure(message: String) {
        lastConnectFailure = message
        connectFailedSeq++
    }

    /**
     * Returns 0 when the error is not a rate limit. The client's own remaining cooldown takes
     * priority; otherwise a 429 or "rate limited" message falls back to a one-minute wait.
     */
    private fun rateLimitCooldownMsFor(config: PortalConfig, error: Exception): Long {
        val remainingMs = StalkerPortalClient.rateLimitRemainingMs(config.baseUrl)
        if (remainingMs > 0L) {
            return remainingMs
        }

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
        if (retriesCancelled) return false
        // The counter is raised before the check, so the fourth call in a row fails; the log
        // reports the three retries actually made.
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
        // Only one retry may be pending, so any earlier wait is replaced rather than stacked.
        rateLimitRetryJob?.cancel()
        rateLimitRetryJob = host.lifecycleScope.launch {
            // Rounds up to whole seconds for the status text, so 1,500 ms shows as 2 and anything
            // at or below 1,000 ms shows as at least 1.
            val seconds = ((cooldownMs + 999L) / 1000L).coerceAtLeast(1L)
            host.setBusy(true, host.getString(R.string.status_portal_rate_limited, seconds))
            if (startupFlow) {
                val wantAction = navigateOnSuccess
                val action = if (wantAction) {
                    {
                        // A manual retry from the home stage takes over. Setting retriesCancelled
                        // stops the pending backoff and any later one from reconnecting.
                        rateLimitRetryJob?.cancel()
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
            // Cancelling the job throws out of delay. Returning here means a superseded or
            // cancelled retry never reconnects.
            try {
                kotlinx.coroutines.delay(cooldownMs)
            } catch (_: Exception) {
                return@launch
            }
            // The wait may outlast a user action. Skip the reconnect if retries were cancelled or
            // the current portal changed during the cooldown.
            if (retriesCancelled || host.currentPortalConfig != config) return@launch
            connectPortal(
                configOverride = config,
                persist = false,
                navigateOnSuccess = navigateOnSuccess,
                prefetchMovies = prefetchMovies,
                startupFlow = startupFlow,
                showFailureDialog = false
            )
        }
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
        // An explicit override wins, then the in-memory config, then the stored one. Normalizing
        // first means the blank checks below see the cleaned values.
        val portalConfig = (configOverride ?: host.currentPortalConfig ?: host.portalStorage.load()).normalized()
        if (portalConfig.baseUrl.isBlank()) {
            host.updateStatus(host.getString(R.string.portal_url_required), isError = true)
            noteConnectFailure(host.getString(R.string.portal_url_required))
            return
        }
        if (portalConfig.macAddress.isBlank()) {
            host.updateStatus(host.getString(R.string.portal_mac_required), isError = true)
            noteConnectFailure(host.getString(R.string.portal_mac_required))
            return
        }
        // The demo portal never opens a client. It reports an error only when activation has
        // expired; otherwise it just asks the user to connect a portal.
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
                reloadData = !host.isDemoPortalConfig(portalConfig),
                reason = "connect_portal_blocked",
                overrideMessage = blockedMsg
            )
            return
        }

        // Only user-started connects fail fast without a network. Startup connects go ahead.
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
        // Lowercasing the URL and uppercasing the MAC makes the same portal typed in different
        // case produce one key.
        val connectKey = (portalConfig.baseUrl.lowercase(Locale.US) + "|" +
            portalConfig.macAddress.uppercase(Locale.US))
        // Only startup connects are deduplicated. A user-started connect always proceeds and takes
        // over the key.
        if (startupFlow && connectInFlightKey == connectKey) {
            AppLogging.i("EvneNix", "connect_skipped_in_flight portal=${portalConfig.baseUrl}")
            return
        }
        connectInFlightKey = connectKey
        cancelStartupDisconnectPanel()
        AppLogging.i(
            "EvneNix",
            "[PORTAL_TRACE][APP] connect_start portal=${portalConfig.baseUrl} " +
                "device=${Build.MANUFACTURER}/${Build.MODEL} product=${Build.PRODUCT} " +
                "deviceName=${Build.DEVICE} sdk=${Build.VERSION.SDK_INT} " +
                "startup=$startupFlow prefetchMovies=$prefetchMovies persist=$persist"
        )
        host.activationSection.applyConfig(portalConfig)

        // Deferred startup loads are dropped so they cannot run alongside the new connect.
        host.deferredStartupFavoriteLoadJob?.cancel()
        host.deferredStartupMoviePrefetchJob?.cancel()

        val connectingAutomatically = startupFlow
        // A startup reconnect to the portal whose list is already on screen keeps that list and
        // skips the reset and empty loading stage. Any other connect clears live, movie and
        // parental state first.
        val keepListForThisPortal = startupFlow && isKeptListShownFor(portalConfig)
        if (!keepListForThisPortal) {
            keptCatalogShownFor = null
            host.liveParentalGate.resetLiveParentalState()
            host.liveSection.resetLiveState()
            host.movieBrowseSection.resetMovieState()
        }
        // Saved only after validation, so a config rejected above is never stored.
        if (persist) {
            host.portalStorage.save(portalConfig)
        }
        host.automaticConnectInProgress = connectingAutomatically
        host.forceStageBusyOverlay = showBusyOverlay
        host.setBusy(true, host.getString(R.string.status_connecting))
        if (connectingAutomatically && !keepListForThisPortal) {
            updateHomeStage(
                host.getString(R.string.home_stage_title),
                "",
                showSpinner = true
            )
        }
        // Counted only after every validation has passed. Early returns above raise
        // connectFailedSeq alone.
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
}
