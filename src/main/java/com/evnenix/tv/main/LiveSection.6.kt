package com.evnenix.tv.main

import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.mediarouter.media.MediaRouter
import com.evnenix.tv.AppLogging
import com.evnenix.tv.CastHandoff
import com.evnenix.tv.CastRelayService
import com.evnenix.tv.CastSupport
import com.evnenix.tv.LivePlayerHandoff
import com.evnenix.tv.MainActivity
import com.evnenix.tv.PlayerActivityBase
import com.evnenix.tv.R
import com.evnenix.tv.model.LiveChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class LiveSection(internal val host: MainActivity) {

    private var browseCastWatchSeq = 0
    private var livePreviewChosenAtMs = 0L
    private var livePreviewResolvedAtMs = 0L
    private var livePreviewWatchdog: Runnable? = null

    @Volatile
    internal var previewSuspendedForIdle = false
    private var livePreviewLastPositionMs = 0L

    fun toggleLiveSortMode() {
        val category = host.selectedLiveCategory ?: return
        host.liveChannelSortMode = BrowseFiltering.nextBrowseSortMode(host.liveChannelSortMode)
        if (host.activeLiveSearchQuery.isNotBlank()) {
            // An active search keeps its scope; re-run it against the re-sorted source list.
            val scoped = LiveBrowseFormatting.filterLiveChannelsByQuery(
                resolveLiveSearchSourceChannels(category),
                host.activeLiveSearchQuery,
            )
            updateScopedLiveSearchResults(scoped, requestFocus = false, preferredChannelId = "")
        } else if (host.currentDestination == NavDestination.LIVE_TV_CATEGORIES) {
            applyEmbeddedLiveCategorySelection(category, requestFocus = false, channels = resolveChannelsForCategory(category), preferredChannelId = "")
        } else {
            applyLiveCategorySelection(category, requestFocus = false, channels = resolveChannelsForCategory(category), preferredChannelId = "")
        }
        // Focus moves to the re-sorted list only when it has channels; an empty embedded list
        // returns focus to the category.
        if (host.currentDestination == NavDestination.LIVE_TV_CATEGORIES && host.displayedLiveChannels.isNotEmpty()) {
            setLiveBrowsePreviewActionsArmed(true)
            host.liveBrowseChannelAdapter.selectionHighlightEnabled = true
            requestFocusOnSelectedEmbeddedLiveChannel(suppressPreviewReschedule = true)
        } else if (host.currentDestination == NavDestination.LIVE_CHANNELS && host.displayedLiveChannels.isNotEmpty()) {
            requestFocusOnSelectedLiveChannel(suppressPreviewReschedule = true)
        } else if (host.currentDestination == NavDestination.LIVE_TV_CATEGORIES) {
            focusSelectedLiveCategory()
        }
        updateLiveSortButton()
        host.updateStatus(host.getString(if (host.liveChannelSortMode == BrowseSortMode.TITLE_ASC) R.string.status_live_sort_a_to_z else R.string.status_live_sort_z_to_a))
    }


    // --- Live preview ---

    /** Preview bubble mirrors casting state instead of an embedded video. */
    fun holdPreviewForActiveCast(): Boolean {
        if (host.browseCastTarget != CastHandoff.Target.NONE) {
            // The route name comes first, then the handoff device name, then "TV".
            val device = host.browseCastRoute?.name.orEmpty().ifBlank { CastHandoff.deviceName(host) }.ifBlank { "TV" }
            cancelLivePreviewRequests()
            releaseLivePreviewPlayer()
            showLivePreviewPlaceholder(host.getString(R.string.player_cast_connected, device), false)
            return true
        }
        val target = CastHandoff.targetOf(host)
        if (target == CastHandoff.Target.NONE) return false
        // A failing MediaRouter lookup yields a null route; the display name then falls back to
        // "TV".
        val route = runCatching { MediaRouter.getInstance(host).selectedRoute }.getOrNull()
        host.browseCastTarget = target
        host.browseCastRoute = route
        val display = if (target == CastHandoff.Target.CHROMECAST) {
            CastSupport.currentSession(host)?.castDevice?.friendlyName?.takeIf { it.isNotBlank() } ?: "TV"
        } else {
            route?.name.orEmpty().ifBlank { "TV" }
        }
        cancelLivePreviewRequests()
        releaseLivePreviewPlayer()
        showLivePreviewPlaceholder(host.getString(R.string.player_cast_connected, display), false)
        AppLogging.i("Tvbox", "live_preview_held_for_cast device=$display")
        return true
    }

    fun scheduleLivePreview(channel: LiveChannel) {
        if (!isLivePreviewDestination()) return
        if (previewSuspendedForIdle) return
        // Maximized list: no preview bubble.
        if (host.browseLayoutFull) return
        // Picture-in-picture video is playing: show the placeholder instead of a preview.
        if (PlayerActivityBase.pipVideoActive) {
            cancelLivePreviewRequests()
            releaseLivePreviewPlayer()
            showLivePreviewPlaceholder(host.getString(R.string.live_preview_placeholder))
            return
        }
        if (host.isCustomPortalAccessRestricted()) {
            cancelLivePreviewRequests()
            releaseLivePreviewPlayer()
            showLivePreviewPlaceholder(host.buildActivationRestrictionStatusMessage())
            return
        }
        if (!host.liveParentalGate.ensureChannelPreviewAllowed(channel)) {
            showLockedLivePreviewState(channel)
            return
        }
        cancelLivePreviewRequests()
        releaseLivePreviewPlayer()
        // A cast may have started since entering the section; while casting,
        // the channel is switched on the TV instead of previewed here.
        if (!host.isBrowseCasting) {
            // This may set the cast target, so casting is checked again afterwards instead of
            // using an else branch.
            holdPreviewForActiveCast()
        }
        if (host.isBrowseCasting) {
            sendChannelToCastingTv(channel)
            return
        }
        // The number taken here is passed to the start call; cancelLivePreviewRequests bumps the
        // shared counter, so this request no longer matches afterwards.
        val requestSeq = ++host.livePreviewRequestSeq
        livePreviewChosenAtMs = SystemClock.elapsedRealtime()
        livePreviewResolvedAtMs = 0L
        showLivePreviewPlaceholder(host.getString(R.string.live_preview_loading), true)
        host.livePreviewRunnable = Runnable {
            // By the time this runs, the selection or destination may have changed; a preview
            // starts only for the channel still selected.
            if (host.selectedLiveChannel?.id == channel.id && isLivePreviewDestination()) {
                startLivePreview(channel, requestSeq)
            }
        }.also { runnable ->
            val delayMs = if (LivePlayerHandoff.has(channel.id)) 0L else 400L
            host.uiHandler.postDelayed(runnable, delayMs)
        }
    }

    private fun sendChannelToCastingTv(channel: LiveChannel) {
        val client = host.currentClient ?: return
        val target = host.browseCastTarget
        val route = host.browseCastRoute
        // Without a route name, the channel title is shown in the placeholder instead.
        val device = route?.name?.ifBlank { "" }.orEmpty().ifBlank { channel.title }
        showLivePreviewPlaceholder(host.getString(R.string.player_cast_connected, device), false)
        host.lifecycleScope.launch {
            // null on success, otherwise the failure reason.
            val result = runCatching {
                withContext(Dispatchers.IO) { castChannelSwitch(client, channel, target, route) }
            }.getOrElse { it.message ?: "send_failed" }
            // Nothing is shown once the activity is finishing.
            if (host.isFinishing) return@launch
            if (result == null) {
                AppLogging.i("Tvbox", "cast_channel_switched name=$device channelId=${channel.id}")
                if (target != CastHandoff.Target.CHROMECAST) {
                    // Keep the live notification in sync with the switched channel.
                    CastRelayService.setLine(host.getString(R.string.cast_notification_live, channel.title))
                    // A route without "dlna_control" passes an empty URL.
                    CastRelayService.setDlnaSource(route?.extras?.getString("dlna_control").orEmpty(), channel.title, 0L)
                }
                watchBrowseCastHealth(device)
            } else {
                AppLogging.w("Tvbox", "cast_channel_switch_failed name=$device reason=$result")
                showLivePreviewPlaceholder(host.getString(R.string.player_cast_failed, device), false)
            }
        }
    }

    /** Watches an established browse-mode cast until a newer watch replaces it. */
    fun watchBrowseCastHealth(name: String) {
        // Each call takes a new number; an older loop sees the mismatch at its next check, at most
        // five seconds later, and exits without tearing anything down.
        val seq = ++browseCastWatchSeq
        val target = host.browseCastTarget
        val dlnaControlUrl = host.browseCastRoute?.extras?.getString("dlna_control").orEmpty()
        host.lifecycleScope.launch {
            var lastState = DlnaController.STATE_TRANSITIONING
            while (browseCastWatchSeq == seq) {
                if (target == CastHandoff.Target.CHROMECAST) {
                    if (!CastSupport.isSessionAlive(host)) {
                        // When teardown is suppressed or the activity is finishing, the loop ends
                        // without stopping the cast or notifying.
                        if (host.suppressCastTeardownFinish || host.isFinishing) return@launch
                        AppLogging.w("Tvbox", "browse_cast_health=session_lost name=$name")
                        host.stopBrowseCastAndReleasePlayer()
                        notifyBrowseCastConnectionLost(name)
                        return@launch
                    }
                } else {
                    // DLNA: a receiver that stopped or reset the transport ends the cast.
                    val state = DlnaController.transportState(dlnaControlUrl)
                    // No answer is not a teardown; keep watching.
                    if (state != null) {
                        if (
                            state == DlnaController.STATE_STOPPED ||
                            state == DlnaController.STATE_NO_MEDIA_PRESENT ||
                            (state == DlnaController.STATE_TRANSITIONING && lastState != DlnaController.STATE_TRANSITIONING)
                        ) {
                            AppLogging.w("Tvbox", "browse_cast_health=power_off name=$name state=$state")
                            host.stopBrowseCastAndReleasePlayer()
                            notifyBrowseCastConnectionLost(name)
                            return@launch
                        }
                        lastState = state
                    }
                }
                // Both Chromecast and DLNA are polled every five seconds.
                kotlinx.coroutines.delay(5_000)
            }
        }
    }

    fun cancelLivePreviewRequests() {
        host.livePreviewRunnable?.let { host.uiHandler.removeCallbacks(it) }
        host.livePreviewRunnable = null
        clearLivePreviewWatchdog()
        // Bumping the counter invalidates requests and watchdogs that captured the old value.
        host.livePreviewRequestSeq += 1
    }

    /**
     * Watches the preview for a stall: a player that is not ready, or is ready
     * and meant to play but whose position has not moved, counts as stalled.
     * A stall is retried up to two times before the failure message is shown.
     */
    private fun armLivePreviewWatchdog(channel: LiveChannel, attempt: Int) {
        clearLivePreviewWatchdog()
        // Captured so a watchdog outlived by a newer request or cancel does nothing.
        val requestSeq = host.livePreviewRequestSeq
        val runnable = Runnable {
            // Cleared first because this runnable has already fired, and re-arming below replaces
            // it.
            livePreviewWatchdog = null
            if (requestSeq != host.livePreviewRequestSeq) return@Runnable
            if (host.selectedLiveChannel?.id != channel.id) return@Runnable
            if (!isLivePreviewDestination()) return@Runnable
            val player = host.livePreviewPlayer
            val reason = if (player != null && player.playbackState == Player.STATE_READY) {
                val position = player.currentPosition
                // The position is compared with the one saved by the previous check. For example,
                // 30000 against a saved 18000 re-arms the watchdog; 30000 again while meant to
                // play is "frozen".
                if (!player.playWhenReady || position != livePreviewLastPositionMs) {
                    // Paused or still advancing: remember the position and keep watching.
                    livePreviewLastPositionMs = position
                    armLivePreviewWatchdog(channel, attempt)
                    return@Runnable
                }
                "frozen"
            } else {
                "not_ready"
            }
            AppLogging.w("Tvbox", "live_preview_stall channelId=${channel.id} title=${channel.title} attempt=$attempt reason=$reason state=${player?.playbackState ?: "resolving"}")
            // Bumping the sequence makes any callback holding the old value stale before the retry
            // or failure path runs.
            host.livePreviewRequestSeq += 1 // Invalidates a still-pending delayed/stale source callback.
            if (stopPreviewIfSubscriptionExpired(channel, "stall")) return@Runnable
            // Attempts 0 and 1 retry with the next number after dropping the cached stream;
            // attempt 2 releases the player and shows the failure text.
            if (attempt < 2) {
                clearCachedLiveStream(channel.id, "preview_stall")
                retryLivePreview(channel, attempt + 1)
            } else {
                releaseLivePreviewPlayer()
                showLivePreviewPlaceholder(livePreviewFailureMessage())
            }
        }
        livePreviewWatchdog = runnable
        val player = host.livePreviewPlayer
        val playbackReady = player?.playbackState == Player.STATE_READY
        // A player that is already ready gets 12 s between position checks; one still resolving
        // gets 8 s to become ready.
        host.uiHandler.postDelayed(runnable, if (playbackReady) 12_000L else 8_000L)
    }

    private fun clearLivePreviewWatchdog() {
        livePreviewWatchdog?.let { host.uiHandler.removeCallbacks(it) }
        livePreviewWatchdog = null
    }

}
