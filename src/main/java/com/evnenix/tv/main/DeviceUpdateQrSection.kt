/*
 * Drives the device-update pairing QR shown on the Server page and on the Settings UPDATE_MAC
 * page: it creates or resumes a pairing code, paints its QR and polls the pairing service until
 * the code resolves. The held code (id, URL, expiry, applied marker) lives in fields on the host
 * activity and is mirrored in a private preferences file, and restoreHeldPairing,
 * persistHeldPairing and clearHeldPairing keep memory and disk in step. Each poll coroutine
 * captures host.deviceUpdateQrPairingSeq and stops once that counter moves, which is how a newer
 * start supersedes an older loop. A completed pairing is routed by action type to grouping,
 * restart, refresh, move-out, move-in or the generic portal/MAC apply, and each route reports back
 * through acknowledge. Paths that connect a portal first snapshot the connection counters with
 * connectMark and then watch them in awaitConnectOutcome.
 */
package com.evnenix.tv.main

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.SystemClock
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.QrCodeBitmapGenerator
import com.evnenix.tv.R
import com.evnenix.tv.data.CategoryGroupingStorage
import com.evnenix.tv.data.PortalStorage
import com.evnenix.tv.data.StbProfileStorage
import com.evnenix.tv.model.PortalConfig
import com.evnenix.tv.model.PortalKind
import com.evnenix.tv.model.ServerPortal
import com.evnenix.tv.network.PairingPortalSlot
import com.evnenix.tv.network.PortalPairingCreateRequest
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pairing / MAC / portal QR lifecycle and the network pairing flow.
 */
