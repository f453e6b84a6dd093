/*
 * Handles the user's connect, disconnect, delete and cancel actions on the server portal cards of
 * a MainActivity. It keeps no state of its own: it reads and writes the host's fields and hands
 * work to the host's sections. Storage persists portals, serverInfoSection redraws the cards,
 * activationSection applies configs and forces the demo portal, and portalConnectionSection opens
 * the connection. While activation is blocked, connecting any card other than the demo portal is
 * refused. Deletion is asynchronous: a sync request goes to the activation service on the IO
 * dispatcher, then the response decides the local delete, any backend re-sync and the next
 * selected card.
 */
package com.evnenix.tv.main

import androidx.lifecycle.lifecycleScope
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.data.PortalStorage
import com.evnenix.tv.model.PortalConfig
import com.evnenix.tv.model.ServerPortal
import com.evnenix.tv.network.ActivationResponse
import com.evnenix.tv.network.PortalActivationSyncRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Every value it works with belongs to host, so calling two actions in a row acts on whatever
 * state the first one left behind.
 */
class PortalActionsSection(
    private val host: MainActivity
) {
    /**
     * Reads the URL and MAC from the edit fields and checks them, then branches on the selected
     * card: the add-portal entry creates a custom portal, a locked portal is connected as
     * demo-portal without being edited, and any other card first saves the edits and is then
     * connected.
     */
    fun handleSelectedServerPortalConnect() {
        // Only the demo-portal card is exempt from the block; the add-portal entry is refused too,
        // with its own message.
        if (host.isActivationBlocked && host.selectedServerPortalCardId != "demo-portal") {
            val blockedMessage = if (host.selectedServerPortalCardId == "__add_portal__") {
                host.getString(R.string.settings_activation_blocked_add_portal)
            } else {
                host.buildActivationRestrictionStatusMessage()
            }
            host.updateStatus(
                blockedMessage,
                true
            )
            // Only force the demo portal when it is not already the connected one.
            val forceDemoPortal = !(host.currentClient != null &&
                host.currentPortalConfig?.let { host.isDemoPortalConfig(it) } == true)
            host.activationSection.enforceDemoPortalForBlockedActivation(
                forceDemoPortal,
                "manual_connect_blocked",
                host.buildActivationRestrictionStatusMessage()
            )
            return
        }
        // A MAC field that is empty or only whitespace becomes null here and falls back to the
        // virtual MAC. For example, "  " gives resolvedCurrentVirtualMac().
        val macAddress = host.binding.macAddressEdit.text?.toString()
            ?.ifBlank { null }
            ?: host.resolvedCurrentVirtualMac()
        val currentConfig = PortalConfig(
            baseUrl = host.binding.portalUrlEdit.text?.toString().orEmpty(),
            macAddress = macAddress
        ).normalized()
        // The checks run on the normalized config, not on the raw field text.
        if (currentConfig.baseUrl.isBlank()) {
            host.updateStatus(host.getString(R.string.portal_url_required), isError = true)
            return
        }
        if (currentConfig.macAddress.isBlank()) {
            host.updateStatus(host.getString(R.string.portal_mac_required), isError = true)
            return
        }
        // A new portal is named after the host label taken from its URL.
        if (host.selectedServerPortalCardId == "__add_portal__") {
            val connectedPortal = host.portalStorage.addCustomPortal(
                ServerPortal(
                    name = PortalQrParsing.extractHostLabel(currentConfig.baseUrl),
                    baseUrl = currentConfig.baseUrl,
                    macAddress = currentConfig.macAddress
                )
            )
            // A null result from addCustomPortal is reported as the portal limit warning. The
            // cards are redrawn with the add-portal entry still selected, and nothing is
            // connected.
            if (connectedPortal == null) {
                host.updateStatus(
                    host.getString(R.string.server_portals_limit_warning),
                    true
                )
                host.serverInfoSection.refreshServerPortalCards(host.selectedServerPortalCardId)
                return
            }
            connectSavedServerPortal(connectedPortal)
            return
        }
        // With no selected card, the action does nothing.
        val selectedPortal = host.serverInfoSection.selectedServerPortal() ?: return
        // A locked portal is never overwritten with the typed values. Instead, the typed config is
        // stored as the active config under demo-portal and connected without
        // connectedPortalOnSuccess.
        if (selectedPortal.locked) {
            host.portalStorage.setActivePortal("demo-portal", currentConfig)
            host.activationSection.applyConfig(currentConfig)
            host.serverInfoSection.refreshServerPortalCards("demo-portal")
            host.portalConnectionSection.connectPortal(
                currentConfig,
                navigateOnSuccess = false,
                showFailureDialog = true
            )
            return
        }
        // The stored copy returned by saveCustomPortal is the one connected, so the connection
        // uses exactly what storage keeps.
        val updatedPortal = host.portalStorage.saveCustomPortal(
            selectedPortal.copy(
                baseUrl = currentConfig.baseUrl,
                macAddress = currentConfig.macAddress
            )
        )
        connectSavedServerPortal(updatedPortal)
    }

    /**
     * Selects the card and applies its config, refreshing the cards and setup details before
     * connecting. The UI therefore shows the new selection even if the connection later fails.
     */
    fun connectSavedServerPortal(
        portal: ServerPortal,
        makeDefault: Boolean = false,
        requestRecyclerFocus: Boolean = false,
        showBusyOverlay: Boolean = true
    ) {
        // Only unlocked portals are checked against the activation block; locked portals always go
        // through.
        if (!portal.locked && host.isActivationBlocked) {
            AppLogging.w(
                "EvneNix",
                "blocked_custom_portal_connect_attempt slot=${portal.slot} source=saved_portal"
            )
            host.updateStatus(host.buildActivationRestrictionStatusMessage(), true)
            // Only force the demo portal when it is not already the connected one.
            val forceDemoPortal = !(host.currentClient != null &&
                host.currentPortalConfig?.let { host.isDemoPortalConfig(it) } == true)
            host.activationSection.enforceDemoPortalForBlockedActivation(
                forceDemoPortal,
                "saved_portal_connect_blocked",
                host.buildActivationRestrictionStatusMessage()
            )
            return
        }
        val config = portal.toConfig()
        // Read before the connection starts, so the log line records the slot active before this
        // attempt.
        val activeSlotBefore = host.portalStorage.loadActiveSlot()
        host.selectedServerPortalCardId = portal.id
        host.activationSection.applyConfig(config)
        host.serverInfoSection.refreshServerPortalCards(portal.id)
        host.serverInfoSection.refreshSetupPageDetails()
        if (requestRecyclerFocus) {
            host.binding.serverPortalRecycler.requestFocus()
        }
        AppLogging.i(
            "EvneNix",
            "portal_connect_triggered source=saved_portal slot=${portal.slot} makeDefault=$makeDefault activeSlotBefore=$activeSlotBefore"
        )
        // The portal is saved already; persisting would write it over the portal active until now.
        host.portalConnectionSection.connectPortal(
            configOverride = config,
            persist = false,
            navigateOnSuccess = false,
            showFailureDialog = true,
            connectedPortalOnSuccess = portal,
            showBusyOverlay = showBusyOverlay
        )
    }

    /**
     * Does nothing when no card is selected.
     */
    fun disconnectSelectedServerPortal() {
        val portal = host.serverInfoSection.selectedServerPortal() ?: return
        disconnectServerPortal(portal)
    }

    /**
     * Returns without calling onDone when the portal is not connected. Only the session ends; the
     * saved portal stays in storage.
     */
    fun disconnectServerPortal(portal: ServerPortal, onDone: (() -> Unit)? = null) {
        if (!host.serverInfoSection.isPortalConnected(portal)) return
        AppLogging.i(
            "EvneNix",
            "portal_disconnect slot=${portal.slot} baseUrl=${portal.baseUrl}"
        )
        // The client and verified config are cleared before the live and movie state are reset, so
        // no screen state refers to the dropped connection.
        host.currentClient = null
        host.verifiedConnectedPortalConfig = null
        host.liveSection.resetLiveState()
        host.movieBrowseSection.resetMovieState()
        host.portalConnectionSection.updateHomeStage(
            host.getString(R.string.server_portal_disconnected_title),
            host.getString(R.string.server_portal_disconnected_body),
            false,
            true
        )
        host.updateStatus(
            host.getString(
                R.string.server_portal_disconnected_status,
                host.serverInfoSection.serverPortalTitle(portal)
            )
        )
        host.serverInfoSection.refreshServerPortalCards(portal.id)
        host.serverInfoSection.refreshSetupPageDetails()
        onDone?.invoke()
    }

    /**
     * Locked portals cannot be deleted from the selected card either.
     */
    fun deleteSelectedServerPortal() {
        val portal = host.serverInfoSection.selectedServerPortal() ?: return
        if (portal.locked) return
        deleteServerPortal(portal)
    }

    /**
     * While adding a portal, cancel returns to the card selected before the add entry was opened.
     * Otherwise the current card is redrawn, which shows its stored values again.
     */
    fun cancelSelectedServerPortalEdit() {
        val fallbackSelectionId = if (host.selectedServerPortalCardId == "__add_portal__") {
            host.serverSelectionBeforeAddPortalId
        } else {
            host.selectedServerPortalCardId
        }
        host.serverInfoSection.refreshServerPortalCards(fallbackSelectionId)
        // Posted so that focus is requested after the refreshed list has been handled on the main
        // loop.
        host.binding.serverPortalRecycler.post {
            host.binding.serverPortalRecycler.requestFocus()
        }
    }

    /**
     * Deletes a portal through the backend before deleting it locally. It needs a device id plus
     * at least one of the remote id or the URL; without these a failure status is shown and no
     * request is sent.
     */
    fun deleteServerPortal(portal: ServerPortal, onDeleted: (() -> Unit)? = null) {
        if (portal.locked) return
        val deviceId = host.buildActivationDeviceId().trim()
        val backendPortalId = portal.remotePortalId.trim()
        val portalUrl = portal.baseUrl.trim()
        if (deviceId.isBlank()) {
            AppLogging.w(
                "EvneNix",
                "portal_delete_blocked slot=${portal.slot} reason=missing_device_id remotePortalId=${backendPortalId.ifBlank { "<none>" }} portalUrl=${portalUrl.ifBlank { "<none>" }}"
            )
            host.updateStatus(host.getString(R.string.server_portal_delete_failed), true)
            return
        }
        if (backendPortalId.isBlank() && portalUrl.isBlank()) {
            AppLogging.w(
                "EvneNix",
                "portal_delete_blocked slot=${portal.slot} reason=missing_remote_identity remotePortalId=<none> portalUrl=<none>"
            )
            host.updateStatus(host.getString(R.string.server_portal_delete_failed), true)
            return
        }
        val activeSlotBefore = host.portalStorage.loadActiveSlot()
        val activationRequest = PortalActivationSyncRequest(
            deviceId = deviceId,
            platform = host.buildActivationDeviceVendor(),
            portalId = backendPortalId,
            portalName = portal.name.trim().ifBlank {
                PortalQrParsing.extractHostLabel(portalUrl)
            },
            portalUrl = portalUrl
        )
        AppLogging.i(
            "EvneNix",
            "portal_delete_requested slot=${portal.slot} remotePortalId=${activationRequest.portalId.ifBlank { "<none>" }} portalUrl=${activationRequest.portalUrl.ifBlank { "<none>" }} activeSlotBefore=$activeSlotBefore"
        )
        // The busy overlay is shown before the coroutine starts, and the finally block clears it
        // on success, error or cancellation.
        host.setBusy(true, host.getString(R.string.server_portal_delete_progress))
        host.lifecycleScope.launch {
            try {
                // The network call runs on the IO dispatcher; the response is handled back on the
                // lifecycleScope dispatcher, which can touch views.
                val deleteResponse = withContext(Dispatchers.IO) {
                    host.activationService.deletePortal(activationRequest)
                }
                handleDeleteServerPortalResponse(
                    portal = portal,
                    activationRequest = activationRequest,
                    deleteResponse = deleteResponse,
                    activeSlotBefore = activeSlotBefore,
                    onDeleted = onDeleted
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogging.e("EvneNix", "portal_delete_failed slot=${portal.slot}", e)
                host.updateStatus(host.getString(R.string.server_portal_delete_failed), true)
            } finally {
                host.setBusy(false)
            }
        }
    }

    /**
     * Decides whether the local delete may go ahead. If the response is not ok, or the payload has
     * "success" false at any depth, the delete is treated as failed.
     */
    private fun handleDeleteServerPortalResponse(
        portal: ServerPortal,
        activationRequest: PortalActivationSyncRequest,
        deleteResponse: ActivationResponse,
        activeSlotBefore: Int,
        onDeleted: (() -> Unit)? = null
    ) {
        val payload = deleteResponse.payload
        val backendReportedFailure = payload != null &&
            ActivationPayload.extractBooleanRecursive(payload, "success") == false
        if (!deleteResponse.ok || backendReportedFailure) {
            val deleteFailureMessage = deleteResponse.errorMessage
            // Looks for "not found" in both the error message and the raw body, ignoring case.
            val portalMissing =
                deleteFailureMessage.contains("not found", ignoreCase = true) ||
                    deleteResponse.rawBody.contains("not found", ignoreCase = true)
            // The portal is kept only when it has a remote id and the backend gave a reason other
            // than "not found". Examples: no remote id and HTTP 500 leads to a local delete;
            // remote id "42" and HTTP 500 keeps the portal; remote id "42" with "Portal not found"
            // leads to a local delete.
            if (activationRequest.portalId.isNotBlank() && !portalMissing) {
                AppLogging.w(
                    "EvneNix",
                    "portal_delete_sync_failed slot=${portal.slot} remotePortalId=${activationRequest.portalId.ifBlank { "<none>" }} status=${deleteResponse.statusCode} error=${deleteFailureMessage.ifBlank { deleteResponse.rawBody.take(200) }}"
                )
                host.updateStatus(
                    deleteFailureMessage.ifBlank {
                        host.getString(R.string.server_portal_delete_failed)
                    },
                    true
                )
                return
            }
            AppLogging.i(
                "EvneNix",
                "portal_delete_local_only slot=${portal.slot} reason=unknown_upstream status=${deleteResponse.statusCode}"
            )
            val locallyDeleted = host.portalStorage.deleteCustomPortal(portal.id)
            AppLogging.i(
                "EvneNix",
                "portal_delete_local_apply slot=${portal.slot} applied=$locallyDeleted activeSlotAfter=${host.portalStorage.loadActiveSlot()}"
            )
            host.updateStatus(
                host.getString(
                    R.string.server_portal_deleted_status,
                    host.serverInfoSection.serverPortalTitle(portal)
                )
            )
            // After a local-only delete, selection moves to the stored active portal, unless that
            // is the deleted one. Next comes the first user-added portal, and last demo-portal.
            val activeBackendPortalId = host.portalStorage.loadActivePortalId()
            val fallbackSelectionId = activeBackendPortalId.takeUnless { it == portal.id }
                ?: host.portalStorage.loadUserAddedCustomPortals().firstOrNull()?.id
                ?: "demo-portal"
            host.selectedServerPortalCardId = fallbackSelectionId
            host.serverInfoSection.refreshServerPortalCards(fallbackSelectionId)
            host.serverInfoSection.refreshSetupPageDetails()
            host.binding.serverPortalRecycler.post {
                host.binding.serverPortalRecycler.requestFocus()
            }
            onDeleted?.invoke()
            return
        }
        // A null payload or a missing key both give an empty string here; these ids are only
        // logged.
        val deletedPortalId = payload?.optString("deleted_portal_id").orEmpty()
        val activePortalId = payload?.optString("active_portal_id").orEmpty()
        AppLogging.i(
            "EvneNix",
            "portal_delete_sync_success slot=${portal.slot} remotePortalId=${activationRequest.portalId.ifBlank { "<none>" }} deletedPortalId=${deletedPortalId.ifBlank { "<none>" }} activePortalId=${activePortalId.ifBlank { "<none>" }} status=${deleteResponse.statusCode}"
        )
        val locallyDeleted = host.portalStorage.deleteCustomPortal(portal.id)
        AppLogging.i(
            "EvneNix",
            "portal_delete_local_apply slot=${portal.slot} applied=$locallyDeleted activeSlotAfter=${host.portalStorage.loadActiveSlot()}"
        )
        host.updateStatus(
            host.getString(
                R.string.server_portal_deleted_status,
                host.serverInfoSection.serverPortalTitle(portal)
            )
        )
        // The backend's portal list is applied only on the success path with a payload.
        val backendDeviceConfig = payload?.let { applyBackendPortalStateAfterDelete(it, portal) }
        // The next card is the synced portal in the backend's active slot, unless that slot is the
        // deleted portal's slot. If there is none, the same fallback chain as the local-only path
        // is used.
        val nextSelectedCardId = backendDeviceConfig
            ?.let { config ->
                config.portals.firstOrNull { remotePortal ->
                    remotePortal.slot == config.activeSlot && remotePortal.slot != portal.slot
                }?.id
            }
            ?: host.portalStorage.loadActivePortalId()
                .takeUnless { selectedId -> selectedId == portal.id }
            ?: host.portalStorage.loadUserAddedCustomPortals().firstOrNull()?.id
            ?: "demo-portal"
        host.selectedServerPortalCardId = nextSelectedCardId
        host.serverInfoSection.refreshServerPortalCards(nextSelectedCardId)
        host.serverInfoSection.refreshSetupPageDetails()
        host.binding.serverPortalRecycler.post {
            host.binding.serverPortalRecycler.requestFocus()
        }
        onDeleted?.invoke()
    }

    /**
     * Rebuilds the local portal list from the delete response. It returns null, and the local
     * store stays as the delete left it, when the payload holds no restore data.
     */
    private fun applyBackendPortalStateAfterDelete(
        payload: JSONObject,
        deletedPortal: ServerPortal
    ): PortalStorage.PortalDeviceConfig? {
        // The backend MAC is trimmed and uppercased. When it is blank, the device's virtual MAC is
        // used instead, and virtualMacFromBackend records which source was chosen.
        val payloadMac = ActivationPayload.extractVirtualMac(payload).trim().uppercase()
        val remoteMac = payloadMac.ifBlank {
            host.resolvedCurrentVirtualMac()
        }
        val restore = ActivationPayload.extractPortalRestoreData(payload, remoteMac)
        if (restore == null) {
            AppLogging.i(
                "EvneNix",
                "portal_delete_backend_sync_skipped slot=${deletedPortal.slot} reason=no_portal_payload"
            )
            return null
        }
        // A blank activation device id falls back to the stable id kept by PortalStorage.
        val stableDeviceId = host.buildActivationDeviceId().ifBlank {
            PortalStorage.resolveStableDeviceId(host)
        }
        val backendSync = restore.let { data ->
            host.portalStorage.syncPortalsFromBackend(
                portals = data.portals,
                activePortalRemoteId = data.activePortalId,
                virtualMac = remoteMac,
                deviceId = stableDeviceId,
                virtualMacFromBackend = payloadMac.isNotBlank()
            )
        }
        AppLogging.i(
            "EvneNix",
            "portal_delete_backend_sync slot=${deletedPortal.slot} activePortalId=${restore.activePortalId.ifBlank { "<none>" }} portals=${backendSync.portals.size} activeSlot=${backendSync.activeSlot}"
        )
        return backendSync
    }
}
