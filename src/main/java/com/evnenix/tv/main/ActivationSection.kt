/*
 * Runs licence activation for the main activity. It checks licence status with the backend,
 * submits activation codes, keeps the virtual MAC in step between device and backend, and switches
 * between the user's portals and the demo portal as access changes. All shared state lives on the
 * host. That includes activationBusy, activationValidationInProgress, the pending callback list,
 * activationState and the current portal config, and other host sections read the same values.
 * Network calls run on Dispatchers.IO inside the host's lifecycleScope. Their replies pass through
 * handleActivationCheckResponse or handleActivationSubmitResponse, which update state and then
 * restore a custom portal or force the demo one. The busy flags are cleared in finally blocks.
 */
package com.evnenix.tv.main

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.data.LegalAcceptance
import com.evnenix.tv.data.PortalStorage
import com.evnenix.tv.model.PortalConfig
import com.evnenix.tv.model.ServerPortal
import com.evnenix.tv.network.ActivationRequest
import com.evnenix.tv.network.ActivationResponse
import com.evnenix.tv.network.VirtualMacUpdateRequest
import com.evnenix.tv.ui.ExpiryReminder
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Keeps no state of its own besides the host reference, so every flag it sets is visible to the
 * rest of the activity.
 */
class ActivationSection(internal val host: MainActivity) {
	/**
	 * One minute: a check finished less than 60 000 ms ago is reused unless the caller forces a
	 * new one.
	 */
	private companion object { const val ACTIVATION_CACHE_TTL_MS: Long = 60_000L }

	/**
	 * Callers pass refreshUi = false when they refresh the setup page themselves right afterwards,
	 * as the check's finally block does, to avoid a second redraw.
	 */
	fun confirmVirtualMacDisplay(refreshUi: Boolean = true) {
		host.virtualMacDisplayConfirmed = true
		if (refreshUi && host.canUpdateActivityUi()) {
			host.refreshSetupPageDetails()
		}
	}

	/**
	 * Acts only on the Settings application-info page. Focus is posted to the root view so it runs
	 * after the current pass, once updateActivationUi has set the button's enabled state.
	 */
	fun restoreActivationPageFocus(preferActivateButton: Boolean) {
		if (host.currentDestination != NavDestination.SETTINGS || host.currentSettingsPage != SettingsPage.APPLICATION_INFO) {
			return
		}
		host.binding.root.post {
			// The Activate button is chosen only when asked for, nothing is running, the field
			// holds a code and the button is enabled. In every other case focus returns to the
			// code field.
			if (
				preferActivateButton &&
				!host.activationBusy &&
				hasActivationCodeInput() &&
				host.binding.settingsActivationActivateButton.isEnabled
			) {
				host.binding.settingsActivationActivateButton.requestFocus()
			} else {
				host.binding.settingsActivationCodeEdit.requestFocus()
			}
		}
	}

	/**
	 * A field holding only spaces counts as empty.
	 */
	private fun hasActivationCodeInput(): Boolean {
		return host.binding.settingsActivationCodeEdit.text?.toString().orEmpty().trim().isNotEmpty()
	}