internal class DeviceUpdateQrSection(
    internal val host: MainActivity
) {

    /** Force flag carried over to the deferred start while the app is busy. */
    private var busyRetryForce = false

    /**
     * Runs on uiHandler BUSY_RETRY_MS after a deferred start. It re-checks the same two
     * destinations as startInlineDeviceUpdateQrPairing, so a user who has left the page gets no
     * restart. If the app is still busy, that call defers again, so the retry repeats every 700 ms
     * until the busy flag clears or the page is left.
     */
    private val busyRetry = Runnable {
        if (host.currentDestination == NavDestination.SERVER ||
            (host.currentDestination == NavDestination.SETTINGS && host.currentSettingsPage == SettingsPage.UPDATE_MAC)
        ) {
            // The carried flag is passed as it is. It is reset to false inside the start only once
            // the call gets past the busy gate.
            startInlineDeviceUpdateQrPairing(busyRetryForce)
        }
    }

    /** Sends the current portal list of the held code to the server, off the UI thread. */
    private val snapshotSync = Runnable {
        // Read on each run rather than captured at scheduling time, so the sync targets whichever
        // code is held when the debounce fires. A blank or locally expired code sends nothing.
        val pairId = host.heldPairId
        if (pairId.isNotBlank() && System.currentTimeMillis() < host.heldPairExpiresAtMs) {
            val request = buildDeviceUpdatePairingRequest()
            // The request is built where this runnable runs, on uiHandler. Only the
            // updatePairingPortals call moves to Dispatchers.IO, and runCatching drops any failure
            // without a log or a status change.
            host.lifecycleScope.launch(Dispatchers.IO) {
                runCatching { host.portalPairingService.updatePairingPortals(pairId, request) }
            }
        }
    }

    /** Last move request already asked about, so a re-poll does not re-ask. */
    private var moveRequestAsked: String = ""

    /**
     * Shared status text for every path that shows a live code, and for pollUntilResolved when no
     * move state needs showing.
     */
    private fun waitingText(): String {
        return host.getString(R.string.settings_device_update_qr_waiting)
    }

    /** Creates the pairing code once per install while no portal is configured yet. */
    fun makeFirstSetupCode() {
        // A configured portal ends this call at once, and the once-per-install flag is left
        // unwritten.
        if (host.portalStorage.hasConfiguredPortal()) {
            return
        }
        // The flag lives in its own preferences file, apart from HELD_PREFS, so clearHeldPairing,
        // which empties HELD_PREFS, never resets it.
        val prefs = host.getSharedPreferences(FIRST_SETUP_PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_FIRST_SETUP_CODE_MADE, false)) {
            return
        }
        if (!host.hasActiveNetworkConnection()) {
            // No network yet: keep the attempt available for the next tab entry.
            return
        }
        // The QR may already be held, pre-warmed or in flight: never stack a second
        // create request on top, and never spend the one chance of this install then.
        restoreHeldPairing()
        // creatingNow covers two cases: a live coroutine, and the window after a start set
        // deviceUpdateQrPairingStarting but before its job is launched.
        val creatingNow = host.deviceUpdateQrPairingJob?.isActive == true ||
            host.deviceUpdateQrPairingStarting
        val heldValid = host.heldPairId.isNotBlank() &&
            System.currentTimeMillis() < host.heldPairExpiresAtMs
        // awaitingNewCodeRequest also blocks first setup. After a cancelled, expired or timed-out
        // stored code, it waits for a manual new-code request instead of creating a code on its
        // own.
        if (creatingNow || heldValid ||
            host.prewarmedPairing != null || awaitingNewCodeRequest()
        ) {
            return
        }
        AppLogging.i("EvneNix", "device_update_qr_first_setup_code")
        // apply() updates the in-memory preferences at once, so a second call in the same frame
        // already sees the flag and returns.
        prefs.edit().putBoolean(KEY_FIRST_SETUP_CODE_MADE, true).apply()
        // Posted to the UI handler instead of called inline. The posted start still applies its
        // own page and busy gates, and forceRestart=true discards any stale held state before it
        // creates.
        host.uiHandler.post {
            startInlineDeviceUpdateQrPairing(forceRestart = true)
        }
    }

    /**
     * Entry point for showing the code. The page gate and the busy gate come first, and an
     * unforced call made while a create or poll is in flight only repaints. Otherwise it stops the
     * previous flow, synchronously paints a held or pre-warmed code when one exists, and launches
     * a coroutine that either polls that code or creates a new one. forceRestart=true wipes the
     * held code first, so the flow ends in a create unless a pre-warmed code is available.
     */
    fun startInlineDeviceUpdateQrPairing(forceRestart: Boolean = false) {
        // The Server page and the Settings "Update MAC" page both show the code.
        if (host.currentDestination != NavDestination.SERVER &&
            !(host.currentDestination == NavDestination.SETTINGS && host.currentSettingsPage == SettingsPage.UPDATE_MAC)
        ) {
            return
        }
        // Busy-gate: while the app is busy, the QR create call would race that work.
        // A pre-warmed code is the one exception: it is already created (no request
        // to race), so it paints immediately even while the app is busy.
        if (host.appBusy && host.prewarmedPairing == null) {
            AppLogging.i("EvneNix", "device_update_qr_start_deferred reason=app_busy force=$forceRestart")
            // OR-ing keeps a forced request forced. Example: a forced call followed by an unforced
            // one while still busy (true, then false) still retries with true.
            busyRetryForce = busyRetryForce || forceRestart
            // Remove-then-post collapses repeated busy calls into one pending retry, which fires
            // 700 ms after the latest call.
            host.uiHandler.removeCallbacks(busyRetry)
            host.uiHandler.postDelayed(busyRetry, BUSY_RETRY_MS)
            return
        }
        // Past the busy gate, any pending retry and its carried force flag are dropped, so they
        // cannot fire a second start later.
        host.uiHandler.removeCallbacks(busyRetry)
        busyRetryForce = false
        val creatingNow = host.deviceUpdateQrPairingJob?.isActive == true ||
            host.deviceUpdateQrPairingStarting
        AppLogging.i("EvneNix", "device_update_qr_start prewarmed=${host.prewarmedPairing != null}")
        // An unforced call during an active create or poll never stacks a second flow. It only
        // repaints the code that is held.
        if (!forceRestart && creatingNow) {
            val painted = repaintHeldCode()
            // When nothing could be repainted and the flow is past its starting phase, the panel
            // is put into the expired or idle state instead of being left blank.
            if (!painted && !host.deviceUpdateQrPairingStarting) {
                if (awaitingNewCodeRequest()) showExpiredState() else showIdleState()
            }
            return
        }

        host.stopDeviceUpdateQrPairing(resetVisibleState = forceRestart)
        host.deviceUpdateQrPairingTerminal = false
        // Starting is set true before any async work. paintHeldCode, the finally block of
        // runDeviceUpdateQrPairing and the idle and expired states are what set it back to false.
        host.deviceUpdateQrPairingStarting = true
        host.resetInlineDeviceUpdateQrPanel()

        if (forceRestart) {
            clearHeldPairing()
        } else if (awaitingNewCodeRequest()) {
            showExpiredState()
            return
        }
        // Runs after the forced clear, so a forced start finds empty preferences and restores
        // nothing. An unforced start reloads a valid persisted code when memory is empty.
        restoreHeldPairing()

        // 1. Paint the held QR immediately (same-session bitmap, or decode the
        //    persisted URL) so the panel never flashes empty.
        val heldBitmap = heldBitmapOrDraw(forceRestart)
        // Resuming needs all four conditions: an unforced call, an id in memory, a bitmap, and
        // local time before heldPairExpiresAtMs. Example: after an app restart, a code persisted
        // with an expiry two hours ahead is restored, its QR is redrawn from the URL, and it is
        // painted here.
        val painted = if (!forceRestart && host.heldPairId.isNotBlank() && heldBitmap != null &&
            System.currentTimeMillis() < host.heldPairExpiresAtMs
        ) {
            paintHeldCode(host.heldPairId, host.heldPairUrl, heldBitmap)
            val resumedId = host.heldPairId
            AppLogging.i("EvneNix", "device_update_qr_resumed pairId=$resumedId")
            resumedId
        } else {
            null
        }

        // 2. Synchronous pickup of a code the warmer finished: paint it in the same
        //    call, never wait for the network.
        val warmCode = host.prewarmedPairing
        val warmBitmap = host.prewarmedQrBitmap
        // The warm code is taken only when its bitmap is ready too. A warm id without a bitmap is
        // left for runDeviceUpdateQrPairing, which draws the QR itself. heldPairAppliedAt is reset
        // because a fresh code has never been applied.
        val displayedId = when {
            painted != null -> painted
            warmCode != null && warmBitmap != null -> {
                host.prewarmedPairing = null
                host.prewarmedQrBitmap = null
                host.heldPairAppliedAt = ""
                host.heldPairExpiresAtMs = host.prewarmedExpiresAtMs
                paintHeldCode(warmCode.first, warmCode.second, warmBitmap)
                AppLogging.i("EvneNix", "device_update_qr_painted_sync pairId=${warmCode.first}")
                warmCode.first
            }
            else -> null
        }

        // Only an unforced start can end idle here. A forced start with nothing displayed falls
        // through to a create.
        if (displayedId == null && !forceRestart) {
            // Nothing to show and nothing to wait for: idle.
            showIdleState()
            return
        }

        // 3. Poll (held code) or create then poll.
        val pairingSeq = host.deviceUpdateQrPairingSeq
        host.deviceUpdateQrPairingJob = host.lifecycleScope.launch {
            if (displayedId != null) {
                pollUntilResolved(displayedId, pairingSeq)
            } else {
                runDeviceUpdateQrPairing(pairingSeq)
            }
        }
    }

    /** Held bitmap if present, else decode the persisted URL (in-memory only). */
    private fun heldBitmapOrDraw(forceRestart: Boolean): android.graphics.Bitmap? {
        // A cached bitmap is returned with no other check. Only the redraw path needs an unforced
        // call, a non-blank id and URL, and an unexpired code.
        host.heldPairBitmap?.let { return it }
        if (forceRestart ||
            host.heldPairId.isBlank() ||
            host.heldPairUrl.isBlank() ||
            System.currentTimeMillis() >= host.heldPairExpiresAtMs
        ) {
            return null
        }
        // Generation runs synchronously on the caller's thread, unlike the background draw in
        // restoreHeldPairing. A throw becomes null, and that null is stored, so the next call
        // tries again.
        val bitmap = runCatching {
            QrCodeBitmapGenerator.generate(host.heldPairUrl, host.dpToPx(QR_SIZE_DP))
        }.getOrNull()
        host.heldPairBitmap = bitmap
        return bitmap
    }

    /** Re-paints the held QR over whatever the panel currently shows. False = nothing held. */
    private fun repaintHeldCode(): Boolean {
        // Returns false when no bitmap can be had, and also when the id is blank, so the caller
        // falls back to the idle or expired state.
        val bitmap = heldBitmapOrDraw(forceRestart = false) ?: return false
        val pairId = host.heldPairId
        if (pairId.isBlank()) return false
        paintHeldCode(pairId, host.heldPairUrl, bitmap)
        AppLogging.i("EvneNix", "device_update_qr_repainted pairId=$pairId")
        return true
    }

    /**
     * Background poll of a held code. Never creates a new request, never stacks on
     * a running poll.
     */
    fun ensureHeldCodePolling() {
        // A running poll or create already covers the held code, so this returns instead of
        // replacing it.
        if (host.deviceUpdateQrPairingJob?.isActive == true ||
            host.deviceUpdateQrPairingStarting
        ) return
        // Drop a held code that no longer matches the stored one.
        reloadHeldPairingIfChanged()
            // After a reload the id may be blank, so restore fills memory from the store when the
            // store holds a code that is still valid.
            restoreHeldPairing()
            val pairId = host.heldPairId
            if (pairId.isBlank() || System.currentTimeMillis() >= host.heldPairExpiresAtMs) {
                return
            }
        // Unlike startInlineDeviceUpdateQrPairing, this bumps the sequence itself, so any older
        // loop that captured the previous value exits. Example: seq 4 becomes 5, and a loop
        // holding 4 returns after its current delay and fetch.
        val pairingSeq = host.deviceUpdateQrPairingSeq + 1
        host.deviceUpdateQrPairingSeq = pairingSeq
        host.deviceUpdateQrPairingTerminal = false
        host.deviceUpdateQrPairId = pairId
        AppLogging.i("EvneNix", "device_update_qr_poll_background pairId=$pairId")
        // The loop runs in the activity's lifecycleScope, so it ends with the activity even if the
        // sequence never changes. Nothing here resets or paints the panel; the loop only writes
        // status text.
        host.deviceUpdateQrPairingJob = host.lifecycleScope.launch {
            pollUntilResolved(pairId, pairingSeq)
        }
    }

    /** Paints a code into the panel and persists it as the held code. */
    private fun paintHeldCode(pairId: String, qrUrl: String, bitmap: Bitmap) {
        host.heldPairId = pairId
        host.heldPairUrl = qrUrl
        host.heldPairBitmap = bitmap
        host.deviceUpdateQrPairId = pairId
        // Painting ends both the starting phase and the loading state. These flags steer the
        // repaint and idle decisions in startInlineDeviceUpdateQrPairing.
        host.deviceUpdateQrPairingStarting = false
        host.inlineDeviceUpdateQrLoading = false
        host.portalQrPanel.showLink(qrUrl)
        host.binding.settingsUpdateMacQrImage.setImageBitmap(bitmap)
        // The same bitmap goes to the first-setup guide, so both surfaces show one code.
        FirstSetupGuide.onQr(host, bitmap)
        host.setInlineDeviceUpdateQrStatus(waitingText())
        // Persist the held code the moment it is painted: what is paired survives
        // app close. Expiry itself is enforced via heldPairExpiresAtMs.
        persistHeldPairing()
    }

    /**
     * The create flow, run inside the launched job. A pre-warmed code is handed over and polled.
     * Otherwise it needs a device id, builds the request and creates the pairing on IO, stores and
     * persists the result as the held code with a local six-hour expiry, draws the QR and polls.
     * Sequence checks after each suspension drop the result when a newer start has taken over.
     */
    internal suspend fun runDeviceUpdateQrPairing(pairingSeq: Int) {
        host.inlineDeviceUpdateQrLoading = true
        host.setInlineDeviceUpdateQrStatus(host.getString(R.string.settings_device_update_qr_loading))
        try {
            // Pre-warmed code handover: paint the code the warmer already holds, then poll it.
            val warmCode = host.prewarmedPairing
            if (warmCode != null) {
                val (pairId, qrUrl) = warmCode
                // Cleared first, so a later start does not hand the same warm code over again. The
                // QR is redrawn from the URL by renderPortalQrCode on this path.
                host.prewarmedPairing = null
                host.heldPairId = pairId
                host.heldPairUrl = qrUrl
                host.heldPairAppliedAt = ""
                // The expiry comes from the warmer, not from PAIRING_VALIDITY_SECONDS, so a warm
                // code keeps the lifetime it was created with.
                host.heldPairExpiresAtMs = host.prewarmedExpiresAtMs
                host.deviceUpdateQrPairId = pairId
                host.deviceUpdateQrPairingStarting = false
                persistHeldPairing()
                host.inlineDeviceUpdateQrLoading = false
                host.portalQrPanel.showLink(qrUrl)
                renderPortalQrCode(host.binding.settingsUpdateMacQrImage, qrUrl)
                host.setInlineDeviceUpdateQrStatus(waitingText())
                pollUntilResolved(pairId, pairingSeq)
                return
            }

            // A blank device id fails without awaitNewCode. The held state is cleared, but no
            // new-code flag is written.
            val deviceId = host.buildActivationDeviceId()
            if (deviceId.isBlank()) {
                failPairing(host.getString(R.string.settings_device_update_qr_missing_device_id))
                return
            }

            // Building the request reads storage, so it runs on IO together with the create call
            // below.
            val request = withContext(Dispatchers.IO) { buildDeviceUpdatePairingRequest() }
            AppLogging.i("EvneNix", "device_update_qr_create_request portalId=${request.portalId.ifBlank { "<none>" }}")
            val response = withContext(Dispatchers.IO) { host.portalPairingService.createPairing(request) }
            // Checked right after the network returns. If a newer start has bumped the sequence,
            // this response is discarded, and the newer flow owns the panel and the held fields.
            if (pairingSeq != host.deviceUpdateQrPairingSeq) {
                return
            }

            val payload = response.payload
            val pairId = payload?.optString("pair_id")?.trim().orEmpty()
            val qrUrl = payload?.optString("qr_url")?.trim().orEmpty()
            AppLogging.i(
                "EvneNix",
                "device_update_qr_create_response pairId=${pairId.ifBlank { "<none>" }} qrUrl=${qrUrl.ifBlank { "<none>" }}"
            )
            // A non-ok response, a blank pair_id or a blank qr_url is each a failure, because a
            // code without a URL cannot be shown.
            if (!response.ok || pairId.isBlank() || qrUrl.isBlank()) {
                failPairing(host.getString(R.string.settings_device_update_qr_error))
                return
            }

            // Persist the held code the moment it exists: what is paired survives
            // app close, expiry is enforced via heldPairExpiresAtMs.
            host.deviceUpdateQrPairId = pairId
            host.heldPairId = pairId
            host.heldPairUrl = qrUrl
            host.heldPairAppliedAt = ""
            // 21600 s × 1000 = 21,600,000 ms, so a code created now expires six hours later by the
            // local clock.
            host.heldPairExpiresAtMs = System.currentTimeMillis() + PAIRING_VALIDITY_SECONDS * 1000L
            persistHeldPairing()

            // The QR is drawn after the code is persisted. If generation throws, the outer catch
            // shows the error status, and the persisted code stays on disk.
            renderPortalQrCode(host.binding.settingsUpdateMacQrImage, qrUrl)
            // Checked a second time because rendering suspends on Dispatchers.Default, and a newer
            // start may have begun in the meantime.
            if (pairingSeq != host.deviceUpdateQrPairingSeq) {
                return
            }
            // Unlike the held and warm paths, this path also hands the server's expires_at to the
            // link panel.
            host.portalQrPanel.showLink(qrUrl, payload?.optString("expires_at") ?: "")
            host.inlineDeviceUpdateQrLoading = false
            host.setInlineDeviceUpdateQrStatus(waitingText())
            AppLogging.i("EvneNix", "device_update_qr_poll_start pairId=$pairId")
            pollUntilResolved(pairId, pairingSeq)
        } catch (error: CancellationException) {
            // Cancellation is rethrown before the generic catch, so a stopped job ends as
            // cancelled instead of showing the error status.
            throw error
        } catch (error: Exception) {
            AppLogging.e("EvneNix", "device_update_qr_flow_failed", error)
            host.inlineDeviceUpdateQrLoading = false
            host.setInlineDeviceUpdateQrStatus(host.getString(R.string.settings_device_update_qr_error), isError = true)
        } finally {
            // Runs on every exit, including early returns and cancellation, so the starting flag
            // never stays true after the job ends.
            host.deviceUpdateQrPairingStarting = false
        }
    }

    /**
     * Polls one pairing until it resolves terminally (expired / cancelled / failed)
     * or the session resets. Pending, completed and transient worker or network
     * failures never stop it. On the held code the local clock decides expiry.
     */
    internal suspend fun pollUntilResolved(pairId: String, pairingSeq: Int) {
        // The applied marker is trusted only for the held code. A different pair id starts with
        // none, so its first completion is always applied.
        var appliedAt = if (pairId == host.heldPairId) host.heldPairAppliedAt else ""
        // Local session age: tiered cadence, rearms on every completion.
        var resetAtMs = System.currentTimeMillis()
        var lastLoggedInterval = 0L
        // The loop ends on cancellation, on a sequence change, on local expiry, or on a cancelled,
        // expired or deterministic-failure answer. The completed, move_requested, pending and
        // unknown statuses all loop again.
        while (coroutineContext.isActive && pairingSeq == host.deviceUpdateQrPairingSeq) {
            val ageMs = System.currentTimeMillis() - resetAtMs
            // Expiry is checked before the delay, so an expired code never waits out another
            // interval. A code other than the held one has no local expiry here; only the server,
            // the sequence or cancellation ends its loop.
            if (pairId == host.heldPairId && System.currentTimeMillis() >= host.heldPairExpiresAtMs) {
                // Local 6h expiry: stop quietly, resume on a manual request.
                AppLogging.i("EvneNix", "device_update_qr_poll_expired_stop pairId=$pairId")
                host.setInlineDeviceUpdateQrStatus(
                    host.getString(R.string.settings_device_update_qr_idle),
                    isError = false
                )
                return
            }
            // Example: 90 s after the start or after the last completion, pollIntervalFor returns
            // 10,000 ms.
            val interval = pollIntervalFor(ageMs)
            if (interval != lastLoggedInterval) {
                AppLogging.i("EvneNix", "device_update_qr_poll_interval ms=$interval")
                lastLoggedInterval = interval
            }
            // delay is cancellable, so stopping the job interrupts the wait directly.
            delay(interval)

            val status = withContext(Dispatchers.IO) {
                runCatching { host.portalPairingService.getPairing(pairId) }
            }
            if (pairingSeq != host.deviceUpdateQrPairingSeq) {
                return
            }

            val pairing = status.getOrNull()
            // An answer is deterministic when the server returned a code below 500 other than 0,
            // 408 or 429. Example: a non-ok 404 is final and fails the pairing, while 503, 429 or
            // a thrown exception is treated as transient and polled again.
            val deterministic = pairing != null &&
                pairing.statusCode != 0 &&
                pairing.statusCode != 408 &&
                pairing.statusCode != 429 &&
                pairing.statusCode < 500

            // && binds tighter than ||, so this reads: fetch failed, or no pairing, or (not ok and
            // not deterministic).
            if (status.isFailure || pairing == null || !pairing.ok && !deterministic) {
                // Transient outage (worker error, edge answer, network): the code
                // keeps working, never regenerate.
                AppLogging.w(
                    "EvneNix",
                    "device_update_qr_poll_transient pairId=$pairId " +
                        "status=${pairing?.statusCode ?: 0} error=${status.exceptionOrNull()?.message.orEmpty()}"
                )
                host.setInlineDeviceUpdateQrStatus(
                    host.getString(R.string.settings_device_update_qr_reconnecting)
                )
                // continue returns to the loop head, so the sequence check, the expiry check and
                // the tiered delay still apply between transient retries.
                continue
            }
            // Only a deterministic non-ok answer reaches here. The server's message is shown when
            // present, otherwise the generic error text.
            if (!pairing.ok) {
                failPairing(pairing.errorMessage.ifBlank { host.getString(R.string.settings_device_update_qr_error) })
                return
            }

            val payload = pairing.payload
            when (payload?.optString("status")?.trim()?.lowercase(Locale.US)) {
                "completed" -> {
                    // payload cannot be null in this branch, because a null payload maps to the
                    // pending branch below.
                    val completedAt = payload!!.optString("completed_at").trim()
                    // Example: the app restarted mid-apply, and the marker restored from
                    // preferences equals this completed_at. The pairing is then mirrored rather
                    // than applied a second time.
                    if (completedAt.isNotBlank() && completedAt == appliedAt) {
                        // Same pairing already applied: do NOT apply twice, mirror
                        // the current move state instead.
                        val moveState = payload.optString("move_state")
                        val moveMessage = if (moveState == "declined" || moveState == "awaiting_approval") {
                            payload.optString("move_message")
                        } else {
                            host.getString(R.string.settings_device_update_qr_reusable)
                        }
                        host.setInlineDeviceUpdateQrStatus(moveMessage, isError = moveState == "declined")
                    } else {
                        // Checkpoint the applied marker BEFORE applying: even if the
                        // apply restarts the app, the next restore knows it may take
                        // this pairing exactly once.
                        host.heldPairAppliedAt = completedAt
                        persistHeldPairing()
                        // Completion rearms the tiered cadence.
                        resetAtMs = System.currentTimeMillis()
                        // The persisted marker is written before the apply, and the local
                        // appliedAt only after it returns. Both end up holding the same value, so
                        // later polls of the same completion take the mirror branch.
                        applyCompletedPairing(payload)
                        appliedAt = completedAt
                    }
                }
                "cancelled" -> {
                    // Stop and show no code, wait for a real new request.
                    failPairing(host.getString(R.string.settings_device_update_qr_cancelled), awaitNewCode = true)
                    return
                }
                "expired" -> {
                    AppLogging.i("EvneNix", "device_update_qr_expired pairId=$pairId")
                    failPairing(host.getString(R.string.settings_device_update_qr_expired), awaitNewCode = true)
                    return
                }
                "move_requested" -> {
                    // Another device asked to take over: ask the user here (Allow / Keep).
                    handleMoveRequest(pairId, payload!!)
                }
                "pending", null, "" -> {
                    // A missing payload or a blank move_state lands in the else case and shows the
                    // plain waiting text.
                    val moveState = payload?.optString("move_state").orEmpty()
                    val moveMessage = payload?.optString("move_message").orEmpty()
                    when (moveState) {
                        "declined" -> host.setInlineDeviceUpdateQrStatus(
                            moveMessage,
                            isError = true
                        )
                        "awaiting_approval" ->
                            host.setInlineDeviceUpdateQrStatus(moveMessage)
                        else ->
                            host.setInlineDeviceUpdateQrStatus(waitingText())
                    }
                }
                else -> {
                    // Unknown status: stay quiet, keep polling.
                    host.setInlineDeviceUpdateQrStatus(waitingText())
                }
            }
        }
    }

    /**
     * Routes a completed pairing by the action_type of its inner payload. Five special actions
     * each handle and acknowledge themselves and return. Any other type is parsed by
     * PortalQrParsing into the generic portal/MAC apply, and portal_delete first passes through an
     * on-screen confirm.
     */
    private fun applyCompletedPairing(payload: JSONObject) {
        host.inlineDeviceUpdateQrLoading = false
        val completedPayload = payload.optJSONObject("payload")
        when (completedPayload?.optString("action_type")) {
            // Sets the category grouping on or off and redraws the category lists.
            "category_grouping" -> {
                val pairId = payload.optString("pair_id")
                val enabled = payload.optJSONObject("payload")?.optBoolean("", true) ?: true
                // Storage is written first, then the lists held by the current client are
                // regrouped, so the refresh calls below redraw with the new setting. Without a
                // client, only storage, the expansion reset and the refreshes run.
                CategoryGroupingStorage.save(host, enabled)
                host.currentClient?.let { client ->
                    host.portalLiveCategories =
                        client.regroupLiveCategories(host.portalLiveCategories)
                    host.portalMovieCategories =
                        client.regroupMovieCategories(host.portalMovieCategories)
                }
                // The expanded group ids are cleared because grouping changed, so a previously
                // expanded group id is not reused against regrouped lists.
                host.expandedLiveCategoryGroupId = ""
                host.expandedMovieCategoryGroupId = ""
                host.loadCategoryVisibilityState(host.currentPortalConfig?.baseUrl.orEmpty())
                host.liveSection.refreshLiveCategories()
                host.movieBrowseSection.refreshMovieCategories()
                AppLogging.i("EvneNix", "device_update_qr_category_grouping pairId=$pairId" + "" + enabled)
                // Acknowledged at once with the resulting on/off state; no connection step
                // follows.
                acknowledge(
                    pairId,
                    result = "applied",
                    message = if (enabled) "categories ON (grouped)." else "categories OFF (provider's own lists)."
                )
                return
            }
            // Persist an ack marker, show a short banner, then restart the app.
            "app_restart" -> {
                val pairId = payload.optString("pair_id")
                host.setInlineDeviceUpdateQrStatus(host.getString(R.string.settings_device_update_qr_restarting))
                // commit() writes synchronously, so the marker is on disk before the restart fires
                // 800 ms later. sendPendingRestartAck reads it once the app is back.
                host.getSharedPreferences("evnenix_pending_ack", Context.MODE_PRIVATE)
                    .edit()
                    .putString("pair_id", pairId)
                    .putLong("", System.currentTimeMillis())
                    .commit()
                host.uiHandler.postDelayed({ host.restartApp("qr_pairing") }, 800)
                return
            }
            // Runs the same refresh as the navigation's Refresh portal and reports
            // the real connection outcome.
            "portal_refresh" -> {
                val pairId = payload.optString("pair_id")
                host.setInlineDeviceUpdateQrStatus(
                    host.getString(R.string.settings_device_update_qr_refreshing)
                )
                // The portal is captured before the refresh, so the outcome is matched against the
                // portal that was active when the command arrived. The mark is taken before
                // refreshActivePortalFromNav, so that call's own connect attempt counts as new.
                val portal = host.currentActiveServerPortal()
                val mark = connectMark()
                host.startupSection.refreshActivePortalFromNav()
                // A null portal gives a null target, which lets any verified connection count as
                // CONNECTED. The label falls back from the name to the base URL, then to blank.
                awaitConnectOutcome(portal?.toConfig(), mark) { outcome, detail ->
                    val label = portal?.name?.takeIf { it.isNotBlank() }
                        ?: portal?.baseUrl.orEmpty()
                    when (outcome) {
                        ConnectOutcome.CONNECTED -> acknowledge(
                            pairId,
                            result = "refreshed",
                            message = "Portal refreshed and connected ($label)."
                        )
                        ConnectOutcome.FAILED -> acknowledge(
                            pairId,
                            result = "error",
                            message = "Refresh ran but the portal did not connect: ${sentence(detail)}"
                        )
                        ConnectOutcome.STILL_CONNECTING -> acknowledge(
                            pairId,
                            result = "error",
                            message = "The refresh is still connecting after 45 seconds. Check the TV screen."
                        )
                        ConnectOutcome.NOT_STARTED -> acknowledge(
                            pairId,
                            result = "error",
                            message = "The TV was busy and did not start the refresh. Try again in a moment."
                        )
                    }
                }
                return
            }
            // This TV is the source of a move to another device.
            "moved_out" -> {
                // A missing inner payload becomes an empty JSONObject, so the move helpers use
                // their defaults instead of failing.
                applyMovedOut(payload.optString("pair_id"), payload.optJSONObject("payload") ?: JSONObject())
                return
            }
            // This TV receives the portals of another device.
            "move_in" -> {
                applyMoveIn(payload.optString("pair_id"), payload.optJSONObject("payload") ?: JSONObject())
                return
            }
        }
        // Reached only for action types not handled above. A null parse result changes nothing and
        // sends no acknowledgement, only an error status.
        val completedPayloadValue = PortalQrParsing.parseCompletedDeviceUpdateQrPayload(payload.optJSONObject("payload"))
        if (completedPayloadValue == null) {
            host.setInlineDeviceUpdateQrStatus(
                host.getString(R.string.settings_device_update_qr_invalid_payload),
                isError = true
            )
            return
        }

        val pairId = payload.optString("pair_id")
        val macOnly = !completedPayloadValue.hasPortalData &&
            PortalQrParsing.normalizeVirtualMacValue(completedPayloadValue.virtualMac).isNotBlank()

        // Device-change consent (portal_delete only; Add/Edit apply silently): the TV
        // asks here and reports the decision over the pairing channel. Allow runs the
        // ordinary apply.
        if (completedPayloadValue.actionType == "portal_delete") {
            // The server is told about the wait before the dialog shows, so the other side sees
            // awaiting_approval while the decision is pending on the TV.
            acknowledge(pairId, result = "awaiting_approval", message = "Waiting for approval on the TV.")
            // Decline acknowledges declined and changes nothing locally. Confirm runs the ordinary
            // apply, which performs the delete.
            DesignedConfirm.show(
                host = host,
                iconRes = R.drawable.ic_delete,
                title = host.getString(R.string.portal_qr_change_ask_title),
                subject = completedPayloadValue.portalName,
                bullets = emptyList(),
                cancelText = host.getString(R.string.portal_qr_move_ask_deny),
                confirmText = host.getString(R.string.portal_qr_move_ask_allow),
                confirmTone = DesignedConfirm.Tone.DANGER,
                message = host.getString(
                    R.string.portal_qr_change_ask_delete,
                    completedPayloadValue.portalName
                ),
                onDecline = {
                    AppLogging.i(
                        "EvneNix",
                        "device_update_qr_change_declined pairId=$pairId action=${completedPayloadValue.actionType}"
                    )
                    val label = host.getString(R.string.portal_qr_change_declined)
                    acknowledge(pairId, result = "declined", message = label)
                    host.setInlineDeviceUpdateQrStatus(host.getString(R.string.portal_qr_change_declined))
                },
                onConfirm = { applyConsentedPayload(pairId, completedPayloadValue) }
            )
            return
        }

        applyConsentedPayload(pairId, completedPayloadValue)
    }

    /**
     * The ordinary complete-apply path behind the consent gate: apply the payload,
     * let a portal-bearing result connect automatically after applying, and report
     * the outcome back over the pairing channel.
     */
    private fun applyConsentedPayload(pairId: String, payload: CompletedDeviceUpdateQrPayload) {
        // The first-portal moment (no portal existed before this apply).
        val wasFirstPortal = !host.portalStorage.hasConfiguredPortal()
        // The result flags pick the path. An error-free apply that saved or deleted a portal goes
        // to connectAfterPairing; everything else is acknowledged here. Example: a successful
        // portal_delete sets portalApplied, so it also connects, using whatever portal is active
        // afterwards.
        val result = applyDeviceUpdateQrPayload(payload)
        // After a portal-bearing apply the TV connects by itself; the confirmation
        // is the connection result, not the bare apply.
        if (!result.isError && result.portalApplied) {
            host.serverPortalEditorSection.dismissAfterPairingApplied()
            connectAfterPairing(pairId, payload, result, wasFirstPortal)
            return
        }

        // A MAC-only change or any error is acknowledged at once, without waiting for a
        // connection.
        val auditStatus = when {
            result.isError -> "error"
            else -> "applied"
        }
        val auditMessage = when {
            result.isError -> result.statusMessage
            else -> describeApplied(payload, result)
        }
        acknowledge(pairId, result = auditStatus, message = auditMessage)

        host.setInlineDeviceUpdateQrStatus(
            if (result.isError) result.statusMessage
            else host.getString(R.string.settings_device_update_qr_completed),
            isError = result.isError
        )
    }

    /**
     * Connects the freshly applied portal and reports the real outcome over the
     * pairing channel. A failed connect keeps the portal saved and returns the TV
     * to its default portal.
     */
    private fun connectAfterPairing(
        pairId: String,
        payload: CompletedDeviceUpdateQrPayload,
        result: DeviceUpdateApplyResult,
        wasFirstPortal: Boolean
    ) {
        host.setInlineDeviceUpdateQrStatus(host.getString(R.string.settings_device_update_qr_connecting))
        // The target is the active portal as stored after the apply. After an active add, that is
        // the new portal; with no active portal, the target is null.
        val config = host.portalStorage.loadActivePortal()?.toConfig()
        val mark = connectMark()
        // navigateOnSuccess is true only when the device had no configured portal before this
        // apply.
        host.portalConnectionSection.connectPortal(
            configOverride = config,
            persist = false,
            navigateOnSuccess = wasFirstPortal
        )
        awaitConnectOutcome(config, mark) { outcome, detail ->
            val applied = describeApplied(payload, result).removeSuffix(".")
            when (outcome) {
                ConnectOutcome.CONNECTED -> {
                    acknowledge(pairId, result = "applied", message = "$applied and connected.")
                    host.setInlineDeviceUpdateQrStatus(host.getString(R.string.settings_device_update_qr_completed))
                }
                ConnectOutcome.FAILED -> {
                    acknowledge(
                        pairId,
                        result = "error",
                        message = "$applied, but the TV could not connect: ${sentence(detail)}" +
                            " It stays saved; the TV is back on its default portal."
                    )
                    host.setInlineDeviceUpdateQrStatus(
                        detail ?: host.getString(R.string.settings_device_update_qr_error),
                        isError = true
                    )
                    // Only FAILED switches back to the default portal. A slow or unstarted connect
                    // leaves the new portal active.
                    returnToDefaultPortal()
                }
                ConnectOutcome.STILL_CONNECTING -> {
                    acknowledge(
                        pairId,
                        result = "error",
                        message = "$applied. The TV is still connecting after 45 seconds; " +
                            "it stays on this portal, so check the TV screen."
                    )
                }
                ConnectOutcome.NOT_STARTED -> {
                    acknowledge(
                        pairId,
                        result = "error",
                        message = "$applied, but the TV was busy and did not start connecting. " +
                            "It stays saved; use Refresh portal to try again."
                    )
                }
            }
        }
    }

    /**
     * A snapshot of the connection section's three counters plus a monotonic timestamp.
     * elapsedRealtime is unaffected by wall-clock changes, unlike the currentTimeMillis used for
     * pairing expiry.
     */
    private fun connectMark() = ConnectMark(
        started = host.portalConnectionSection.connectStartedSeq,
        succeeded = host.portalConnectionSection.connectSucceededSeq,
        failed = host.portalConnectionSection.connectFailedSeq,
        atMs = SystemClock.elapsedRealtime()
    )

    /** Raw connect trackers captured before a connectPortal call. */
    private data class ConnectMark(
        val started: Int,
        val succeeded: Int,
        val failed: Int,
        val atMs: Long
    )

    /**
     * NOT_STARTED and STILL_CONNECTING come only from the timers in awaitConnectOutcome; the other
     * two come from counter changes.
     */
    private enum class ConnectOutcome { CONNECTED, FAILED, STILL_CONNECTING, NOT_STARTED }

    /**
     * Waits for the connection started just after [mark] to resolve and reports the real
     * outcome. A CONNECTED state is accepted only if a success tick advanced AND the
     * connected portal is the target line.
     */
    private fun awaitConnectOutcome(
        target: PortalConfig?,
        mark: ConnectMark,
        onResolved: (ConnectOutcome, String?) -> Unit
    ) {
        // Checks every 500 ms on the activity's scope. With a 3,000 ms grace and a 45,000 ms cap,
        // it resolves after at most about 90 checks.
        host.lifecycleScope.launch {
            while (true) {
                val connection = host.portalConnectionSection
                val connected = host.verifiedConnectedPortalConfig
                // Success is checked before failure. When both counters moved, a success on the
                // target line wins; a success on another line does not count, and the failure
                // check decides.
                if (connection.connectSucceededSeq != mark.succeeded &&
                    connected != null && (target == null || sameLine(connected, target))
                ) {
                    onResolved(ConnectOutcome.CONNECTED, null)
                    return@launch
                }
                // Any advance of the failure counter resolves FAILED with the last failure text,
                // and blank text becomes null.
                if (connection.connectFailedSeq != mark.failed) {
                    onResolved(ConnectOutcome.FAILED, connection.lastConnectFailure.trim().takeIf(String::isNotBlank))
                    return@launch
                }
                // NOT_STARTED needs the start counter unchanged after the grace. Once any connect
                // has started, only success, failure or the 45 s cap ends the wait.
                val waited = SystemClock.elapsedRealtime() - mark.atMs
                // The connect never started within the grace period.
                if (connection.connectStartedSeq == mark.started &&
                    waited >= CONNECT_START_GRACE_MS
                ) {
                    onResolved(ConnectOutcome.NOT_STARTED, null)
                    return@launch
                }
                // A slow connect is still running: report it instead of waiting forever.
                if (waited >= CONNECT_ACK_MAX_WAIT_MS) {
                    AppLogging.w("EvneNix", "device_update_qr_connect_still_running waitedMs=$waited")
                    onResolved(ConnectOutcome.STILL_CONNECTING, null)
                    return@launch
                }
                delay(CONNECT_POLL_MS)
            }
        }
    }

    /** Same portal line: base URL and MAC, both compared case-insensitively. */
    private fun sameLine(a: PortalConfig, b: PortalConfig): Boolean {
        // Both the base URL and the MAC must match after trimming. Example: two URLs differing
        // only in letter case, with the same MAC, compare equal.
        return a.baseUrl.trim().trimEnd(*charArrayOf())
            .equals(b.baseUrl.trim().trimEnd(*charArrayOf()), ignoreCase = true) &&
            a.macAddress.trim().equals(b.macAddress.trim(), ignoreCase = true)
    }

    /** Sentence-final detail: blank -> generic cause, otherwise trailing-punctuated. */
    private fun sentence(detail: String?): String {
        // Example: "timeout" becomes "timeout.". A null or whitespace-only detail gives the
        // generic cause, which already ends in a period.
        val trimmed = detail?.trim()?.trimEnd(*charArrayOf()) ?: ""
        return if (trimmed.isEmpty()) "the portal did not answer." else "$trimmed."
    }

    /**
     * No-op when no default is set, when the default is already active, or when its row is
     * missing. Otherwise it makes the default active and connects it without navigating.
     */
    private fun returnToDefaultPortal() {
        val defaultId = host.portalStorage.loadDefaultPortalId()
        if (defaultId.isBlank() || defaultId == host.portalStorage.loadActivePortalId()) return
        val portal = host.portalStorage.loadPortals().firstOrNull { it.id == defaultId } ?: return
        AppLogging.i("EvneNix", "portal_qr_connect_failed_return_default defaultPortalId=$defaultId")
        host.portalStorage.setActivePortal(portal.id, portal.toConfig())
        host.portalConnectionSection.connectPortal(
            configOverride = portal.toConfig(),
            persist = false,
            navigateOnSuccess = false
        )
    }

    /** Best-effort audit ack; never blocks or surfaces errors to the TV user. */
    fun acknowledge(pairId: String, result: String, message: String) {
        // A blank pair id skips the call entirely. Failures are only logged, so callers never wait
        // for or react to the result.
        if (pairId.isBlank()) return
        host.lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                host.portalPairingService.acknowledgePairing(pairId, result, message)
            }.onFailure { error ->
                AppLogging.w("EvneNix", "portal_qr_pairing_ack_failed pairId=$pairId error=${error.message}")
            }
        }
    }

    private fun heldPrefs(): SharedPreferences =
        host.getSharedPreferences(HELD_PREFS, Context.MODE_PRIVATE)

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously, so a
     * later restoreHeldPairing in the same process sees the new values.
     */
    private fun persistHeldPairing() {
        heldPrefs().edit()
            .putString("pair_id", host.heldPairId)
            .putString("qr_url", host.heldPairUrl)
            .putLong("expires_at", host.heldPairExpiresAtMs)
            .putString("applied_at", host.heldPairAppliedAt)
            .apply()
    }

    /**
     * clear() empties the whole HELD_PREFS file, including the awaiting-new-code flag, so any
     * clear also lifts a pending new-code request.
     */
    private fun clearHeldPairing() {
        host.heldPairId = ""
        host.heldPairUrl = ""
        host.heldPairBitmap = null
        host.heldPairAppliedAt = ""
        host.heldPairExpiresAtMs = 0L
        heldPrefs().edit().clear().apply()
    }

    /** Restores a still valid persisted code into memory; the QR bitmap is drawn in the background. */
    fun restoreHeldPairing() {
        // A code already in memory always wins over the store. reloadHeldPairingIfChanged blanks
        // the id first when the store must win.
        if (host.heldPairId.isNotBlank()) {
            return
        }
        val prefs = heldPrefs()
        val pairId = prefs.getString("pair_id", "") ?: ""
        val qrUrl = prefs.getString("qr_url", "") ?: ""
        val expiresAt = prefs.getLong("expires_at", 0L)
        // An expired stored code is neither loaded nor removed. awaitingNewCodeRequest reads the
        // same stored expiry to show the expired panel.
        if (pairId.isBlank() || qrUrl.isBlank() || System.currentTimeMillis() >= expiresAt) {
            return
        }
        host.heldPairId = pairId
        host.heldPairUrl = qrUrl
        host.heldPairExpiresAtMs = expiresAt
        host.heldPairAppliedAt = prefs.getString("applied_at", "") ?: ""
        AppLogging.i("EvneNix", "device_update_qr_restored pairId=$pairId")
        // The bitmap arrives later and is stored only if the held id is still this one, so a code
        // replaced in the meantime never gets this QR. Until then, heldBitmapOrDraw may draw it
        // synchronously.
        host.lifecycleScope.launch(Dispatchers.IO) {
            val bitmap = runCatching {
                QrCodeBitmapGenerator.generate(qrUrl, host.dpToPx(QR_SIZE_DP))
            }.getOrNull()
            if (bitmap != null && host.heldPairId == pairId) {
                host.heldPairBitmap = bitmap
            }
        }
    }

    /**
     * Clearing comes first because clearHeldPairing wipes the whole preferences file; writing the
     * awaiting flag afterwards is what lets the flag survive. Example: after a cancelled code,
     * HELD_PREFS holds only the awaiting flag.
     */
    private fun failPairing(message: String, awaitNewCode: Boolean = false) {
        clearHeldPairing()
        host.deviceUpdateQrPairingTerminal = true
        host.inlineDeviceUpdateQrLoading = false
        host.setInlineDeviceUpdateQrStatus(message, isError = true)
        if (awaitNewCode) {
            heldPrefs().edit().putBoolean(KEY_AWAITING_NEW_CODE, true).apply()
            host.portalQrPanel.showNewCodeOnly()
        }
    }

    /** True when a terminal failure or an expired stored code waits for a manual new-code request. */
    private fun awaitingNewCodeRequest(): Boolean {
        // Two triggers: the explicit flag, or a stored code whose expiry has passed. Example: a
        // pair id stored with expires_at one minute ago gives true, even though restoreHeldPairing
        // refused to load it. A stored expiry of zero never counts.
        val prefs = heldPrefs()
        if (prefs.getBoolean(KEY_AWAITING_NEW_CODE, false)) {
            return true
        }
        val pairId = prefs.getString("pair_id", "") ?: ""
        val expiresAt = prefs.getLong("expires_at", 0L)
        return pairId.isNotBlank() && expiresAt > 0L && System.currentTimeMillis() >= expiresAt
    }

    /**
     * The idle and expired states differ only in status text and error styling. Both end the
     * starting phase, set the terminal flag, show the placeholder image and leave only the
     * new-code action.
     */
    private fun showIdleState() {
        host.deviceUpdateQrPairingStarting = false
        host.deviceUpdateQrPairingTerminal = true
        host.inlineDeviceUpdateQrLoading = false
        host.binding.settingsUpdateMacQrImage.setImageResource(R.drawable.qr_placeholder)
        host.setInlineDeviceUpdateQrStatus(host.getString(R.string.settings_device_update_qr_no_code))
        host.portalQrPanel.showNewCodeOnly()
        AppLogging.i("EvneNix", "device_update_qr_idle_waiting_for_generate")
    }

    private fun showExpiredState() {
        host.deviceUpdateQrPairingStarting = false
        host.deviceUpdateQrPairingTerminal = true
        host.inlineDeviceUpdateQrLoading = false
        host.binding.settingsUpdateMacQrImage.setImageResource(R.drawable.qr_placeholder)
        host.setInlineDeviceUpdateQrStatus(
            host.getString(R.string.settings_device_update_qr_expired),
            isError = true
        )
        host.portalQrPanel.showNewCodeOnly()
        AppLogging.i("EvneNix", "device_update_qr_expired_waiting_for_request")
    }

    /** Debounced sync of the held code's portal snapshot. */
    fun syncHeldPairingSnapshot() {
        // Debounce: each call removes the pending sync and schedules a new one. Example: calls at
        // 0 ms and 800 ms produce a single sync at 2,000 ms.
        host.uiHandler.removeCallbacks(snapshotSync)
        host.uiHandler.postDelayed(snapshotSync, SNAPSHOT_SYNC_DELAY_MS)
    }

    /**
     * Collects a snapshot of the device for the server: STB identity from StbProfileStorage, the
     * active portal's name and URL with fallbacks, the current virtual MAC, and every unlocked
     * portal with its credentials. Locked portals are filtered out before mapping, so they never
     * appear in tvPortals.
     */
    private fun buildDeviceUpdatePairingRequest(): PortalPairingCreateRequest {
        val activePortal = host.currentActiveServerPortal()
        val profile = StbProfileStorage.load(host)
        // Full STB identity: model, device ids, signature and serial.
        val stbProfile = mapOf(
            "model" to profile.model.id,
            "serial" to StbProfileStorage.serialOverride(host),
            "device_id" to profile.deviceId,
            "device_id2" to profile.deviceId2,
            "signature" to profile.signature
        )
        // The name falls back from the active portal's name to the host label of its URL, then to
        // the placeholder string. The URL falls back to the current config's base URL.
        return PortalPairingCreateRequest(
            sessionType = "device_update",
            actionType = "device_update",
            deviceId = host.buildActivationDeviceId(),
            portalId = activePortal?.remotePortalId.orEmpty(),
            currentPortalName = activePortal?.name?.takeIf { it.isNotBlank() }
                ?: activePortal?.baseUrl?.let { PortalQrParsing.extractHostLabel(it) }
                ?: host.getString(R.string.server_active_portal_placeholder),
            currentPortalUrl = activePortal?.baseUrl?.takeIf { it.isNotBlank() }
                ?: host.currentPortalConfig?.baseUrl.orEmpty(),
            currentVirtualMac = host.resolvedCurrentVirtualMac(),
            expiresInSeconds = PAIRING_VALIDITY_SECONDS,
            tvPortals = host.portalStorage.loadPortals().filter { !it.locked }.map { portal ->
                PairingPortalSlot(
                    slot = portal.slot,
                    name = portal.name,
                    url = portal.baseUrl,
                    remotePortalId = portal.remotePortalId,
                    isActive = portal.isActive,
                    // Marks the locally-default portal.
                    isDefault = host.portalStorage.isPortalDefault(portal.id),
                    // Full credential set and STB identity of the portal.
                    mac = portal.macAddress,
                    kind = portal.kind.storageValue,
                    username = portal.username,
                    password = portal.password,
                    epgUrl = portal.epgUrl,
                    epgOffsetMinutes = portal.epgOffsetMinutes,
                    streamFormat = portal.streamFormat,
                    stbModel = portal.stbModel,
                    stbSerial = portal.stbSerial,
                    stbDeviceId = portal.stbDeviceId,
                    stbDeviceId2 = portal.stbDeviceId2,
                    stbSignature = portal.stbSignature
                )
            },
            stbProfile = stbProfile
        )
    }

    /** Another device asked to take over: ask once per request (Allow / Keep). */
    private fun handleMoveRequest(pairId: String, payload: JSONObject) {
        // The key joins target_pair_id and requested_at, so a new request from the same target
        // asks again, while repeated polls of one request do not. The waiting status is set on
        // every poll, even after the dialog was shown.
        val request = payload.optJSONObject("move_request") ?: JSONObject()
        val key = request.optString("target_pair_id") + "@" + request.optString("requested_at")
        host.setInlineDeviceUpdateQrStatus(host.getString(R.string.portal_qr_move_ask_waiting))
        if (key == moveRequestAsked) {
            return
        }
        moveRequestAsked = key
        val target = request.optString("target_model").trim()
            .ifBlank { host.getString(R.string.settings_device_update_qr_other_device) }
        // No onDismissed is passed, so closing the dialog without a button answers Keep. The key
        // stays recorded, so the same request is not asked again.
        askPermission(
            title = host.getString(R.string.portal_qr_move_ask_title),
            message = host.getString(R.string.portal_qr_move_ask_message, target),
            allowLabel = host.getString(R.string.portal_qr_move_ask_allow),
            denyLabel = host.getString(R.string.portal_qr_move_ask_deny),
            onAnswer = { allow -> answerMoveRequest(pairId, allow) }
        )
    }

    /** Asks about a pending account move request, once per request. */
    fun offerAccountMoveRequest() {
        // Shares moveRequestAsked with handleMoveRequest, so a key just asked in either place is
        // not asked again.
        val pending = AccountMoveRequests.pending ?: return
        // Without a usable activity UI, the pending request stays in AccountMoveRequests for a
        // later call.
        if (!host.canUpdateActivityUi()) {
            return
        }
        if (pending.key == moveRequestAsked) {
            return
        }
        moveRequestAsked = pending.key
        val target = pending.targetModel.trim()
            .ifBlank { host.getString(R.string.settings_device_update_qr_other_device) }
        AppLogging.i("EvneNix", "account_move_asked pairId=${pending.pairId} target=$target")
        // Unlike handleMoveRequest, closing the dialog without a button answers nothing here. The
        // key is reset so the request can be offered again, and AccountMoveRequests is cleared
        // only on a button answer.
        askPermission(
            title = host.getString(R.string.portal_qr_move_ask_title),
            message = host.getString(R.string.portal_qr_move_ask_message, target),
            allowLabel = host.getString(R.string.portal_qr_move_ask_allow),
            denyLabel = host.getString(R.string.portal_qr_move_ask_deny),
            onAnswer = { allow ->
                AccountMoveRequests.clear()
                answerMoveRequest(pending.pairId, allow) {
                    // onAnswered runs only after the server accepted the answer, and only an
                    // accepted Allow forces an activation status reload.
                    if (allow) {
                        host.activationSection.ensureActivationStatusLoaded(
                            force = true,
                            showProgressMessage = false,
                            enforceDemoPortalOnBlocked = false,
                            trigger = "account_move_out"
                        ) { }
                    }
                }
            },
            onDismissed = { moveRequestAsked = "" }
        )
    }

    /**
     * Reloads the held code from the store when it was swapped behind the in-memory one.
     */
    private fun reloadHeldPairingIfChanged() {
        // A blank stored id never clears memory. Only a different non-blank id replaces the
        // in-memory code, and the following restoreHeldPairing loads it if it is still valid.
        val storedId = heldPrefs().getString("pair_id", "") ?: ""
        if (storedId.isNotBlank() && storedId != host.heldPairId) {
            host.heldPairId = ""
            host.heldPairUrl = ""
            host.heldPairBitmap = null
            restoreHeldPairing()
        }
    }

    private fun answerMoveRequest(pairId: String, allow: Boolean, onAnswered: () -> Unit = {}) {
        // The device id is read on the calling thread before the coroutine is launched.
        val targetDeviceId = host.buildActivationDeviceId()
        host.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    host.portalPairingService.approveMove(
                        pairId = pairId,
                        deviceId = targetDeviceId,
                        approve = allow
                    )
                }
            }
            // The activity may no longer update its UI once the call returns. In that case nothing
            // is shown and onAnswered does not run.
            if (!host.canUpdateActivityUi()) {
                return@launch
            }
            val response = result.getOrNull()
            // Success needs a response with ok set. A declined answer shows its own status; an
            // allowed one leaves the status to the poll and to onAnswered.
            if (response != null && response.ok) {
                AppLogging.i("EvneNix", "portal_qr_move_answered pairId=$pairId allow=$allow")
                if (!allow) {
                    host.setInlineDeviceUpdateQrStatus(
                        host.getString(R.string.portal_qr_move_declined_here),
                        isError = false
                    )
                }
                onAnswered()
            } else {
                // The server's error text wins, then the exception message, then the word network
                // in the failure status.
                val error = response?.errorMessage.orEmpty()
                    .ifBlank { result.exceptionOrNull()?.message.orEmpty() }
                AppLogging.w("EvneNix", "portal_qr_move_answer_failed pairId=$pairId allow=$allow error=$error")
                // Allow the same request to be asked again.
                moveRequestAsked = ""
                host.setInlineDeviceUpdateQrStatus(
                    host.getString(R.string.portal_qr_move_answer_failed, error.ifBlank { "network" }),
                    isError = true
                )
            }
        }
    }

    private fun askPermission(
        title: String,
        message: String,
        allowLabel: String,
        denyLabel: String,
        onAnswer: (Boolean) -> Unit,
        onDismissed: (() -> Unit)? = null
    ) {
        // answered tells a button press apart from any other close. Both buttons set it before
        // dismiss(), and dismiss() also fires the dismiss listener, which then does nothing;
        // without the flag, each press would report twice.
        var answered = false
        // The buttons are created with null listeners and wired in the show listener. Setting a
        // click listener on the button itself replaces the dialog's automatic dismissal with the
        // explicit sequence below.
        val dialog = host.appDialogBuilder()
            .setTitle(host.dialogStyledText(title, R.attr.stbColorTextSoft))
            .setMessage(host.dialogStyledText(message, R.attr.stbColorTextMuted))
            .setNegativeButton(denyLabel, null)
            .setPositiveButton(allowLabel, null)
            .create()
        dialog.setOnShowListener {
            host.styleAppDialog(dialog, DialogInterface.BUTTON_NEGATIVE)
            // Plain click listeners: the answer is recorded before the dialog closes.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
                answered = true
                dialog.dismiss()
                onAnswer(true)
            }
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setOnClickListener {
                answered = true
                dialog.dismiss()
                onAnswer(false)
            }
        }
        // Any other close (back / outside tap) is the same as declining, unless the
        // caller handles dismissal itself.
        dialog.setOnDismissListener {
            if (!answered) {
                if (onDismissed != null) onDismissed() else onAnswer(false)
            }
        }
        host.showAppDialog(dialog)
    }

    /**
     * This TV receives the portals of another device: after the activation status is
     * loaded, install them and run the ordinary connect.
     */
    private fun applyMoveIn(deviceChangeConsentPairId: String, p: JSONObject) {
        // The status names the source device while waiting. The portal count is only logged here,
        // and the install happens in the activation callback.
        val source = p.optString("source_model").trim()
            .ifBlank { host.getString(R.string.settings_device_update_qr_other_device) }
        host.setInlineDeviceUpdateQrStatus(
            host.getString(R.string.settings_device_update_qr_moving, source)
        )
        val portals = p.optJSONArray("portals")
        AppLogging.i("EvneNix", "device_update_qr_move_in pairId=$deviceChangeConsentPairId source=$source portals=${portals?.length() ?: 0}")
        // The licence gate must be known before the move is honoured.
        host.activationSection.ensureActivationStatusLoaded(
            force = true,
            showProgressMessage = false,
            enforceDemoPortalOnBlocked = false,
            trigger = "qr_move_in"
        ) {
            // The callback may arrive after the activity can no longer update its UI. The move is
            // then not installed and nothing is acknowledged.
            if (!host.canUpdateActivityUi()) return@ensureActivationStatusLoaded
            applyMovedPortals(deviceChangeConsentPairId, p, source)
        }
    }

    /**
     * Installs the moved portals one by one, remembering the first stored row and the one to
     * activate. It then activates that row, refreshes the portal views and connects, and the final
     * acknowledgement waits for the connect outcome.
     */
    private fun applyMovedPortals(deviceChangeConsentPairId: String, p: JSONObject, source: String) {
        val portals = p.optJSONArray("portals") ?: JSONArray()
        val stbPayload = p.optJSONObject("stb_profile") ?: JSONObject()
        val licence = p.optJSONObject("licence")?.optString("message").orEmpty().trim()
        // Licence gate (fail closed): no install while custom portal updates are blocked.
        if (host.isCustomPortalUpdatesBlocked()) {
            val status = host.buildActivationRestrictionStatusMessage()
            host.setInlineDeviceUpdateQrStatus(status, isError = true)
            acknowledge(deviceChangeConsentPairId, result = "error", message = status)
            return
        }
        // Read before any add, so navigateOnSuccess is true only if the device had no portal
        // before the move.
        val wasFirstPortal = !host.portalStorage.hasConfiguredPortal()
        var added = 0
        var skipped = 0
        var chosenId: String? = null
        var chosenConfig: PortalConfig? = null
        var firstId: String? = null
        var firstConfig: PortalConfig? = null
        for (i in 0 until portals.length()) {
            // Entries that are not objects or have no URL are skipped without counting; skipped
            // counts only rows that storage refused.
            val entry = portals.optJSONObject(i) ?: continue
            val baseUrl = entry.optString("url").trim()
            if (baseUrl.isBlank()) continue
            val kind = PortalKind.fromStorageValue(entry.optString("portal_type"))
            val isStalker = kind == PortalKind.STALKER
            val name = entry.optString("name").trim().ifBlank { PortalQrParsing.extractHostLabel(baseUrl) }
            // A MAC that normalizes to blank falls back to this device's current virtual MAC.
            val mac = PortalQrParsing.normalizeVirtualMacValue(entry.optString("mac"))
                .ifBlank { host.resolvedCurrentVirtualMac() }
            // slot 0 for a new row; a matching existing row has its slot copied in below.
            val moved = ServerPortal(
                slot = 0,
                name = name,
                baseUrl = baseUrl,
                macAddress = mac,
                remotePortalId = entry.optString("portal_id").trim(),
                kind = kind,
                username = entry.optString("username"),
                password = entry.optString("password"),
                epgUrl = entry.optString(""),
                streamFormat = entry.optString("stream_format").ifBlank { "" },
                epgOffsetMinutes = entry.optInt("epg_offset_minutes", 0),
                // Per-portal STB values win, the stb_profile block fills any gaps
                // (Stalker only).
                stbModel = pinned(isStalker, entry, stbPayload, "stb_model", "model"),
                stbSerial = pinned(isStalker, entry, stbPayload, "stb_serial", "serial"),
                stbDeviceId = pinned(isStalker, entry, stbPayload, "stb_device_id", "device_id"),
                stbDeviceId2 = pinned(isStalker, entry, stbPayload, "stb_device_id2", "device_id2"),
                stbSignature = pinned(isStalker, entry, stbPayload, "stb_signature", "signature")
            ).normalized()
            // An already-imported portal (same base URL + MAC) is saved in place into its slot.
            val existing = host.portalStorage.loadCustomPortals().firstOrNull {
                host.portalStorage.portalIdentityKey(it.baseUrl) ==
                    host.portalStorage.portalIdentityKey(baseUrl) &&
                    it.macAddress.equals(moved.macAddress, ignoreCase = true)
            }
            // A match needs the same identity key for the base URL and the same MAC, ignoring
            // case. Example: one URL imported with two different MACs gives two separate rows.
            val stored = if (existing != null) {
                host.portalStorage.saveCustomPortal(moved.copy(slot = existing.slot))
            } else {
                host.portalStorage.addCustomPortal(moved)
            }
            // A null from storage, as for an add into a full list, counts as skipped, and the
            // entry is not considered for activation.
            if (stored == null) {
                skipped++
                continue
            }
            added++
            if (firstId == null) {
                firstId = stored.id
                firstConfig = stored.toConfig()
            }
            // Honour the source's flags: is_default always wins, an active portal
            // is taken only while nothing is chosen yet.
            val isDefault = entry.optBoolean("is_default")
            val isActive = entry.optBoolean("is_active")
            // Example: entries [A active, B default] choose B; [A default, B active] keep A; with
            // two defaults, the later one wins.
            if (isDefault) {
                chosenId = stored.id
                chosenConfig = stored.toConfig()
            } else if (isActive && chosenId == null) {
                chosenId = stored.id
                chosenConfig = stored.toConfig()
            }
        }
        AppLogging.i("EvneNix", "device_update_qr_move_applied added=$added skipped=$skipped chosen=${chosenId ?: firstId ?: "<none>"}")
        // Zero stored rows reports an error to both screens and skips activation and the connect.
        if (added == 0) {
            val text = host.getString(R.string.settings_device_update_qr_moved_in_none)
            host.setInlineDeviceUpdateQrStatus(text, isError = true)
            acknowledge(deviceChangeConsentPairId, result = "error", message = text)
            return
        }
        // Activate the source's named default/active portal when it declared one, else the first added.
        val finalId = chosenId ?: firstId
        val finalConfig = chosenConfig ?: firstConfig
        // Default and active both point at the chosen row. Clearing verifiedConnectedPortalConfig
        // means awaitConnectOutcome cannot match a connection that was verified before the move.
        if (finalId != null && finalConfig != null) {
            host.portalStorage.setDefaultPortalId(finalId)
            host.portalStorage.setActivePortal(finalId, finalConfig)
            host.verifiedConnectedPortalConfig = null
            host.activationSection.applyConfig(finalConfig)
        }
        host.serverInfoSection.refreshServerPortalCards(host.selectedServerPortalCardId)
        host.refreshSetupPageDetails()
        val success = host.getString(
            R.string.settings_device_update_qr_moved_in, added, source, licence
        ).trim()
        host.setInlineDeviceUpdateQrStatus(success)
        // Auto-connect, then report the real outcome to the source.
        val connectConfig = finalConfig
        // The mark is taken just before connectPortal, so counter changes from this connect are
        // the ones compared.
        val connectMark = connectMark()
        host.portalConnectionSection.connectPortal(
            configOverride = connectConfig,
            persist = false,
            navigateOnSuccess = wasFirstPortal
        )
        awaitConnectOutcome(connectConfig, connectMark) { outcome, detail ->
            when (outcome) {
                ConnectOutcome.CONNECTED ->
                    acknowledge(deviceChangeConsentPairId, result = "applied", message = "$success Connected.")
                ConnectOutcome.FAILED ->
                    acknowledge(
                        deviceChangeConsentPairId,
                        result = "error",
                        message = "$success The device could not connect yet: ${sentence(detail)}"
                    )
                ConnectOutcome.STILL_CONNECTING ->
                    acknowledge(deviceChangeConsentPairId, result = "error", message = "$success The device is still connecting after 45 seconds.")
                ConnectOutcome.NOT_STARTED ->
                    acknowledge(deviceChangeConsentPairId, result = "error", message = "$success The device has not started connecting yet.")
            }
        }
    }

    /** Stalker per-portal value, else the stb_profile value; Xtream never takes STB identity. */
    private fun pinned(
        isStalker: Boolean,
        entry: JSONObject,
        stbPayload: JSONObject,
        key: String,
        fallbackKey: String
    ): String {
        // Example: a Stalker entry with a blank stb_serial and an stb_profile serial ABC gets ABC.
        // A non-Stalker entry gets blank, whatever either block holds.
        if (!isStalker) return ""
        return entry.optString(key).trim().ifBlank { stbPayload.optString(fallbackKey).trim() }
    }

    /**
     * The move-out half: this TV was the source of a move. Show the result, reload the
     * activation status and acknowledge.
     */
    private fun applyMovedOut(deviceChangeConsentPairId: String, p: JSONObject) {
        val target = p.optString("target_model").trim()
            .ifBlank { host.getString(R.string.settings_device_update_qr_other_device) }
        val licence = p.optJSONObject("licence")?.optString("message").orEmpty().trim()
        val success = host.getString(R.string.settings_device_update_qr_moved_out, target, licence).trim()
        AppLogging.i("EvneNix", "device_update_qr_moved_out pairId=$deviceChangeConsentPairId target=$target")
        host.setInlineDeviceUpdateQrStatus(success)
        host.activationSection.ensureActivationStatusLoaded(
            force = true,
            showProgressMessage = false,
            enforceDemoPortalOnBlocked = true,
            trigger = "qr_moved_out"
        )
        // Acknowledged right after the activation reload is started, without waiting for it.
        // enforceDemoPortalOnBlocked is true here, unlike the move-in path.
        acknowledge(deviceChangeConsentPairId, result = "applied", message = success)
    }

    /** Bitmap generation off the main thread, then painted and held. */
    private suspend fun renderPortalQrCode(target: ImageView, qrUrl: String) {
        // Dispatchers.Default is used for the encode. Unlike heldBitmapOrDraw and
        // restoreHeldPairing, a throw is not caught here; it propagates to the catch in
        // runDeviceUpdateQrPairing.
        val bitmap = withContext(Dispatchers.Default) {
            QrCodeBitmapGenerator.generate(qrUrl, host.dpToPx(QR_SIZE_DP))
        }
        target.setImageBitmap(bitmap)
        // The first-setup guide's QR card shows the same pairing QR.
        FirstSetupGuide.onQr(host, bitmap)
        // Held after painting, so repaintHeldCode can reuse it without redrawing.
        host.heldPairBitmap = bitmap
    }

    /**
     * Applies a parsed payload to storage and the active config and returns what changed.
     * portal_delete removes a matched unlocked portal; a payload with portal data adds or edits a
     * portal unless updates are blocked; a payload without portal data applies a valid, changed
     * MAC. When something changed, the active config is reapplied and the portal views refresh;
     * when nothing changed, an error result explains why.
     */
    fun applyDeviceUpdateQrPayload(payload: CompletedDeviceUpdateQrPayload): DeviceUpdateApplyResult {
        val previousMac = host.resolvedCurrentVirtualMac()
        val currentBaseUrl = host.currentPortalConfig?.baseUrl.orEmpty()
        val incomingMac = PortalQrParsing.normalizeVirtualMacValue(payload.virtualMac)
        val macValid = incomingMac.isNotBlank() && PortalQrParsing.isValidVirtualMac(incomingMac)
        // A blank or invalid incoming MAC keeps the previous one as the effective MAC.
        val effectiveMac = if (macValid) incomingMac else previousMac
        // A payload without portal data applies a new valid MAC right away.
        var macApplied = if (macValid && !payload.hasPortalData &&
            !effectiveMac.equals(previousMac, ignoreCase = true)
        ) {
            // Only a valid MAC differing from the previous one beyond letter case reaches here.
            // Example: the same MAC in another case counts as unchanged and is not applied.
            host.activationSection.applyResolvedVirtualMac(effectiveMac, currentBaseUrl, "device_update_qr")
            true
        } else {
            false
        }

        // Any MAC change above has already happened when a delete fails, which is why each delete
        // result carries macApplied.
        if (payload.actionType == "portal_delete") {
            // Reached only after the user allowed it. Locked portals never delete.
            val target = findLocalPortal(payload.remotePortalId, payload.portalUrl, payload.slot)
                ?: return DeviceUpdateApplyResult(
                    portalApplied = false,
                    macApplied = macApplied,
                    statusMessage = host.getString(R.string.settings_device_update_qr_portal_missing),
                    isError = true
                )
            if (target.locked) {
                return DeviceUpdateApplyResult(
                    portalApplied = false,
                    macApplied = macApplied,
                    statusMessage = host.getString(R.string.settings_device_update_qr_portal_locked),
                    isError = true
                )
            }
            // The active config is re-read after deletion. If no active portal is left, the demo
            // config with the current MAC is applied.
            val deleted = host.portalStorage.deleteCustomPortal(target.id)
            val activeConfig = host.portalStorage.loadActivePortal()?.toConfig()
                ?: PortalStorage.buildDemoConfig(host, host.resolvedCurrentVirtualMac())
            host.verifiedConnectedPortalConfig = null
            host.activationSection.applyConfig(activeConfig)
            host.serverInfoSection.refreshServerPortalCards(host.selectedServerPortalCardId)
            host.refreshSetupPageDetails()
            return DeviceUpdateApplyResult(
                portalApplied = deleted,
                macApplied = macApplied,
                statusMessage = host.getString(R.string.settings_device_update_qr_portal_deleted, target.name),
                isError = !deleted
            )
        }

        var portalApplied = false
        var responseError: String? = null
        if (payload.hasPortalData) {
            if (host.isCustomPortalUpdatesBlocked()) {
                // Fail closed: no portal add/edit applies while updates are blocked.
                responseError = host.buildActivationRestrictionStatusMessage()
            } else {
                // Add never edits. Replace prefers the matched portal, then the active one,
                // skipping locked rows. Any other action edits the active unlocked portal, or adds
                // a new one when there is none.
                val targetPortal = when (payload.actionType) {
                    // Add is always a fresh portal.
                    "portal_add" -> null
                    "portal_replace" -> findLocalPortal(payload.remotePortalId, payload.portalUrl, payload.slot)
                        ?.takeIf { !it.locked }
                        ?: host.currentActiveServerPortal()?.takeIf { !it.locked }
                    else -> host.currentActiveServerPortal()?.takeIf { !it.locked }
                }
                // A valid payload MAC wins; otherwise keep the target portal's own MAC.
                val portalMac = if (macValid) {
                    incomingMac
                } else {
                    targetPortal?.macAddress?.ifBlank { previousMac } ?: previousMac
                }
                // For an add the target is null, so any valid payload MAC counts as applied.
                // Example for an edit: a payload MAC differing from the target's only in case
                // leaves macApplied as set above.
                if (macValid && !portalMac.equals(targetPortal?.macAddress ?: "", ignoreCase = true)) {
                    macApplied = true
                }
                val config = PortalConfig(baseUrl = payload.portalUrl, macAddress = portalMac).normalized()
                val portalName = payload.portalName.ifBlank {
                    PortalQrParsing.extractHostLabel(payload.portalUrl)
                }
                // Edits keep every local value the payload leaves blank or null. Only the name,
                // base URL and MAC always come from the payload side.
                val saved = if (targetPortal != null) {
                    host.portalStorage.saveCustomPortal(
                        targetPortal.copy(
                            name = portalName,
                            baseUrl = config.baseUrl,
                            macAddress = portalMac,
                            remotePortalId = payload.remotePortalId.ifBlank { targetPortal.remotePortalId },
                            kind = payload.kind.takeIf { it.isNotBlank() }
                                ?.let { PortalKind.fromStorageValue(it) } ?: targetPortal.kind,
                            username = payload.username.ifBlank { targetPortal.username },
                            password = payload.password.ifBlank { targetPortal.password },
                            epgUrl = payload.epgUrl.ifBlank { targetPortal.epgUrl },
                            epgOffsetMinutes = payload.epgOffsetMinutes ?: targetPortal.epgOffsetMinutes,
                            // An omitted value never overwrites a locally working one.
                            streamFormat = payload.streamFormat.ifBlank { targetPortal.streamFormat },
                            stbModel = payload.stbModel.ifBlank { targetPortal.stbModel },
                            stbSerial = payload.stbSerial.ifBlank { targetPortal.stbSerial },
                            stbDeviceId = payload.stbDeviceId.ifBlank { targetPortal.stbDeviceId },
                            stbDeviceId2 = payload.stbDeviceId2.ifBlank { targetPortal.stbDeviceId2 },
                            stbSignature = payload.stbSignature.ifBlank { targetPortal.stbSignature }
                        )
                    )
                } else {
                    val addedPortal = host.portalStorage.addCustomPortal(
                        ServerPortal(
                            slot = 0,
                            name = portalName,
                            baseUrl = config.baseUrl,
                            macAddress = portalMac,
                            remotePortalId = payload.remotePortalId,
                            kind = PortalKind.fromStorageValue(payload.kind),
                            username = payload.username,
                            password = payload.password,
                            epgUrl = payload.epgUrl,
                            streamFormat = payload.streamFormat.ifBlank { "" },
                            epgOffsetMinutes = payload.epgOffsetMinutes ?: 0,
                            stbModel = payload.stbModel,
                            stbSerial = payload.stbSerial,
                            stbDeviceId = payload.stbDeviceId,
                            stbDeviceId2 = payload.stbDeviceId2,
                            stbSignature = payload.stbSignature
                        )
                    )
                    if (addedPortal == null) {
                        // Add into a full list.
                        responseError = host.getString(R.string.server_portals_limit_warning)
                    }
                    addedPortal
                }
                portalApplied = saved != null
                // An edit that storage rejected keeps macApplied, while a failed add resets it to
                // false.
                if (saved == null && targetPortal == null) {
                    // The pairing never produced a portal, so there is no new MAC to report.
                    macApplied = false
                }
                // Example: with one custom portal saved and isActive set, it becomes the default
                // even without makeDefault; with three, only makeDefault does that. When the
                // payload is not active or nothing was saved, a changed MAC keeps the active id
                // and stores the new MAC with the current base URL.
                if (payload.isActive && saved != null) {
                    // A single portal becomes the default by itself.
                    val singlePortal = host.portalStorage.loadCustomPortals().size <= 1
                    if (payload.makeDefault || singlePortal) {
                        host.portalStorage.setDefaultPortalId(saved.id)
                    }
                    host.portalStorage.setActivePortal(saved.id, config)
                } else if (macApplied) {
                    host.portalStorage.setActivePortal(
                        host.portalStorage.loadActivePortalId(),
                        PortalConfig(baseUrl = currentBaseUrl, macAddress = effectiveMac).normalized()
                    )
                }
            }
        } else {
            // MAC only: applyResolvedVirtualMac already ran above, and the stored active entry is
            // updated to carry the new MAC too.
            if (macApplied) {
                host.portalStorage.setActivePortal(
                    host.portalStorage.loadActivePortalId(),
                    PortalConfig(baseUrl = currentBaseUrl, macAddress = effectiveMac).normalized()
                )
            }
        }

        // Nothing changed: the blocked or full-list message wins, then an invalid-MAC notice if a
        // MAC was sent, else the generic invalid-payload text.
        if (!portalApplied && !macApplied) {
            val message = responseError
                ?: if (incomingMac.isNotBlank() && !macValid) {
                    host.getString(R.string.settings_device_update_mac_invalid)
                } else {
                    host.getString(R.string.settings_device_update_qr_invalid_payload)
                }
            return DeviceUpdateApplyResult(
                portalApplied = false,
                macApplied = false,
                statusMessage = message,
                isError = true
            )
        }

        // The demo config with the current MAC is the fallback when no active portal remains.
        val activeConfig = host.portalStorage.loadActivePortal()?.toConfig()
            ?: PortalStorage.buildDemoConfig(host, host.resolvedCurrentVirtualMac())
        host.verifiedConnectedPortalConfig = null
        host.activationSection.applyConfig(activeConfig)
        host.serverInfoSection.refreshServerPortalCards(host.selectedServerPortalCardId)
        host.refreshSetupPageDetails()

        // A partial success, a portal saved with an invalid MAC, reports the invalid-MAC text with
        // isError false. isError depends only on responseError.
        val statusMessage = responseError
            ?: if (incomingMac.isNotBlank() && !macValid && portalApplied) {
                host.getString(R.string.settings_device_update_mac_invalid)
            } else {
                host.getString(R.string.settings_device_update_applied_status)
            }
        return DeviceUpdateApplyResult(
            portalApplied = portalApplied,
            macApplied = macApplied,
            statusMessage = statusMessage,
            isError = responseError != null
        )
    }

    /**
     * Apply confirmation for the pairing channel: states only what was actually applied.
     */
    private fun describeApplied(
        payload: CompletedDeviceUpdateQrPayload,
        result: DeviceUpdateApplyResult
    ): String = when {
        // Order matters: action-specific wordings come first, so a replace that also changed the
        // MAC still reads as an update. The combined portal-and-MAC wording appears only for other
        // actions, and the slot number shows only when it is positive.
        payload.actionType == "portal_delete" ->
            "Portal \"${payload.portalName}\" deleted from the TV."
        payload.actionType == "portal_add" && result.portalApplied ->
            "Portal \"${payload.portalName}\" added and set as active."
        payload.actionType == "portal_replace" && result.portalApplied ->
            "Portal ${if (payload.slot > 0) payload.slot else ""} updated to \"${payload.portalName}\"."
        result.portalApplied && result.macApplied ->
            "Portal \"${payload.portalName}\" and MAC ${payload.virtualMac} applied."
        result.portalApplied ->
            "Portal \"${payload.portalName}\" applied."
        result.macApplied ->
            "MAC changed to ${payload.virtualMac}."
        else -> result.statusMessage
    }

    /** Acknowledges a restart requested over the pairing channel once the app is back. */
    fun sendPendingRestartAck() {
        // The marker is cleared before the age check, so a stale one is never retried. The
        // acknowledgement is sent only if the restart was recorded within POLL_MEDIUM_WINDOW_MS
        // (600,000 ms); one read 12 minutes later is dropped without a log.
        val prefs = host.getSharedPreferences("evnenix_pending_ack", Context.MODE_PRIVATE)
        val pendingPairId = prefs.getString("pair_id", "") ?: ""
        val storedAt = prefs.getLong("", 0L)
        if (pendingPairId.isBlank()) return
        prefs.edit().clear().apply()
        if (System.currentTimeMillis() - storedAt > POLL_MEDIUM_WINDOW_MS) return
        acknowledge(pendingPairId, result = "restarted", message = "EvneNix restarted and is back on the home screen.")
    }

    /**
     * Matches the payload portal (server identity) to a local row: slot first, then
     * portal id, then URL identity key.
     */
    private fun findLocalPortal(remotePortalId: String, url: String, slot: Int = 0): ServerPortal? {
        // Example: when slot 2 is given and present, that row is returned even if another row
        // carries the remote id. Slot 0 skips straight to the id, then to the URL identity key.
        // Locked rows are returned too; callers check locked themselves.
        val portals = host.portalStorage.loadPortals()
        if (slot > 0) {
            portals.firstOrNull { it.slot == slot }?.let { return it }
        }
        val remoteId = remotePortalId.takeIf { it.isNotBlank() }
        if (remoteId != null) {
            portals.firstOrNull { it.remotePortalId == remoteId }?.let { return it }
        }
        val baseKey = host.portalStorage.portalIdentityKey(url)
        return portals.firstOrNull { host.portalStorage.portalIdentityKey(it.baseUrl) == baseKey }
    }

    /** Tiered poll cadence: fast at first, slower as the session ages. */
    private fun pollIntervalFor(elapsedMs: Long): Long = when {
        // Example ages: 30 s gives 3,000 ms, 5 min gives 10,000 ms, 30 min gives 20,000 ms, and 2
        // h gives 45,000 ms.
        elapsedMs < POLL_FAST_WINDOW_MS -> POLL_INTERVAL_MS
        elapsedMs < POLL_MEDIUM_WINDOW_MS -> POLL_INTERVAL_MEDIUM_MS
        elapsedMs < POLL_SLOW_WINDOW_MS -> POLL_INTERVAL_SLOW_MS
        else -> POLL_INTERVAL_IDLE_MS
    }

    internal companion object {
        /**
         * Six hours. Sent to the server as expiresInSeconds, and multiplied by 1,000 for the local
         * expiry of a created code.
         */
        const val PAIRING_VALIDITY_SECONDS = 21600

        /** QR bitmap edge in dp. */
        const val QR_SIZE_DP = 220

        /**
         * Holds the held code and the awaiting-new-code flag. Unlike the first-setup names, it is
         * visible outside this class.
         */
        const val HELD_PREFS = "evnenix_held_pair"
        private const val FIRST_SETUP_PREFS = "evnenix_first_setup"
        private const val KEY_FIRST_SETUP_CODE_MADE = "first_setup_code_made"
        /**
         * Stored inside HELD_PREFS, so clearHeldPairing removes it as well.
         */
        private const val KEY_AWAITING_NEW_CODE = "awaiting_new_code"
        /**
         * Used while the session is younger than POLL_FAST_WINDOW_MS.
         */
        const val POLL_INTERVAL_MS = 3_000L

        const val POLL_FAST_WINDOW_MS = 60_000L

        /**
         * Ten minutes. Also the maximum age of a pending restart acknowledgement in
         * sendPendingRestartAck.
         */
        const val POLL_MEDIUM_WINDOW_MS = 600_000L

        const val POLL_INTERVAL_MEDIUM_MS = 10_000L
        const val POLL_SLOW_WINDOW_MS = 3_600_000L
        const val POLL_INTERVAL_SLOW_MS = 20_000L
        const val POLL_INTERVAL_IDLE_MS = 45_000L

        private const val BUSY_RETRY_MS = 700L

        private const val SNAPSHOT_SYNC_DELAY_MS = 1_200L

        /**
         * The step between connect-outcome checks in awaitConnectOutcome.
         */
        private const val CONNECT_POLL_MS = 500L

        /**
         * 45 seconds, the figure quoted in the still-connecting acknowledgements.
         */
        const val CONNECT_ACK_MAX_WAIT_MS = 45_000L

        // Grace period before a connect that never started is reported as NOT_STARTED.
        private const val CONNECT_START_GRACE_MS = 3_000L
    }
}
