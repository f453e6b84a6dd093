package com.evnenix.tv.main

import androidx.lifecycle.lifecycleScope
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.data.PortalAccountStorage
import com.evnenix.tv.data.PortalSubscriptionNotice
import com.evnenix.tv.data.StbProfileStorage
import com.evnenix.tv.model.PortalConfig
import com.evnenix.tv.model.ServerPortal
import com.evnenix.tv.network.PortalClient
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PortalConnectionSection(private val host: MainActivity) {
    private var rateLimitRetries = 0
    private var rateLimitRetryJob: Job? = null
    private var retriesCancelled = false
    private var startupDisconnectPanel: Runnable? = null
    private var startupRetryAttempt = 0
    private var startupRetryJob: Job? = null
    private val subscriptionExpiredDialogShown = mutableSetOf<String>()
    private fun fetchAccountExpiry(
        client: PortalClient,
        config: PortalConfig,
        portalHost: String,
        portalName: String = portalHost
    ) {
        if (host.isDemoPortalConfig(config)) return
        host.lifecycleScope.launch {
            val accountInfo = withContext(Dispatchers.IO) {
                fetchPortalAccountInfo(client)
            } ?: return@launch
            // The IO call may finish after the activity is gone; storage and UI are then left
            // untouched.
            if (!host.canUpdateActivityUi()) return@launch
            // An expiresAtMs of 0 means no known expiry, so stored info is cleared rather than
            // kept stale.
            if (accountInfo.expiresAtMs == 0L) {
                PortalAccountStorage.clear(host, config)
            } else {
                PortalAccountStorage.save(host, config, accountInfo)
            }
            // Follow-up work on the IO dispatcher, off the connect path.
            host.lifecycleScope.launch(Dispatchers.IO) {
                refreshExpiryDetails(config, portalName, accountInfo)
            }
            AppLogging.i(
                "EvneNix",
                "portal_account_expiry portal=${config.baseUrl} expiresAt=${accountInfo.expiresAtMs} " +
                    "raw=${accountInfo.rawExpiry} daysLeft=${accountInfo.daysLeft()}"
            )
            // Refreshed after save/clear so the cards read the new stored expiry.
            host.serverInfoSection.refreshServerPortalCards(host.selectedServerPortalCardId)
            val expiredMessage = if (accountInfo.isExpired()) {
                host.getString(R.string.portal_subscription_expired_line, portalName)
            } else {
                null
            }
            // A null message clears any earlier expired notice for this portal once it is no
            // longer expired.
            PortalSubscriptionNotice.set(config.baseUrl, expiredMessage)
            if (expiredMessage != null) {
                AppLogging.w(
                    "EvneNix",
                    "portal_subscription_expired portal=${config.baseUrl} name=$portalName " +
                        "expiry=${accountInfo.expiryLabel()}"
                )
                // A slow fetch for a portal the user has since left must not overwrite the status
                // of the portal now in use.
                if (host.currentClient === client) {
                    host.updateStatus(expiredMessage, true)
                }
                // The key includes expiresAtMs, so a portal that renews and then expires again at
                // a new time shows the dialog once more. The set lives only as long as this
                // section instance.
                val dialogKey = "${config.baseUrl}|${accountInfo.expiresAtMs}"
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
                // Returns so the expires-soon status below cannot replace the expired message.
                return@launch
            }
            val daysLeft = accountInfo.daysLeft()
            // Negative days are excluded by the range. For example, daysLeft 3 reads as the "3
            // days" plural and daysLeft 0 as "today".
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

    private fun endedService(config: PortalConfig): EndedService? {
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
        if (!evnenixExpired && !portalExpired) return null
        /**
         * The config side is trimmed and the match ignores case; portal entries' baseUrl is used
         * as is.
         */
        val sameBase: (ServerPortal) -> Boolean = { it.baseUrl.equals(config.baseUrl.trim(), true) }
        /**
         * Name order: active portal on the same base, then any listed portal on it, then the URL
         * host. It is empty when the URL doesn't parse or has no host.
         */
        val name = host.currentActiveServerPortal()?.takeIf(sameBase)?.name?.takeIf { it.isNotBlank() }
            ?: host.serverPortals.firstOrNull(sameBase)?.name?.takeIf { it.isNotBlank() }
            ?: runCatching { java.net.URI(config.baseUrl).host }.getOrNull().orEmpty()
        /**
         * Flagged when the activation expired or paid access isn't allowed, even if only the
         * provider side ended.
         */
        val licence = ServiceStatusNotice.Line(
            evnenixExpired || !host.activationState.allowsPaidAccess(),
            expiredDate
        )
        val provider = accountPortal?.let {
            // The label is empty when the stored info has no expiry.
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
            // Only one delayed panel is queued at a time; a newer failure replaces the older one.
            cancelStartupDisconnectPanel()
            val panel = Runnable {
                // Clears its own reference first so a later cancel doesn't remove an already-run
                // callback.
                startupDisconnectPanel = null
                // Checked when the panel fires, not when it is posted, so a connect within the
                // 2500 ms delay suppresses it.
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
            host.uiHandler.postDelayed(panel, 2500L)
            return
        }
        updateHomeStage(
            title = host.getString(ServiceStatusNotice.titleRes(ended.problem)),
            message = ServiceStatusNotice.body(host, ended.problem, ended.portalName, ended.licence, ended.provider),
            loading = false,
            isError = true,
            table = ServiceStatusNotice.table(host, ended.problem, ended.portalName, ended.licence, ended.provider),
            onRetry = when (ended.problem) {
                // The when is exhaustive over Problem, so a new value must get its own action
                // here.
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
        AppLogging.i("EvneNix", "home_stage_retry portal=${config.baseUrl}")
        // Clearing the cancel flag lets a manual retry run after Cancel.
        retriesCancelled = false
        startupRetryAttempt = 0
        rateLimitRetries = 0
        rateLimitRetryJob?.cancel()
        rateLimitRetryJob = null
        startupRetryJob?.cancel()
        startupRetryJob = null
        // Quiet, with trailers off; the other flags carry over from the failed attempt.
        connectPortal(config, prefetchTrailers = false, navigateOnSuccess, prefetchMovies, quiet = true)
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
        // Locale.US keeps the phrase matching independent of the device locale.
        val text = host.buildThrowableMessageSummary(error).lowercase(Locale.US)
        val deviceIdWarningError =
            "authorization failed" in text ||
            "device_id mismatch" in text ||
            "device conflict" in text
        // A missing token counts as a refusal alongside the three device/authorization phrases.
        // Any other error returns null before storage is read.
        val rejection = "did not return a token" in text || deviceIdWarningError
        if (!rejection) return null
        val (global1, global2, globalSig) = StbProfileStorage.identityOverrides(host)
        val globalCustom = global1.isNotBlank() || global2.isNotBlank() ||
            (globalSig.isNotBlank() && globalSig != "7B0EEE06D9F069F41636A90D781BCBFDE3284581854DBE8F9024548988DA32EE")
        val portalCustom = config.stbDeviceId.isNotBlank() || config.stbDeviceId2.isNotBlank() ||
            (config.stbSignature.isNotBlank() && config.stbSignature != "7B0EEE06D9F069F41636A90D781BCBFDE3284581854DBE8F9024548988DA32EE")
        if (!globalCustom && !portalCustom) return null
        AppLogging.w(
            "EvneNix",
            "portal_refused_custom_identity portal=${config.baseUrl} global=$globalCustom portal=$portalCustom"
        )
        // When both global and portal identities are custom, the Settings message wins.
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
        // Set before the jobs are cancelled so nothing that checks it schedules another attempt.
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
        val message = host.friendlyPortalConnectionErrorMessage(error)
        // Activation expiry, custom-identity refusals and an expired portal
        // subscription take precedence over the generic message.
        host.activationExpiredMessage()?.let { return it }
        customIdentityRefusal(config, error)?.let { return it }
        val account = com.evnenix.tv.data.PortalAccountStorage.load(host, config)
        // Only reached when neither activation expiry nor a custom-identity refusal applies.
        if (account?.isExpired() == true) {
            return host.getString(R.string.portal_connect_error_subscription_inactive)
        }
        return message
    }
}
