package com.evnenix.tv

import android.content.Context
import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.TrackSelector
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import com.evnenix.tv.data.PlaybackNetworkStorage
import java.util.concurrent.atomic.AtomicInteger

/**
 * How the players load streams, from Settings › Playback: "Slow network" waits for a longer
 * buffer and keeps to 720p; "Data saver" prefers the lowest bitrate and reads less ahead.
 * Live playback that keeps rebuffering right after it starts also earns a longer start buffer.
 */
object PlaybackNetworkProfile {
    private const val MS_LOW_SPEED_MIN = 30_000
    private const val MS_LOW_SPEED_MAX_LIVE = 60_000
    private const val MS_LOW_SPEED_MAX_VOD = 120_000
    private const val MS_LOW_SPEED_START = 5_000
    private const val MS_LOW_SPEED_AFTER_REBUFFER = 10_000
    private const val MS_SAVER_MIN = 15_000
    private const val MS_SAVER_MAX = 25_000
    private const val MS_STEADY_START = 4_000
    private const val MS_STEADY_AFTER_REBUFFER = 8_000
    // From the second early rebuffer on, live starts wait for the steadier buffer.
    private const val EARLY_REBUFFERS_FOR_STEADY_START = 2
    // The default search window (600 packets) misses the first timestamp on some IPTV muxes.
    private const val TS_TIMESTAMP_SEARCH_BYTES = 1_500 * 188

    private val liveEarlyRebuffers = AtomicInteger(0)

    /** Track selection: data saver takes the lowest bitrate, slow network stays at or under 720p. */
    fun trackSelector(context: Context): TrackSelector {
        val selector = DefaultTrackSelector(context)
        val lowSpeed = PlaybackNetworkStorage.loadLowSpeed(context)
        val dataSaver = PlaybackNetworkStorage.loadDataSaver(context)
        if (lowSpeed || dataSaver) {
            val params = selector.buildUponParameters()
            if (dataSaver) params.setForceLowestBitrate(true)
            if (lowSpeed) params.setMaxVideoSize(1280, 720)
            selector.setParameters(params)
        }
        return selector
    }

    /**
     * Buffering for a live ([forVod] false) or on-demand player; null keeps media3's defaults,
     * which fit when no mode is on and live playback has been steady.
     */
    fun loadControl(context: Context, forVod: Boolean): LoadControl? {
        val lowSpeed = PlaybackNetworkStorage.loadLowSpeed(context)
        val dataSaver = PlaybackNetworkStorage.loadDataSaver(context)
        val unsteadyLive = !forVod && liveEarlyRebuffers.get() >= EARLY_REBUFFERS_FOR_STEADY_START
        if (!lowSpeed && !dataSaver && !unsteadyLive) return null
        var minMs = DefaultLoadControl.DEFAULT_MIN_BUFFER_MS
        var maxMs = DefaultLoadControl.DEFAULT_MAX_BUFFER_MS
        var startMs = DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS
        var afterRebufferMs = DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
        if (unsteadyLive) {
            startMs = MS_STEADY_START
            afterRebufferMs = MS_STEADY_AFTER_REBUFFER
        }
        if (lowSpeed) {
            minMs = MS_LOW_SPEED_MIN
            maxMs = if (forVod) MS_LOW_SPEED_MAX_VOD else MS_LOW_SPEED_MAX_LIVE
            startMs = MS_LOW_SPEED_START
            afterRebufferMs = MS_LOW_SPEED_AFTER_REBUFFER
        }
        // Data saver reads less ahead, so less is thrown away when the viewer zaps or stops.
        if (dataSaver) {
            minMs = MS_SAVER_MIN
            maxMs = MS_SAVER_MAX
        }
        return DefaultLoadControl.Builder()
            .setBufferDurationsMs(minMs, maxMs, startMs, afterRebufferMs)
            .build()
    }

    /** MPEG-TS as IPTV servers send it: streams may start on a non-IDR frame and lack AUDs. */
    fun extractorsFactory(): ExtractorsFactory = DefaultExtractorsFactory()
        .setTsExtractorFlags(
            DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS,
        )
        .setTsExtractorTimestampSearchBytes(TS_TIMESTAMP_SEARCH_BYTES)

    /**
     * Retries each load at least [minRetries] times, except when the server answered 4xx: the
     * link is stale then, and the caller's own retry resolves a fresh one sooner.
     */
    fun loadErrorPolicy(minRetries: Int): LoadErrorHandlingPolicy =
        object : DefaultLoadErrorHandlingPolicy(minRetries) {
            override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
                val code = httpResponseCode(loadErrorInfo.exception)
                if (code != null && code in 400..499) return C.TIME_UNSET
                return super.getRetryDelayMsFor(loadErrorInfo)
            }
        }

    /** The HTTP status behind [error] (anywhere in its causes), or null when no server answered. */
    fun httpResponseCode(error: Throwable?): Int? {
        var cause = error
        var depth = 0
        while (cause != null && depth++ < 10) {
            if (cause is HttpDataSource.InvalidResponseCodeException) return cause.responseCode
            cause = cause.cause
        }
        return null
    }

    /** A live player rebuffered soon after it started; see [loadControl]. */
    fun noteLiveEarlyRebuffer(where: String) {
        val count = liveEarlyRebuffers.incrementAndGet()
        AppLogging.w("EvneNix", "live_early_rebuffer where=$where count=$count")
    }
}