	/**
	 * Settles whether custom portals may be used. Each path calls onComplete directly, queues it
	 * behind a running validation, or calls it from the coroutine's finally block. Failures answer
	 * with the stored access state rather than false, except when the terms are not accepted.
	 */
	fun ensureActivationStatusLoaded(
		force: Boolean = false,
		showProgressMessage: Boolean = false,
		enforceDemoPortalOnBlocked: Boolean = false,
		trigger: String = "manual",
		onComplete: ((Boolean) -> Unit)? = null,
	) {
		// Without accepted terms no request is made, and the answer is false whatever state is
		// stored.
		if (!LegalAcceptance.isAccepted(host)) {
			AppLogging.i("EvneNix", "activation_check_skipped terms_not_accepted trigger=$trigger")
			onComplete?.invoke(false)
			return
		}

		// A recent check is reused instead of asking the backend again.
		val now = System.currentTimeMillis()
		val lastCheckedAt = host.activationState.lastCheckedAtMillis
		// lastCheckedAt of 0 means no check has been recorded, so the cache is skipped. A check 30
		// 000 ms ago with force false takes this branch; one 60 000 ms or more ago sends a new
		// request.
		if (!force && lastCheckedAt > 0L && now - lastCheckedAt < ACTIVATION_CACHE_TTL_MS) {
			confirmVirtualMacDisplay()
			host.serverInfoSection.updateActivationUi()
			// The demo portal is forced only when the caller asked for it and access is
			// restricted. It reconnects only if a client already exists.
			if (enforceDemoPortalOnBlocked && host.isCustomPortalAccessRestricted()) {
				enforceDemoPortalForBlockedActivation(
					connectIfNeeded = host.currentClient != null,
					reason = "cached_state_$trigger",
					statusMessage = host.buildActivationRestrictionStatusMessage(),
				)
			}
			onComplete?.invoke(host.isCustomPortalAccessAllowed())
			return
		}
		// A running validation answers queued callers when it finishes.
		if (host.activationValidationInProgress) {
			// The callback is only stored, not run, here; the running validation's finally block
			// calls it with its result.
			onComplete?.let(host.pendingActivationValidationCallbacks::add)
			AppLogging.i("EvneNix", "activation_validation_queued trigger=$trigger")
			return
		}
		// With no validation running, a busy flag here comes from submitActivationCode, so the
		// stored state is answered without waiting.
		if (host.activationBusy) {
			AppLogging.i("EvneNix", "activation_validation_skipped_busy trigger=$trigger")
			onComplete?.invoke(host.isCustomPortalAccessAllowed())
			return
		}
		// The first failing precondition wins: the network is checked before device identity.
		val failureReason = when {
			!host.hasActiveNetworkConnection() -> "no_network"
			!host.ensureActivationDeviceIdentityAvailable(false) -> "missing_device_identity"
			else -> null
		}
		if (failureReason != null) {
			host.markActivationValidationFailed(trigger, failureReason)
			confirmVirtualMacDisplay()
			host.serverInfoSection.updateActivationUi()
			if (enforceDemoPortalOnBlocked && host.isCustomPortalAccessRestricted()) {
				// Inside this branch access is already known to be restricted, so connectIfNeeded
				// is true here.
				enforceDemoPortalForBlockedActivation(
					connectIfNeeded = host.currentClient != null || host.isCustomPortalAccessRestricted(),
					reason = "validation_failed_$trigger",
					statusMessage = host.buildActivationRestrictionStatusMessage(),
				)
			}
			onComplete?.invoke(host.isCustomPortalAccessAllowed())
			return
		}

		// Both flags go up before launching: later checks queue at the in-progress test, and
		// submitActivationCode returns at its busy test until the finally block clears them.
		host.activationValidationInProgress = true
		host.activationBusy = true
		if (showProgressMessage) {
			host.setActivationMessage(host.getString(R.string.settings_activation_progress_check), false)
		}
		host.serverInfoSection.updateActivationUi()
		AppLogging.i("EvneNix", "activation_validation_begin trigger=$trigger")
		host.lifecycleScope.launch {
			var hasAccess = false
			try {
				// Building the request and calling the licence service both run off the main
				// thread. lifecycleScope resumes on the main dispatcher, so the handling that
				// follows may touch views.
				val activationRequest = withContext(Dispatchers.IO) {
					host.buildActivationRequest()
				}
				val response = withContext(Dispatchers.IO) {
					host.activationService.checkLicense(activationRequest)
				}
				hasAccess = handleActivationCheckResponse(
					response = response,
					activationRequest = activationRequest,
					trigger = trigger,
				)
			} catch (throwable: CancellationException) {
				AppLogging.i("EvneNix", "activation_validation_cancelled trigger=$trigger")
				// Rethrown so that cancellation is not recorded as a validation failure by the
				// general branch below. The finally block still runs.
				throw throwable
			} catch (throwable: Exception) {
				val reason = host.buildThrowableMessageSummary(throwable)
				host.markActivationValidationFailed(trigger, reason)
				// On any other error the failure is logged to state, and the answer falls back to
				// whatever access the stored state grants.
				hasAccess = host.isCustomPortalAccessAllowed()
			} finally {
				// The flags are cleared first so that the UI refresh and any callbacks see an idle
				// state. A callback may then start a fresh check.
				host.activationValidationInProgress = false
				host.activationBusy = false
				confirmVirtualMacDisplay(refreshUi = false)
				host.refreshSetupPageDetails()
				host.serverInfoSection.updateActivationUi()
				// A move request in the reply is asked about here (Allow / Keep).
				host.deviceUpdateQrSection.offerAccountMoveRequest()
				if (enforceDemoPortalOnBlocked && host.isCustomPortalAccessRestricted()) {
					enforceDemoPortalForBlockedActivation(
						connectIfNeeded = host.currentClient != null,
						reason = "validated_$trigger",
						statusMessage = host.buildActivationRestrictionStatusMessage(),
					)
				}
				offerLicenceNotices()
				// The list is copied and cleared before any callback runs. A callback that queues
				// a new one behind a fresh check keeps that entry instead of having it cleared or
				// iterated here.
				val pendingCallbacks = host.pendingActivationValidationCallbacks.toList()
				host.pendingActivationValidationCallbacks.clear()
				// The caller's own callback runs first, then the queued ones in the order they
				// arrived.
				onComplete?.invoke(hasAccess)
				pendingCallbacks.forEach { callback -> callback.invoke(hasAccess) }
			}
		}
	}

