package com.evnenix.tv

import android.content.Context
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Google Cast glue: a lazily created shared CastContext plus loading media onto the connected
 * session.
 */
object CastSupport {
    private var castContext: CastContext? = null
    private var initialisationFailed = false

    // Cast is switched off in this build: every entry point below checks this first.
    fun isSupported(context: Context): Boolean = false

    /**
     * On failure nothing is cached, so the next call tries again.
     */
    fun castContext(context: Context): CastContext? {
        if (!isSupported(context)) return null
        castContext?.let { return it }
        // A failure to create the context is logged and reported as null instead of being thrown.
        val result = runCatching {
            CastContext.getSharedInstance(context.applicationContext)
        }
        result.exceptionOrNull()?.let {
            initialisationFailed = true
            AppLogging.w("CastSupport", "cast_context_unavailable", it)
        }
        result.getOrNull()?.let { castContext = it }
        return result.getOrNull()
    }

    // Background worker for CastContext initialisation, kept at low priority.
    private val warmUpExecutor: Executor by lazy {
        // Priority 2 sits below Thread.NORM_PRIORITY.
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "cast-warmup").apply { priority = 2 }
        }
    }

    // Creates the context in the background; no-op when unsupported. onReady runs at once when the
    // context already exists, otherwise once initialisation succeeds; it never fires on failure.
    fun warmUp(context: Context, onReady: (() -> Unit)? = null) {
        if (!isSupported(context)) return
        if (castContext != null) {
            onReady?.invoke()
            return
        }
        val appContext = context.applicationContext
        // This catches a synchronous throw from the call itself. Asynchronous failures arrive
        // through the failure listener instead.
        runCatching {
            CastContext.getSharedInstance(appContext, warmUpExecutor)
                .addOnSuccessListener { warmed ->
                    castContext = warmed
                    onReady?.invoke()
                }
                .addOnFailureListener { error ->
                    initialisationFailed = true
                    AppLogging.w("CastSupport", "cast_context_unavailable", error)
                }
        }.getOrElse { error ->
            initialisationFailed = true
            AppLogging.w("CastSupport", "cast_context_unavailable", error)
        }
    }

    // The cached context, or null until one has been created.
    fun readyContext(): CastContext? = castContext

    /**
     * A session that exists but is not connected yet counts as none.
     */
    fun currentSession(context: Context): CastSession? =
        castContext(context)?.sessionManager?.currentCastSession
            ?.takeIf { it.isConnected }

    /**
     * Builds a MediaInfo for `streamUrl` and loads it onto the connected Cast session, resuming at
     * `positionMs` (live streams start at 0). Returns false for a blank URL or when there is no
     * connected receiver.
     */
    fun loadMedia(
        context: Context,
        streamUrl: String,
        title: String,
        isLive: Boolean,
        positionMs: Long,
        onResult: (success: Boolean, reason: String, errorCode: Int) -> Unit = { _, _, _ -> },
    ): Boolean {
        if (streamUrl.isBlank()) return false
        val client = currentSession(context)?.remoteMediaClient ?: return false
        // Live streams are tagged as TV shows; everything else is tagged as a movie.
        val metadata = MediaMetadata(
            if (isLive) MediaMetadata.MEDIA_TYPE_TV_SHOW else MediaMetadata.MEDIA_TYPE_MOVIE,
        ).apply { putString(MediaMetadata.KEY_TITLE, title) }
        val mediaInfo = MediaInfo.Builder(streamUrl)
            .setStreamType(
                if (isLive) {
                    MediaInfo.STREAM_TYPE_LIVE
                } else {
                    MediaInfo.STREAM_TYPE_BUFFERED
                },
            )
            .setContentType(contentTypeFor(streamUrl))
            .setMetadata(metadata)
            .build()
        client.load(
            MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo)
                .setAutoplay(true)
                .setCurrentTime(if (isLive) 0L else positionMs.coerceAtLeast(0L))
                .build(),
        ).setResultCallback { result ->
            // The load result reports both transport failures and receiver-side rejections.
            val status = result.status
            val error = result.mediaError
            // The reason joins only the parts present. A success with no message and no media
            // error reads "status=0". errorCode is -1 when the receiver sent no media error.
            onResult(
                status.isSuccess && error == null,
                listOfNotNull(
                    "status=${status.statusCode}",
                    status.statusMessage?.takeIf(String::isNotBlank),
                    error?.reason?.let { "reason=$it" },
                    error?.detailedErrorCode?.let { "code=$it" },
                ).joinToString(" "),
                error?.detailedErrorCode ?: -1,
            )
        }
        // true means the request was sent, not that it succeeded; the outcome comes through
        // onResult.
        return true
    }

    fun endSession(context: Context) {
        runCatching {
            // Passing true also stops the receiver app. Any failure is ignored.
            castContext(context)?.sessionManager?.endCurrentSession(true)
        }
    }

    private fun contentTypeFor(streamUrl: String): String {
        // The query is dropped and the path lowercased, so "live.M3U8?t=1" maps to HLS. Only .m3u8
        // is matched anywhere in the path; the other extensions must end it.
        val path = streamUrl.substringBefore('?').lowercase()
        return when {
            path.contains(".m3u8") -> "application/x-mpegurl"
            path.endsWith(".mpd") -> "application/dash+xml"
            path.endsWith(".mkv") -> "video/x-matroska"
            path.endsWith(".webm") -> "video/webm"
            path.endsWith(".ts") -> "video/mp2t"
            else -> "video/mp4"
        }
    }
}
