package com.evnenix.tv.main

import android.os.SystemClock
import android.view.View
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.evnenix.tv.AppLogging
import com.evnenix.tv.LivePlayerHandoff
import com.evnenix.tv.MainActivity
import com.evnenix.tv.PlayerActivityBase
import com.evnenix.tv.R
import com.evnenix.tv.model.LiveChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LiveSection(
    val host: MainActivity,
    private val previewLoadingGuard: Runnable,
) {

    @Volatile
    var previewLoading: Boolean = false
        private set
    private var previewListeners: Pair<Player.Listener, AnalyticsListener>? = null

    fun showLivePreviewPlaceholder(message: String, loading: Boolean = false, visible: Boolean = true) {
        livePreviewHosts().forEach { host ->
            host.overlay.visibility = if (visible) View.VISIBLE else View.GONE
            host.loading.visibility = if (visible && loading) View.VISIBLE else View.GONE
            host.statusText.text = message
        }
        // The guard is always cancelled first and re-armed only while a loading placeholder is
        // visible, so it fires 30 s after the latest loading state and never after loading
        // cleared.
        host.uiHandler.removeCallbacks(previewLoadingGuard)
        if (visible && loading) {
            host.uiHandler.postDelayed(previewLoadingGuard, 30_000L)
        }
        previewLoading = visible && loading
    }

    private fun buildLivePreviewMeta(channel: LiveChannel): CharSequence {
        val cacheKey = LiveBrowseFormatting.livePreviewEpgCacheKey(host.currentPortalConfig, channel)
        val cached = host.livePreviewEpgCacheByChannelKey[cacheKey] ?: return ""
        // Entries older than 300_000 ms (5 minutes) are evicted on read and yield empty meta.
        // elapsedRealtime is not affected by wall-clock changes.
        if (SystemClock.elapsedRealtime() - cached.fetchedAtElapsedMs > 300_000L) {
            host.livePreviewEpgCacheByChannelKey.remove(cacheKey)
            return ""
        }
        return cached.metaText
    }

    fun rememberLivePreviewEpg(cacheKey: String, metaText: CharSequence) {
        host.livePreviewEpgCacheByChannelKey.remove(cacheKey)
        host.livePreviewEpgCacheByChannelKey[cacheKey] = CachedLivePreviewEpg(
            metaText = metaText,
            fetchedAtElapsedMs = SystemClock.elapsedRealtime(),
        )
        // Removing before reinserting places a refreshed key last in an insertion-ordered map, so
        // trimming from the first key drops the oldest writes and keeps at most 128 entries.
        while (host.livePreviewEpgCacheByChannelKey.size > 128) {
            val eldestKey = host.livePreviewEpgCacheByChannelKey.keys.firstOrNull() ?: break
            host.livePreviewEpgCacheByChannelKey.remove(eldestKey)
        }
    }

    fun handleLiveChannelClick(channel: LiveChannel) {
        if (host.browseLayoutFull) {
            playChannel(channel)
        } else {
            playChannel(channel)
        }
    }

    private fun bindTouchPreviewPlaybackClick(view: View) {
        view.isClickable = true
        view.isFocusable = true
        view.setOnClickListener {
            host.selectedLiveChannel?.let { playChannel(it) }
        }
    }

    fun playChannel(channel: LiveChannel, openEpg: Boolean = false) {
        if (!host.ensureActivationAllowsPlayback()) return
        val client = host.currentClient
        if (client == null) {
            host.updateStatus(host.getString(R.string.status_connect_portal_first), true)
            return
        }
        if (channel.cmd.isBlank()) {
            host.updateStatus(host.getString(R.string.status_selected_channel_no_playback_command), true)
            return
        }
        host.lifecycleScope.launch {
            if (!host.liveParentalGate.ensureLiveChannelAccessAllowed(channel, true)) return@launch
            // While this channel's preview is already on screen, the busy overlay is skipped so
            // the playing surface stays visible. The finally block still calls setBusy(false).
            val preservePlaybackSurface = host.livePreviewPlayer != null &&
                host.selectedLiveChannel?.id == channel.id
            if (!preservePlaybackSurface) {
                host.setBusy(true, host.getString(R.string.status_resolving))
            }
            try {
                val reusablePlayer = host.livePreviewPlayer
                val reusableCast = host.livePreviewCast
                // The running preview is reused only if it is for the channel already selected,
                // has a non-blank URL, has no player error, and is READY or BUFFERING. Otherwise
                // the stream is resolved again on the IO dispatcher.
                val canReuseLivePlayer = reusablePlayer != null &&
                    reusableCast?.url.orEmpty().isNotBlank() &&
                    host.selectedLiveChannel?.id == channel.id &&
                    reusablePlayer.playerError == null &&
                    (reusablePlayer.playbackState == Player.STATE_READY || reusablePlayer.playbackState == Player.STATE_BUFFERING)
                // Focus is moved without scheduling a preview, and pending preview requests and
                // the watchdog are cancelled, so no new preview starts while the player screen
                // opens.
                focusLiveChannel(channel, schedulePreview = false)
                cancelLivePreviewRequests()
                clearLivePreviewWatchdog()
                if (canReuseLivePlayer) {
                    // The running preview player is handed over to the player screen as is.
                    val preview = reusablePlayer
                    // The preview listeners are detached and the field is cleared before the
                    // handoff, so this section no longer reacts to, or holds, the player the
                    // player screen now owns.
                    previewListeners?.let { (listener, analyticsListener) ->
                        preview.removeListener(listener)
                        preview.removeAnalyticsListener(analyticsListener)
                    }
                    previewListeners = null
                    host.livePreviewPlayer = null
                    LivePlayerHandoff.give(channel.id, preview)
                    AppLogging.i(TAG, "live_handoff_give channelId=${channel.id} state=${preview.playbackState}")
                } else {
                    releaseLivePreviewPlayer()
                }
                // A handed-over player keeps the preview URL and is marked fromCache, but
                // streamSource reports "handoff" because that branch is checked first.
                val resolved = if (canReuseLivePlayer) {
                    LiveStreamResolution(reusableCast?.url.orEmpty(), fromCache = true)
                } else {
                    withContext(Dispatchers.IO) { resolveLiveStream(host, client, channel) }
                }

                host.liveTvStateStorage.recordHistoryChannelId(currentPortalUrl(), channel.id)
                refreshLiveCategories(false)
                // On Home, quick-access channels are used only if there are more than one, then
                // all channels if more than one, else just this channel.
                val playlist = when {
                    host.currentDestination == NavDestination.HOME -> homeTvQuickAccessChannelsForCurrentPortal()
                        .takeIf { it.size > 1 }
                        ?: allChannelsForListing().takeIf { it.size > 1 }
                        ?: listOf(channel)
                    host.displayedLiveChannels.isNotEmpty() -> host.displayedLiveChannels
                    else -> listOf(channel)
                }
                // This is -1 when the channel is not in the chosen playlist.
                val channelIndex = playlist.indexOfFirst { it.id == channel.id }
                if (host.currentDestination == NavDestination.HOME) {
                    val scopeCategory = host.liveParentalGate.resolveLiveScopeCategoryForChannel(channel, null)
                    host.pendingHomeLiveReturnContext = PendingHomeLiveReturnContext(
                        channelId = channel.id,
                        categoryId = scopeCategory?.id?.takeIf { it.isNotBlank() } ?: "all",
                        channel = channel,
                    )
                    host.stagePendingHomeLiveReturnShellOnPause = true
                    host.showPlayerTransitionOverlay("Opening ${channel.title}...")
                } else {
                    host.clearPendingHomeLiveReturnContext()
                }
                // The portal session refresh on resume is requested only when the stream was
                // resolved rather than handed over.
                host.refreshPortalSessionOnResume = !canReuseLivePlayer
                PlayerActivityBase.rememberNumberJumpChannels(host.liveSection.allChannelsForListing())
                PlayerActivityBase.rememberCinemaCategories(cinemaSheetCategories())
                host.playerLauncher.launch(
                    PlayerActivityBase.newIntent(
                        context = host,
                        title = channel.title,
                        url = resolved.url,
                        playbackHeaders = client.playbackHeaders(),
                        streamSource = when {
                            canReuseLivePlayer -> "handoff"
                            resolved.fromCache -> "cached"
                            else -> "fresh"
                        },
                        epgChannelId = channel.id,
                        channelCmd = channel.cmd,
                        portalBaseUrl = host.currentPortalConfig?.baseUrl.orEmpty(),
                        stalkerBaseUrl = client.baseUrl,
                        macAddress = host.currentPortalConfig?.macAddress.orEmpty(),
                        channelIndex = channelIndex,
                        channelPlaylist = playlist,
                        liveScopeCategoryId = host.selectedLiveCategory?.id.orEmpty(),
                        openGuideOnStart = openEpg,
                    ),
                    if (canReuseLivePlayer) {
                        // A handed-over player opens with no transition animation.
                        ActivityOptionsCompat.makeCustomAnimation(host, 0, 0)
                    } else {
                        null
                    },
                )
                host.updateStatus(host.getString(R.string.status_starting_title, displayLiveChannelTitle(channel)))
            } catch (error: Exception) {
                host.updateStatus(error.message ?: host.getString(R.string.playback_error), true)
            } finally {
                host.setBusy(false)
            }
        }
    }

    fun isFavouriteChannel(channel: LiveChannel): Boolean =
        channel.id.trim() in host.favoriteLiveChannelIds

    companion object {
        private const val TAG = "EvneNix"
    }
}