	/**
	 * What a finished check leaves to show: the reply's announcement (once a launch; OK dismisses
	 * it for good when it may be dismissed), then an expiry reminder when one is due.
	 */
	private fun offerLicenceNotices() {
		// When the activity cannot show dialogs, nothing is marked as shown, so the notices can
		// appear after a later check.
		if (!host.canUpdateActivityUi()) return
		val announcement = Announcements.pending
		// shownThisLaunch keeps the id last shown, so the same announcement appears once per
		// launch; a different id is shown again.
		if (announcement != null && announcement.id != Announcements.shownThisLaunch) {
			Announcements.shownThisLaunch = announcement.id
			// For a non-dismissible announcement the dialog cannot be cancelled and OK does not
			// record the dismissal, so it returns on the next launch.
			val builder = host.appDialogBuilder()
				.setTitle(host.dialogStyledText(announcement.title.ifBlank { host.getString(R.string.announcement_default_title) }, R.attr.stbColorTextSoft))
				.setMessage(host.dialogStyledText(announcement.message, R.attr.stbColorTextMuted))
				.setPositiveButton(android.R.string.ok) { _, _ ->
					if (announcement.dismissible) Announcements.markDismissed(host, announcement.id)
				}
				.setCancelable(announcement.dismissible)
			// Failures from startActivity, such as no app able to open the link, are swallowed so
			// the dialog button cannot crash the activity.
			if (announcement.link.isNotBlank()) {
				builder.setNeutralButton(R.string.announcement_open_link) { _, _ ->
					runCatching { host.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(announcement.link))) }
				}
			}
			val dialog = builder.create()
			// Styling is applied in the show listener, once the dialog's buttons and views exist.
			dialog.setOnShowListener { host.styleAppDialog(dialog) }
			host.showAppDialog(dialog)
		}
		// An expired licence has the home's expired notice instead.
		val notice = ExpiryReminder.decide(host, host.activationState) as? ExpiryReminder.Notice.EndsIn ?: return
		ExpiryReminderNotice.show(host, notice.days, notice.dateLabel, onRenew = { host.startupSection.openSettings2("APPLICATION_INFO") }, onDismiss = {})
		// The reminder is recorded against the same activationState that was passed to decide.
		ExpiryReminder.markShown(host, host.activationState)
	}

	/**
	 * Returns whether custom portals are allowed after the reply is applied. App update
	 * information is handled first, even when the reply carries no usable payload.
	 */
	fun handleActivationCheckResponse(
		response: ActivationResponse,
		activationRequest: ActivationRequest,
		trigger: String,
	): Boolean {
		host.handleAppUpdateInfo(response.appUpdate, trigger)
		val payload = response.payload
		// With no payload, or one without activation fields, the failure reason is the error
		// message, or the raw body when that message is blank.
		if (payload == null || !ActivationPayload.containsActivationState(payload)) {
			host.markActivationValidationFailed(trigger, response.errorMessage.ifBlank { response.rawBody })
			// Inside the offline grace the stored good state still gives access.
			return host.isCustomPortalAccessAllowed()
		}

		// Captured before any state changes so a blocked-to-allowed switch is caught. An expired
		// licence that comes back active triggers restoreUserPortalAfterUnblock.
		val wasAllowed = host.isCustomPortalAccessAllowed()
		// The MAC is synced before the state update, because updateActivationStateFromPayload and
		// the portal restore fall back to resolvedCurrentVirtualMac when the payload has none.
		syncVirtualMacFromActivationPayload(payload, "activation_check_$trigger", activationRequest.virtualMac)
		updateActivationStateFromPayload(payload)
		restorePortalStateFromActivationPayloadIfNeeded(payload, trigger)
		if (!wasAllowed && host.isCustomPortalAccessAllowed()) {
			restoreUserPortalAfterUnblock("check_$trigger")
		}
		// The message is shown as an error whenever the new state does not allow paid access.
		host.setActivationMessage(
			ActivationMessages.status(
				host,
				host.activationState.normalizedStatus,
				ActivationPayload.extractMessageRecursive(payload),
				ActivationDisplay.shownExpiry(host.activationState),
				host.activationState.isReseller,
			),
			!host.activationState.allowsPaidAccess(),
		)
		// An unverified device replaces the status message with the payload's own message, when
		// one is given, shown as an error. The returned access is not affected.
		if (payload.optString("device_auth") == "unverified") {
			val deviceAuthMessage = payload.optString("message").trim()
			if (deviceAuthMessage.isNotBlank()) {
				host.setActivationMessage(deviceAuthMessage, true)
			}
			AppLogging.w("EvneNix", "device_auth_unverified trigger=$trigger")
		}
		return host.isCustomPortalAccessAllowed()
	}

	/**
	 * presetCode lets the transfer dialog resend the exact code it was shown. Otherwise the code
	 * comes from the field.
	 */
	fun submitActivationCode(confirmTransfer: Boolean = false, presetCode: String? = null) {
		if (host.activationBusy) {
			return
		}
		val licenseCode = presetCode ?: host.binding.settingsActivationCodeEdit.text?.toString().orEmpty()
		val sanitizedCode = host.sanitizeActivationCodeText(licenseCode)
		// The sanitized text is written back into the field, so the user sees the code that is
		// actually sent.
		host.binding.settingsActivationCodeEdit.setText(sanitizedCode)
		if (sanitizedCode.isBlank()) {
			host.setActivationMessage(host.getString(R.string.settings_activation_message_code_required), true)
			host.serverInfoSection.updateActivationUi()
			restoreActivationPageFocus(preferActivateButton = false)
			return
		}
		if (!host.hasActiveNetworkConnection()) {
			host.setActivationMessage(host.getString(R.string.portal_connect_error_no_network), true)
			host.serverInfoSection.updateActivationUi()
			restoreActivationPageFocus(preferActivateButton = true)
			return
		}
		if (!host.ensureActivationDeviceIdentityAvailable(false)) {
			host.serverInfoSection.updateActivationUi()
			restoreActivationPageFocus(preferActivateButton = true)
			return
		}

		// Busy is set before launching, so repeated presses return at the first check until the
		// finally block clears it.
		host.activationBusy = true
		host.setActivationMessage(host.getString(R.string.settings_activation_progress_activate), false)
		host.serverInfoSection.updateActivationUi()
		restoreActivationPageFocus(preferActivateButton = false)
		host.lifecycleScope.launch {
			try {
				val request = withContext(Dispatchers.IO) {
					host.buildSubmitActivationRequest(sanitizedCode, confirmTransfer)
				}
				val response = withContext(Dispatchers.IO) {
					host.activationService.activateLicense(request)
				}
				handleActivationSubmitResponse(response, sanitizedCode)
			} catch (error: Exception) {
				host.setActivationMessage(
					ActivationMessages.error(host, host.buildThrowableMessageSummary(error), "", "activatelicense", 0),
					true,
				)
			} finally {
				host.activationBusy = false
				host.refreshSetupPageDetails()
				host.serverInfoSection.updateActivationUi()
				restoreActivationPageFocus(preferActivateButton = true)
			}
		}
	}

	/**
	 * There are three outcomes: a transfer prompt, a processed payload, or a plain error. The
	 * transfer test comes first, so a reply asking for confirmation never reaches the success
	 * path.
	 */
	fun handleActivationSubmitResponse(response: ActivationResponse, submittedCode: String) {
		val payload = response.payload
		if (ActivationPayload.requiresTransferConfirmation(response)) {
			showActivationTransferConfirmationDialog(
				licenseCode = submittedCode,
				rawMessage = ActivationPayload.extractMessageRecursive(payload).ifBlank { response.errorMessage.ifBlank { response.rawBody } },
			)
			return
		}
		// The backend accepting the code is not enough. Success is judged by allowsPaidAccess on
		// the resulting state, so an accepted code with a non-paying status shows an error and
		// forces the demo portal.
		if (payload != null && ActivationPayload.submitSucceeded(payload)) {
			// This handler has only the response and the code, so the current resolved MAC stands
			// in for the request's MAC.
			syncVirtualMacFromActivationPayload(payload, "activation_submit", host.resolvedCurrentVirtualMac())
			updateActivationStateFromPayload(payload)
			val normalizedStatus = host.activationState.normalizedStatus
			val backendMessage = ActivationPayload.extractMessageRecursive(payload)
			val success = host.activationState.allowsPaidAccess()
			val message = if (success) {
				ActivationMessages.success(
					rawMessage = backendMessage,
					status = normalizedStatus,
				)
			} else {
				ActivationMessages.error(
					appContext = host,
					rawMessage = backendMessage.ifBlank { response.errorMessage },
					status = normalizedStatus,
					context = "activatelicense",
					statusCode = response.statusCode,
				)
			}
			host.setActivationMessage(message, !success)
			if (success) {
				restoreUserPortalAfterUnblock("activation_submit")
				ActivationConfirm.show(host, host.activationState)
			} else {
				enforceDemoPortalForBlockedActivation(
					connectIfNeeded = host.currentClient != null || host.isCustomPortalAccessRestricted(),
					reason = "activation_submit_status_$normalizedStatus",
					statusMessage = host.buildActivationRestrictionStatusMessage(),
				)
			}
			return
		}
		// Reached when the reply neither asks for a transfer nor succeeds. The status is left
		// blank and the error message or raw body is used.
		host.setActivationMessage(
			ActivationMessages.error(
				appContext = host,
				rawMessage = response.errorMessage.ifBlank { response.rawBody },
				status = "",
				context = "activatelicense",
				statusCode = response.statusCode,
			),
			true,
		)
	}

	/**
	 * The positive button resends the same code with confirmTransfer = true, asking the backend to
	 * move the licence to this device.
	 */
	private fun showActivationTransferConfirmationDialog(
		licenseCode: String,
		rawMessage: String,
	) {
		val message = rawMessage
			.takeIf { it.isNotBlank() }
			?: host.getString(R.string.settings_activation_transfer_message)
		// The custom message is used when the backend gave one; otherwise a stock transfer text is
		// shown.
		val dialog = host.appDialogBuilder()
			.setTitle(host.dialogStyledText(host.getString(R.string.settings_activation_transfer_title), R.attr.stbColorTextSoft))
			.setMessage(host.dialogStyledText(message, R.attr.stbColorTextMuted))
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(R.string.settings_activation_transfer_button, null)
			.create()
		dialog.setOnShowListener {
			host.styleAppDialog(dialog, AlertDialog.BUTTON_NEGATIVE)
			// The click listener replaces the dialog's automatic dismissal, so it dismisses
			// explicitly before resubmitting. The dismiss listener's focus request then runs ahead
			// of the new submission.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
				dialog.dismiss()
				submitActivationCode(confirmTransfer = true, presetCode = licenseCode)
			}
		}
		// Every way of closing the dialog returns focus, preferring Activate while a code is still
		// in the field.
		dialog.setOnDismissListener {
			restoreActivationPageFocus(preferActivateButton = hasActivationCodeInput())
		}
		host.showAppDialog(dialog)
	}

	/**
	 * After access is regained, refreshes the activation views and, when no non-demo portal is
	 * verified and nothing is busy, reconnects to a stored custom portal.
	 */
	fun restoreUserPortalAfterUnblock(trigger: String) {
		if (!host.canUpdateActivityUi() || !host.isCustomPortalAccessAllowed()) {
			return
		}

		host.serverInfoSection.updateActivationUi()
		host.serverInfoSection.refreshServerPortalCards(host.selectedServerPortalCardId)
		host.refreshSetupPageDetails()
		val verifiedConfig = host.verifiedConnectedPortalConfig
		// A verified non-demo connection is already in place, so only the UI refresh above was
		// needed.
		if (verifiedConfig != null && !host.isDemoPortalConfig(verifiedConfig)) {
			return
		}
		if (host.appBusy) {
			return
		}

		val customPortals = host.portalStorage.loadCustomPortals()
		val currentConfig = host.currentPortalConfig
		val defaultPortalId = host.portalStorage.loadDefaultPortalId()
		// Candidates in order: the stored portal whose base URL and MAC match the current non-demo
		// config, ignoring case; then the stored default portal; then the first stored portal.
		// With none stored, nothing changes.
		val restoredPortal = customPortals.firstOrNull { portal ->
			currentConfig != null &&
				!host.isDemoPortalConfig(currentConfig) &&
				portal.toConfig().baseUrl.equals(currentConfig.normalized().baseUrl, ignoreCase = true) &&
				portal.macAddress.equals(currentConfig.normalized().macAddress, ignoreCase = true)
		} ?: customPortals.firstOrNull { portal ->
			portal.id == defaultPortalId
		} ?: customPortals.firstOrNull() ?: return

		val restoredConfig = restoredPortal.toConfig()
		host.portalStorage.setActivePortal(restoredPortal.id, restoredConfig)
		host.selectedServerPortalCardId = restoredPortal.id
		// Cleared because the restored config has not been connected yet.
		host.verifiedConnectedPortalConfig = null
		applyConfig(restoredConfig)
		host.serverInfoSection.refreshServerPortalCards(restoredPortal.id)
		AppLogging.i(
			"EvneNix",
			"activation_portal_restored trigger=$trigger slot=${restoredPortal.slot} url=${restoredPortal.baseUrl}",
		)
		// startupFlow is true only for triggers made by prefixing "check_" to startup or resume in
		// handleActivationCheckResponse.
		host.portalConnectionSection.connectPortal(
			configOverride = restoredConfig,
			navigateOnSuccess = true,
			startupFlow = trigger == "check_startup" || trigger == "check_resume",
		)
	}

	/**
	 * Missing values fall back to status "unknown", expiry "-" and the current resolved MAC.
	 */
	private fun updateActivationStateFromPayload(payload: JSONObject) {
		host.applyActivationState(
			status = ActivationPayload.extractStatus(payload).ifBlank { "unknown" },
			expiry = ActivationDisplay.expiryFromPayload(payload).ifBlank { "-" },
			virtualMac = ActivationPayload.extractVirtualMac(payload).ifBlank { host.resolvedCurrentVirtualMac() },
			storedUserEmail = ActivationPayload.extractUserEmail(payload),
			licenseSource = ActivationPayload.extractLicenseSource(payload),
			resellerContact = ActivationPayload.extractResellerContact(payload),
			licensePlan = ActivationPayload.extractPlan(payload),
			shortCode = ActivationPayload.extractShortCode(payload),
			expiryInstant = ActivationPayload.extractExpiryInstant(payload),
			true,
		)
	}

	/**
	 * Replaces the stored portals with the backend's list when the payload carries one. It then
	 * applies the active slot, or the demo portal if that slot is empty, removes orphans and
	 * reconnects if the user's slot changed. Missing or empty restore data leaves everything
	 * untouched.
	 */
	private fun restorePortalStateFromActivationPayloadIfNeeded(payload: JSONObject, trigger: String) {
		val backendMac = ActivationPayload.extractVirtualMac(payload).trim().uppercase(Locale.US)
		val effectiveMac = backendMac.ifBlank { host.resolvedCurrentVirtualMac() }
		val restoredPortals = ActivationPayload.extractPortalRestoreData(payload, effectiveMac) ?: return
		if (restoredPortals.portals.isEmpty()) {
			return
		}

		// When no activation device id can be built, the storage's stable id is used instead.
		val deviceId = host.buildActivationDeviceId().ifBlank {
			PortalStorage.resolveStableDeviceId(host)
		}
		// Taken before the sync, so the comparison below uses the portal and slot the user was on,
		// not the synced values. A demo config counts as no prior portal.
		val configBefore = host.currentPortalConfig?.normalized()?.takeUnless { host.isDemoPortalConfig(it) }
		val slotBefore = configBefore?.let { before ->
			host.portalStorage.loadCustomPortals().firstOrNull { portal ->
				portal.toConfig().normalized().baseUrl.equals(before.baseUrl, ignoreCase = true) &&
					portal.toConfig().normalized().macAddress.equals(before.macAddress, ignoreCase = true)
			}?.slot
		}
		val nextState = host.portalStorage.syncPortalsFromBackend(
			portals = restoredPortals.portals,
			activePortalRemoteId = restoredPortals.activePortalId,
			virtualMac = effectiveMac,
			deviceId = deviceId,
			virtualMacFromBackend = backendMac.isNotBlank(),
		)
		val activePortal = nextState.portals.firstOrNull { it.slot == nextState.activeSlot }
		val activeConfig = activePortal?.toConfig() ?: PortalStorage.buildDemoConfig(host, nextState.virtualMac)
		AppLogging.i(
			"EvneNix",
			"activation_portal_restore trigger=$trigger portals=${nextState.portals.size} activeSlot=${nextState.activeSlot}",
		)
		applyConfig(activeConfig)
		host.serverInfoSection.refreshServerPortalCards(host.selectedServerPortalCardId)
		// The orphan ids are read from storage after the sync has filled them in.
		deleteOrphanBackendPortals(host.portalStorage.lastSyncOrphanRemotePortalIds, deviceId)
		reconnectIfServerMovedPortal(configBefore, slotBefore, nextState.portals, trigger)
	}

	/**
	 * Switches and reconnects only when the user was on a stored non-demo portal, that slot still
	 * exists after the sync, its base URL or MAC changed, and access is allowed. For example, if
	 * slot 2 moves from base URL A to B, slot 2 becomes active with B.
	 */
	private fun reconnectIfServerMovedPortal(
		configBefore: PortalConfig?,
		slotBefore: Int?,
		portals: List<ServerPortal>,
		trigger: String,
	) {
		if (configBefore == null || slotBefore == null) {
			return
		}
		val serverPortal = portals.firstOrNull { it.slot == slotBefore } ?: return
		val configAfter = serverPortal.toConfig().normalized()
		val endpointUnchanged = configAfter.baseUrl.equals(configBefore.baseUrl, ignoreCase = true) &&
			configAfter.macAddress.equals(configBefore.macAddress, ignoreCase = true)
		if (endpointUnchanged || !host.isCustomPortalAccessAllowed()) {
			return
		}

		AppLogging.i(
			"EvneNix",
			"portal_changed_from_server trigger=$trigger slot=$slotBefore old=${configBefore.baseUrl} new=${configAfter.baseUrl}",
		)
		host.portalStorage.setActivePortal(serverPortal.id, configAfter)
		host.selectedServerPortalCardId = serverPortal.id
		applyConfig(configAfter)
		host.serverInfoSection.refreshServerPortalCards(serverPortal.id)
		host.portalConnectionSection.connectPortal(
			configOverride = configAfter,
			navigateOnSuccess = true,
			startupFlow = trigger == "check_startup" || trigger == "check_resume",
		)
	}

	/**
	 * The three-argument call inside is a different overload taking this section first, not a
	 * recursive call. It runs on the IO dispatcher.
	 */
	private fun deleteOrphanBackendPortals(remoteIds: List<String>, deviceId: String) {
		if (remoteIds.isEmpty()) {
			return
		}
		host.lifecycleScope.launch(Dispatchers.IO) {
			deleteOrphanBackendPortals(this@ActivationSection, remoteIds, deviceId)
		}
	}

	/**
	 * Aligns the local MAC with the backend, comparing every value trimmed and uppercased. A
	 * payload MAC is stored as backendVirtualMac and applied locally if it differs. Without one,
	 * the local MAC is pushed to the backend.
	 */
	private fun syncVirtualMacFromActivationPayload(
		payload: JSONObject,
		source: String,
		requestVirtualMac: String,
	) {
		val oldVirtualMac = host.resolvedCurrentVirtualMac().trim().uppercase(Locale.US)
		val requestMac = requestVirtualMac.trim().uppercase(Locale.US)
		val incomingVirtualMac = ActivationPayload.extractVirtualMac(payload).trim().uppercase(Locale.US)
		val currentMac = oldVirtualMac
		AppLogging.i(
			"EvneNix",
			"${source}_virtual_mac localBefore=$oldVirtualMac requestMac=${requestMac.ifBlank { "<none>" }} backendMac=${incomingVirtualMac.ifBlank { "<none>" }}",
		)
		if (incomingVirtualMac.isBlank()) {
			AppLogging.i("EvneNix", "${source}_virtual_mac_sync backend_missing local=$currentMac")
			// The local MAC is preferred; the request's MAC is used only when no local one
			// resolves.
			val localOrRequestMac = currentMac.ifBlank { requestMac }
			// For a generated MAC, a stored backend value that differs is cleared, so the push
			// below reports a blank current MAC instead of a stale one.
			if (PortalQrParsing.isGeneratedVirtualMac(localOrRequestMac)) {
				val backendMac = host.activationState.backendVirtualMac.trim().uppercase(Locale.US)
				if (backendMac != localOrRequestMac) {
					host.activationState = host.activationState.copy(backendVirtualMac = "")
					host.activationStorage.save(host.activationState)
				}
			}
			// The push runs in its own coroutine; this method returns without waiting for it.
			host.lifecycleScope.launch {
				pushLocalVirtualMacToBackendIfNeeded(localOrRequestMac, source)
			}
			return
		}
		host.activationState = host.activationState.copy(backendVirtualMac = incomingVirtualMac)
		host.activationStorage.save(host.activationState)
		if (incomingVirtualMac == currentMac) {
			AppLogging.i("EvneNix", "${source}_virtual_mac_sync skipped=unchanged mac=$currentMac")
			return
		}
		AppLogging.i("EvneNix", "${source}_virtual_mac_sync update_local old=$currentMac new=$incomingVirtualMac")
		applyResolvedVirtualMac(
			updatedMac = incomingVirtualMac,
			baseUrl = resolveCurrentPortalBaseUrlForMacSync(),
			source = source,
		)
	}

	/**
	 * Skips a blank MAC, a MAC the stored backend value already matches, and a missing device id.
	 * In those cases no request is sent.
	 */
	private suspend fun pushLocalVirtualMacToBackendIfNeeded(localMac: String, source: String) {
		if (localMac.isBlank()) {
			return
		}
		val backendMac = host.activationState.backendVirtualMac.trim().uppercase(Locale.US)
		if (backendMac.isNotBlank() && backendMac == localMac.trim().uppercase(Locale.US)) {
			AppLogging.i("EvneNix", "${source}_virtual_mac_push skipped=already_aligned mac=$backendMac")
			return
		}
		val deviceId = host.buildActivationDeviceId()
		if (deviceId.isBlank()) {
			AppLogging.w("EvneNix", "${source}_virtual_mac_push skipped=missing_device_id")
			return
		}
		AppLogging.i("EvneNix", "${source}_virtual_mac_push request current=${backendMac.ifBlank { "<blank>" }} new=$localMac")
		runCatching {
			withContext(Dispatchers.IO) {
				host.activationService.updateVirtualMac(
					VirtualMacUpdateRequest(
						deviceId = deviceId,
						platform = host.buildActivationDeviceVendor(),
						currentVirtualMac = backendMac,
						newVirtualMac = localMac,
					)
				)
			}
		}.onSuccess { response ->
			val acknowledgedMac = ActivationPayload.extractVirtualMac(response.payload).trim().uppercase(Locale.US)
				.ifBlank { localMac.trim().uppercase(Locale.US) }
			// Any response that did not throw updates the stored backend MAC, using the MAC echoed
			// in the payload or else the local one. response.ok is only logged.
			host.activationState = host.activationState.copy(backendVirtualMac = acknowledgedMac)
			host.activationStorage.save(host.activationState)
			AppLogging.i("EvneNix", "${source}_virtual_mac_push result ok=${response.ok} mac=$acknowledgedMac")
		}.onFailure { throwable ->
			AppLogging.w(
				"EvneNix",
				"${source}_virtual_mac_push failed summary=${host.buildThrowableMessageSummary(throwable)}",
			)
		}
	}

	/** Update MAC page: the typed MAC goes to the backend first and becomes this device's MAC once it agrees. */
	fun submitManualVirtualMac() {
		// Checks run in order: blank, invalid format, then equal to the current MAC. Each reports
		// a status and stops before any request is sent.
		val requested = PortalQrParsing.normalizeVirtualMacValue(host.binding.settingsMacAddressEdit.text?.toString().orEmpty())
		when {
			requested.isBlank() -> return host.updateStatus(host.getString(R.string.settings_update_mac_blank), true, force = true)
			!PortalQrParsing.isValidVirtualMac(requested) -> return host.updateStatus(host.getString(R.string.settings_update_mac_invalid), true, force = true)
			requested == host.resolvedCurrentVirtualMac() -> return host.updateStatus(host.getString(R.string.settings_update_mac_already_synced), force = true)
		}
		val deviceId = host.buildActivationDeviceId()
		if (deviceId.isBlank()) return host.updateStatus(host.getString(R.string.settings_activation_identity_error), true, force = true)
		host.setBusy(true, host.getString(R.string.settings_update_mac_progress_sync))
		host.lifecycleScope.launch {
			val request = VirtualMacUpdateRequest(deviceId, host.buildActivationDeviceVendor(), host.activationState.backendVirtualMac, requested)
			val response = runCatching { withContext(Dispatchers.IO) { host.activationService.updateVirtualMac(request) } }.getOrNull()
			// Busy is cleared before the result is checked, so both the failure and success paths
			// end idle.
			host.setBusy(false)
			if (response?.ok != true) {
				AppLogging.w("EvneNix", "settings_virtual_mac_update_failed status=${response?.statusCode}")
				return@launch host.updateStatus(when {
					// && binds tighter than ||: a thrown call (null response) or a reply with no
					// payload and status 0 counts as no response. Example: 503 gives the server
					// error, while 400 shows the backend's error text or, when that is blank, the
					// server error.
					response == null || response.payload == null && response.statusCode == 0 -> host.getString(R.string.settings_update_mac_missing_response)
					response.statusCode == 409 -> host.getString(R.string.settings_update_mac_conflict)
					response.statusCode == 404 -> host.getString(R.string.settings_update_mac_device_not_found)
					response.statusCode >= 500 -> host.getString(R.string.settings_update_mac_server_error)
					else -> response.errorMessage.ifBlank { host.getString(R.string.settings_update_mac_server_error) }
				}, true, force = true)
			}
			// The local MAC changes only after the backend accepted it. An empty base URL makes
			// applyResolvedVirtualMac look up the current portal's URL.
			host.activationState = host.activationState.copy(backendVirtualMac = requested)
			host.activationStorage.save(host.activationState)
			applyResolvedVirtualMac(requested, "", "settings_update_mac")
			host.updateStatus(host.getString(R.string.settings_update_mac_saved), force = true)
		}
	}

	/**
	 * Returns the normalized MAC after storing it as the default and re-applying the active
	 * portal. A blank baseUrl is resolved from the current or stored active portal.
	 */
	fun applyResolvedVirtualMac(
		updatedMac: String,
		baseUrl: String,
		source: String,
	): String {
		val effectiveBaseUrl = baseUrl.ifBlank { resolveCurrentPortalBaseUrlForMacSync() }
		val normalized = PortalConfig(baseUrl = effectiveBaseUrl, macAddress = updatedMac).normalized()
		val resolvedMac = normalized.macAddress
		// Read before the default MAC is updated, so the same portal id is written back below.
		val targetPortalId = host.portalStorage.loadActivePortal()?.id
			?: host.portalStorage.loadActivePortalId()
		host.portalStorage.updateDefaultMacFromBackend(resolvedMac)
		val persistedPortal = host.portalStorage.loadActivePortal()
		// An unlocked active portal is re-read after the default MAC update and kept. A locked or
		// missing one is replaced by the config built here from base URL and MAC.
		val nextConfig = persistedPortal?.takeIf { !it.locked }?.toConfig() ?: normalized
		host.portalStorage.setActivePortal(targetPortalId, nextConfig)
		host.verifiedConnectedPortalConfig = null
		applyConfig(nextConfig)
		refreshVirtualMacDependentUi(targetPortalId)
		AppLogging.i("EvneNix", "${source}_virtual_mac_applied mac=$resolvedMac baseUrl=${normalized.baseUrl} targetPortalId=$targetPortalId")
		return resolvedMac
	}

	private fun refreshVirtualMacDependentUi(targetPortalId: String?) {
		host.serverInfoSection.refreshServerPortalCards(targetPortalId ?: host.selectedServerPortalCardId)
		host.refreshSetupPageDetails()
		refreshActiveServerPortalEditorMac()
	}

	/**
	 * Updates the MAC field of an open portal editor, unless the user has typed their own value
	 * there.
	 */
	private fun refreshActiveServerPortalEditorMac() {
		val dialog = host.activeServerPortalEditorDialog ?: return
		val macText = host.activeServerPortalEditorMacText ?: return
		if (!dialog.isShowing) {
			return
		}
		val currentMac = host.resolvedCurrentVirtualMac()
		val typedMac = PortalQrParsing.normalizeVirtualMacValue(macText.text?.toString().orEmpty())
		// The tag holds the last value filled in automatically; anything else was typed by the user.
		val previousAutoMac = macText.tag as? String ?: ""
		// Example: with tag M1 and field M1, the field becomes the new MAC. With the field changed
		// to M3, it is left alone. A blank field is always filled.
		if (typedMac.isNotBlank() && typedMac != previousAutoMac) {
			AppLogging.i("EvneNix", "portal_editor_mac_refresh_skipped reason=user_edited")
			return
		}
		macText.setText(currentMac)
		macText.tag = currentMac
		AppLogging.i("EvneNix", "portal_editor_mac_refreshed mac=$currentMac")
	}

	/**
	 * Falls back from the current config's URL to the stored active portal's URL, then to an empty
	 * string.
	 */
	private fun resolveCurrentPortalBaseUrlForMacSync(): String {
		return host.currentPortalConfig?.baseUrl?.takeIf { it.isNotBlank() }
			?: host.portalStorage.loadActivePortal()?.baseUrl?.takeIf { it.isNotBlank() }
			.orEmpty()
	}

	/**
	 * Makes config the current portal config. A blank MAC is filled from the stored default MAC.
	 * Category visibility and movie favourites are then loaded for that portal's base URL.
	 */
	fun applyConfig(config: PortalConfig) {
		var normalized = config.normalized()
		if (normalized.macAddress.isBlank()) {
			normalized = normalized.copy(macAddress = host.portalStorage.loadDefaultMac())
		}
		host.currentPortalConfig = normalized
		host.loadCategoryVisibilityState(normalized.baseUrl)
		host.favoriteMovieKeys = host.movieFavoriteStorage.loadFavoriteKeys(
			normalized.baseUrl,
		)
		// The badge uses the MAC of the config as passed, without the default-MAC fill, and is
		// blank for the demo portal. This method only sets it GONE and never makes it visible.
		val macForDisplay = if (host.isDemoPortalConfig(config)) {
			""
		} else {
			config.normalized().macAddress.trim()
		}
		host.binding.homeMacBadge.text = if (macForDisplay.isBlank()) {
			""
		} else {
			host.getString(R.string.mac_badge_format, macForDisplay)
		}
		if (macForDisplay.isBlank()) {
			host.binding.homeMacBadge.visibility = View.GONE
		}
		host.refreshSetupPageDetails()
	}

	/**
	 * Returns true after switching to the demo portal, and false when the UI cannot be updated or
	 * activation is not blocked.
	 */
	fun enforceDemoPortalForBlockedActivation(
		connectIfNeeded: Boolean,
		reason: String,
		statusMessage: String? = null,
	): Boolean {
		if (!host.canUpdateActivityUi() || !host.isActivationBlocked()) {
			return false
		}

		val currentConfig = host.currentPortalConfig
		val wasUsingNonDemoPortal = currentConfig != null && !host.isDemoPortalConfig(currentConfig)
		val message = statusMessage ?: host.buildActivationRestrictionStatusMessage()
		AppLogging.w(
			"EvneNix",
			"activation_demo_enforced reason=$reason status=${host.activationState.normalizedStatus} authMode=${host.activationAuthorizationMode} wasUsingNonDemoPortal=$wasUsingNonDemoPortal connectIfNeeded=$connectIfNeeded",
		)
		host.updateStatus(message, true)
		// State tied to a non-demo portal is dropped so that nothing keeps using its client,
		// verified config, live or movie data.
		if (wasUsingNonDemoPortal) {
			host.currentClient = null
			host.verifiedConnectedPortalConfig = null
			host.liveSection.resetLiveState()
			host.movieBrowseSection.resetMovieState()
		}

		// The demo portal is stored under the fixed id "demo-portal" with the current resolved
		// MAC.
		val demoConfig = PortalStorage.buildDemoConfig(host, host.resolvedCurrentVirtualMac())
		host.portalStorage.setActivePortal("demo-portal", demoConfig)
		host.selectedServerPortalCardId = "demo-portal"
		applyConfig(demoConfig)
		host.serverInfoSection.refreshServerPortalCards("demo-portal")
		host.refreshSetupPageDetails()
		// The demo portal connects only when asked and not busy. It also needs either a non-demo
		// portal to have been in use or no client at all, so a demo client already connected is
		// not reconnected.
		if (connectIfNeeded && !host.appBusy && (wasUsingNonDemoPortal || host.currentClient == null)) {
			host.connectPortal(
				config = demoConfig,
				showUi = false,
				navigateHomeOnSuccess = false,
			)
		}
		return true
	}

}
