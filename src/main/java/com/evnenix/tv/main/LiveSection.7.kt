package com.evnenix.tv.main

import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import com.evnenix.tv.AppLogging
import com.evnenix.tv.FailedDecoders
import com.evnenix.tv.LivePlayerHandoff
import com.evnenix.tv.MainActivity
import com.evnenix.tv.PlaybackNetworkProfile
import com.evnenix.tv.R
import com.evnenix.tv.UnsupportedVideo
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.network.PortalClient
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.launch

@OptIn(UnstableApi::class)
class LiveSection(
    internal val host: MainActivity,
    internal val deadLinkChannelIds: HashSet<String>,
) {

    companion object {
        /**
         * URL prefixes treated as loopback playback URLs; such URLs are never stored in or
         * served from the live stream cache.
         */
        private val LOOPBACK_PREFIXES = listOf(
            "http://localhost/",
            "https://localhost/",
            "http://127.0.0.1",
            "https://127.0.0.1",
            "http://[::1]",
            "https://[::1]",
        )
    }

    /** Elapsed time at which the latest stream resolve (cached or fresh) finished. */
    private var livePreviewResolvedAtMs = 0L

    /** The player and analytics listeners registered on the current preview player. */
    private var previewListeners: Pair<Player.Listener, AnalyticsListener>? = null

    /** While true, new preview playback starts are dropped. */
    @Volatile private var previewSuspendedForIdle = false

    /**
     * Elapsed time at which the current channel was chosen; the delta to the first
     * STATE_READY is logged as the zap-to-ready latency.
     */
    private var livePreviewChosenAtMs = 0L

    /** Player position recorded at the latest STATE_READY or adoption. */
    private var livePreviewLastPositionMs = 0L

    /**
     * Starts the preview for [channel]: adopts a handed-over player when one is available,
     * otherwise resolves the stream in a coroutine on the activity's lifecycle scope.
     */
    private fun startLivePreview(channel: LiveChannel, requestSeq: Int) {
        // This check runs before the handoff is taken. A restricted portal therefore leaves any
        // handed-over player where it is.
        if (host.isCustomPortalAccessRestricted()) {
            AppLogging.w("StreamApp", "playback_stopped_due_to_activation_state source=live_preview")
            return
        }
        // A full-screen player may have handed this channel's link over: adopt it instead of
        // building a new player.
        LivePlayerHandoff.takeWithLink(channel.id)?.let { handed ->
            AppLogging.i("StreamApp", "live_handoff_preview_adopt channelId=${channel.id}")
            startLivePreviewPlayback(channel, handed.streamUrl, handed.headers, adopted = handed.player)
            return
        }
        val client = host.currentClient
        // Without a client, a retry is scheduled at attempt 1 instead of failing outright.
        if (client == null) {
            AppLogging.w("StreamApp", "live_preview_no_client channelId=${channel.id}; retrying")
            retryLivePreview(channel, attempt = 1)
            return
        }
        host.lifecycleScope.launch {
            startLivePreviewLoad(requestSeq, client, channel)
        }
    }

    /**
     * Resolves the playback URL for [channel], reusing [MainActivity.liveStreamCacheByChannelId]
     * when [allowCached] is set. Non-blank, non-loopback results are cached; cached entries that
     * are loopback URLs or older than 20s are evicted first.
     */
    fun resolveLiveStreamWithCache(
        client: PortalClient,
        channel: LiveChannel,
        allowCached: Boolean,
    ): LiveStreamResolution {
        val nowElapsedMs = SystemClock.elapsedRealtime()
        if (allowCached) {
            val cached = host.liveStreamCacheByChannelId[channel.id]
            if (cached != null) {
                if (isLoopbackPlaybackUrl(cached.url)) {
                    clearCachedLiveStream(channel.id, reason = "cached_loopback_url")
                } else {
                    // The cache stamp is the elapsed time taken before the network call, so the
                    // age counts from the start of that resolve. If it was stamped at 100_000 and
                    // now is 115_000, ageMs is 15_000 and the URL is reused. At 121_000 it is
                    // 21_000, which is over 20_000, so the entry is evicted.
                    val ageMs = nowElapsedMs - cached.resolvedAtElapsedMs
                    if (ageMs <= 20_000L && cached.url.isNotBlank()) {
                        AppLogging.i(
                            "StreamApp",
                            "live_resolve source=cached channelId=${channel.id} title=${channel.title} ageMs=$ageMs",
                        )
                        // This is stamped on a cache hit too, so resolveMs in the ready log
                        // measures the cached path as well.
                        livePreviewResolvedAtMs = SystemClock.elapsedRealtime()
                        return LiveStreamResolution(url = cached.url, fromCache = true)
                    }
                    clearCachedLiveStream(channel.id, reason = "expired ageMs=$ageMs")
                }
            }
        }
        val fresh = client.resolveLiveStream(channel)
        livePreviewResolvedAtMs = SystemClock.elapsedRealtime()
        // Blank and loopback URLs are still returned to the caller but never cached.
        if (fresh.isNotBlank() && !isLoopbackPlaybackUrl(fresh)) {
            host.liveStreamCacheByChannelId[channel.id] = CachedLiveStream(fresh, nowElapsedMs)
        }
        AppLogging.i(
            "StreamApp",
            "live_resolve source=fresh channelId=${channel.id} title=${channel.title}",
        )
        return LiveStreamResolution(url = fresh, fromCache = false)
    }

    fun clearCachedLiveStream(channelId: String, reason: String) {
        // A log line is written only when an entry was actually removed.
        if (host.liveStreamCacheByChannelId.remove(channelId) != null) {
            AppLogging.w("StreamApp", "live_cache cleared channelId=$channelId reason=$reason")
        }
    }

    private fun isLoopbackPlaybackUrl(url: String): Boolean {
        val normalized = url.trim().lowercase(Locale.US)
        return LOOPBACK_PREFIXES.any { normalized.startsWith(it) }
    }


    /**
     * Builds (or adopts) the preview player for [channel] and starts playing [streamUrl].
     * Player errors retry through [retryLivePreview] while [attempt] is below 2; after that
     * the failure placeholder is shown.
     *
     * @param adopted a player handed over via [LivePlayerHandoff] for the same channel and
     *   link. Reused in place of building a new `ExoPlayer`; `null` for a freshly resolved
     *   stream.
     */
    fun startLivePreviewPlayback(
        channel: LiveChannel,
        streamUrl: String,
        playbackHeaders: Map<String, String>,
        attempt: Int = 0,
        adopted: ExoPlayer? = null,
    ) {
        // A handed-over player is owned by no one else once taken from the handoff. It is released
        // here so it does not leak.
        if (previewSuspendedForIdle) {
            // Don't bind a player while suspended; drop a handed-over one.
            adopted?.release()
            return
        }
        // The previous player is detached and released first, so only one preview player exists at
        // a time.
        releaseLivePreviewPlayer()
        // Remember the link on display.
        host.livePreviewCast = MainActivity.PreviewCast(streamUrl, playbackHeaders, channel.title)
        val userAgent = playbackHeaders["User-Agent"].orEmpty()
        // User-Agent is moved out of the default request properties and applied through
        // setUserAgent, where a blank value falls back.
        val streamRequestHeaders = playbackHeaders.toMutableMap()
        streamRequestHeaders.remove("User-Agent")
        // A blank User-Agent falls back to an STB browser agent; connect/read time out after 5s/6s.
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setUserAgent(
                userAgent.ifBlank {
                    "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3"
                },
            )
            .setDefaultRequestProperties(streamRequestHeaders)
            .setConnectTimeoutMs(5000)
            .setReadTimeoutMs(6000)
        // Decoders noted as failed for this channel are excluded by the selector. Decoder fallback
        // lets playback try the next decoder.
        val renderersFactory = DefaultRenderersFactory(host)
            .setEnableDecoderFallback(true)
            .setMediaCodecSelector(FailedDecoders.selectorFor(channel.id))
        // Build a new player unless one was handed over.
        val player = adopted ?: ExoPlayer.Builder(host, renderersFactory)
            .setTrackSelector(PlaybackNetworkProfile.trackSelector(host))
            .apply { PlaybackNetworkProfile.loadControl(host, false)?.let { setLoadControl(it) } }
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(dataSourceFactory, PlaybackNetworkProfile.extractorsFactory())
                    .setLoadErrorHandlingPolicy(PlaybackNetworkProfile.loadErrorPolicy(1)),
            )
            .build()
        host.livePreviewPlayer = player
        // The preview on Home plays muted.
        if (host.currentDestination == NavDestination.HOME) {
            // Volume is only lowered here. Other destinations keep the player's current volume.
            player.volume = 0f
        }
        // The player is bound only to the active host's view. The release step detaches it from
        // all hosts.
        activeLivePreviewHost().playerView.player = player
        // Logs segment-fetch errors even when playback never escalates to a player error.
        val loadErrorListener = object : AnalyticsListener {
            override fun onLoadError(
                eventTime: AnalyticsListener.EventTime,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData,
                error: IOException,
                wasCanceled: Boolean,
            ) {
                val chosenAt = livePreviewChosenAtMs
                // -1 means no choice time is recorded.
                val sinceChosenMs = if (chosenAt > 0L) SystemClock.elapsedRealtime() - chosenAt else -1L
                AppLogging.w(
                    "StreamApp",
                    "live_preview_load_error channelId=${channel.id} attempt=$attempt sinceChosenMs=$sinceChosenMs" +
                        " loadMs=${loadEventInfo.loadDurationMs} bytes=${loadEventInfo.bytesLoaded}" +
                        " error=${error.javaClass.simpleName}: ${error.message?.take(120)}",
                )
            }
        }
        player.addAnalyticsListener(loadErrorListener)
        val playerListener = object : Player.Listener {
            // This is kept per listener, so each playback start logs one ready line and times
            // early rebuffers from its own first STATE_READY.
            private var firstReadyAtMs = 0L

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Listeners of a replaced player, or of a channel no longer selected, can still
                // fire. Their events must not touch the current preview.
                if (host.livePreviewPlayer !== player || host.selectedLiveChannel?.id != channel.id) return
                when (playbackState) {
                    Player.STATE_BUFFERING -> {
                        // A rebuffer within 20s of the first STATE_READY counts as an early rebuffer.
                        if (firstReadyAtMs != 0L &&
                            SystemClock.elapsedRealtime() - firstReadyAtMs <= 20_000L
                        ) {
                            PlaybackNetworkProfile.noteLiveEarlyRebuffer("preview")
                        }
                        showLivePreviewPlaceholder(host.getString(R.string.live_preview_loading), loading = true)
                        // The watchdog is re-armed on every buffering and ready transition, so a
                        // stall at either stage is caught.
                        armLivePreviewWatchdog(channel, attempt)
                    }
                    Player.STATE_READY -> {
                        if (firstReadyAtMs == 0L) {
                            // One ready log per start; resolveMs separates the stream resolve
                            // time from the player's own startup time.
                            firstReadyAtMs = SystemClock.elapsedRealtime()
                            // A channel marked as a dead link after a 404 is cleared once it
                            // actually reaches STATE_READY.
                            deadLinkChannelIds.remove(channel.id)
                            val chosenAt = livePreviewChosenAtMs
                            if (chosenAt > 0L) {
                                val totalMs = firstReadyAtMs - chosenAt
                                // The resolve can finish before the channel was chosen, for
                                // example from an earlier resolve or an adopted player. Chosen at
                                // 50_000 and resolved at 49_000 gives -1_000, which is clamped to
                                // 0.
                                val resolveMs = (livePreviewResolvedAtMs - chosenAt).coerceAtLeast(0L)
                                AppLogging.i(
                                    "StreamApp",
                                    "live_preview_ready channelId=${channel.id} title=${channel.title}" +
                                        " attempt=$attempt totalMs=$totalMs resolveMs=$resolveMs",
                                )
                            }
                        }
                        // This position is the baseline the watchdog compares against.
                        livePreviewLastPositionMs = player.currentPosition
                        armLivePreviewWatchdog(channel, attempt)
                        showLivePreviewPlaceholder("", loading = false, visible = false)
                        loadLivePreviewEpg(channel)
                    }
                }
            }
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (host.livePreviewPlayer !== player || host.selectedLiveChannel?.id != channel.id) return
                host.livePortraitLayout.setPreviewVideoAspect(
                    videoSize.width,
                    videoSize.height,
                    videoSize.pixelWidthHeightRatio,
                )
            }
            override fun onPlayerError(error: PlaybackException) {
                // Ignore errors from a player that is no longer the preview player, or for a
                // channel the user has already left.
                if (host.livePreviewPlayer !== player || host.selectedLiveChannel?.id != channel.id) return
                // Stop the watchdog before any retry is scheduled.
                clearLivePreviewWatchdog()
                // An expired subscription ends playback with no retry and no unsupported-video
                // check.
                if (stopPreviewIfSubscriptionExpired(channel, "player_error")) {
                    return
                }
                // Unsupported video format: no retry, show the reason instead.
                UnsupportedVideo.describe(error)?.let { why ->
                    AppLogging.w("StreamApp", "live_preview_unsupported_video channelId=${channel.id} title=${channel.title} format=$why")
                    // Invalidate in-flight preview requests before dropping the player.
                    host.livePreviewRequestSeq++
                    releaseLivePreviewPlayer()
                    showLivePreviewPlaceholder(host.getString(R.string.live_preview_unsupported_video, why))
                    return
                }
                // This attempt's decoder died — remember it so the next selector for this
                // channel routes around it.
                FailedDecoders.note(channel.id, error)?.let {
                    AppLogging.w("StreamApp", "live_preview_decoder_skipped channelId=${channel.id} decoder=$it")
                }
                // Retry while attempt < 2; a fresh link is requested after an HTTP error or from
                // the second retry on.
                if (attempt < 2) {
                    val httpCode = PlaybackNetworkProfile.httpResponseCode(error)
                    // On attempt 0, a non-HTTP error keeps the cached link. Any HTTP answer, or
                    // any failure on attempt 1, clears it so the retry resolves anew.
                    val freshLink = isRetryableLiveHttpError(error) || attempt >= 1
                    AppLogging.w(
                        "StreamApp",
                        "live_preview_retry channelId=${channel.id} title=${channel.title} attempt=${attempt + 1} freshLink=$freshLink error=${error.errorCodeName}${httpCode?.let { " http=$it" }.orEmpty()}${error.cause?.message?.let { " cause=$it" }.orEmpty()}",
                    )
                    if (freshLink) {
                        clearCachedLiveStream(channel.id, reason = "preview_retry")
                    }
                    // 404 marks the link dead, but the retry still goes ahead.
                    if (httpCode == 404) {
                        deadLinkChannelIds += channel.id
                    }
                    retryLivePreview(channel, attempt + 1)
                    return
                }
                // This is reached only on attempt 2 or later. The failure placeholder stays until
                // another preview start.
                AppLogging.e("StreamApp", "live_preview error channelId=${channel.id} title=${channel.title} error=${error.errorCodeName}${PlaybackNetworkProfile.httpResponseCode(error)?.let { " http=$it" }.orEmpty()}", error)
                showLivePreviewPlaceholder(livePreviewFailureMessage())
            }
        }
        player.addListener(playerListener)
        previewListeners = playerListener to loadErrorListener
        val media = MediaItem.Builder()
            .setUri(streamUrl)
            .apply {
                // Without the hint, the media source factory infers the type from the URI. URLs
                // with query strings or unusual paths may not reveal HLS otherwise.
                if (streamUrl.contains(".m3u8", ignoreCase = true)) {
                    setMimeType(MimeTypes.APPLICATION_M3U8)
                }
            }
            .build()
        // An adopted player already has this media item prepared. Calling setMediaItem and prepare
        // again would restart the stream, so they are skipped.
        if (adopted != null) {
            // The adopted player is already loaded with this link: resume it, and re-arm the
            // watchdog so a frozen adopted stream still recovers.
            player.playWhenReady = true
            livePreviewLastPositionMs = player.currentPosition
            // STATE_READY may already have been reported before this listener was added. The
            // placeholder and EPG are therefore handled here directly.
            if (player.playbackState == Player.STATE_READY) {
                showLivePreviewPlaceholder("", loading = false, visible = false)
                loadLivePreviewEpg(channel)
            }
            armLivePreviewWatchdog(channel, attempt)
            return
        }
        player.setMediaItem(media)
        player.prepare()
        player.playWhenReady = true
    }

    /**
     * Parses "rate limited; retry after Ns" from [error]'s message and returns a wait before
     * retrying in milliseconds, or null for other errors.
     */
    internal fun rateLimitWaitMs(error: Throwable): Long? {
        val match = Regex("""rate limited; retry after (\d+)s""").find(error.message.orEmpty())
            ?: return null
        // Wait N + 1 seconds, kept within 2..180 seconds.
        val seconds = match.groupValues[1].toLongOrNull() ?: return null
        // "retry after 0s" gives 0 + 1 = 1, raised to 2, so 2_000 ms. "retry after 300s" gives
        // 301, capped at 180, so 180_000 ms. The bounded value is then passed to RetryPacing.
        return RetryPacing.afterRateLimit((seconds + 1).coerceIn(2L, 180L) * 1_000L)
    }

    /**
     * Schedules another preview attempt for [channel], tied to the current preview request
     * sequence.
     */
    internal fun retryLivePreview(channel: LiveChannel, attempt: Int) {
        // The sequence is captured when the retry is scheduled, not when it runs. A later
        // increment, such as the one on unsupported video, leaves this retry carrying an outdated
        // number.
        val requestSeq = host.livePreviewRequestSeq
        host.lifecycleScope.launch {
            retryLivePreviewLoad(requestSeq, channel, attempt)
        }
    }

    /** True when [error] carries an HTTP response code, i.e. the server answered. */
    fun isRetryableLiveHttpError(error: Throwable): Boolean =
        PlaybackNetworkProfile.httpResponseCode(error) != null

    fun releaseLivePreviewPlayer() {
        // Detach the player from every preview host before releasing it.
        livePreviewHosts().forEach { it.playerView.player = null }
        host.livePreviewPlayer?.release()
        host.livePreviewPlayer = null
    }

}
