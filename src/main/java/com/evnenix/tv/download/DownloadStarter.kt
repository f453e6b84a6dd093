/*
 * Turns a stream URL and its metadata into a queued download, with meta.id as the download id and
 * meta's bytes as the request data. URLs containing ".m3u8" anywhere, in any case, are treated as
 * HLS and prepared asynchronously through DownloadHelper before a request exists. All other URLs
 * become a single-URI request that is queued at once. In both paths onQueued runs only after
 * VideoDownloads.add has been called, and onFailed runs for a blank URL or a failed preparation.
 */
package com.evnenix.tv.download

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadRequest
import com.evnenix.tv.AppLogging
import java.io.IOException

object DownloadStarter {
    private const val LOG_TAG = "EvneNixDownloads"

    fun start(
        context: Context,
        url: String,
        meta: DownloadMeta,
        headers: Map<String, String>,
        onQueued: () -> Unit,
        onFailed: (Throwable?) -> Unit
    ) {
        // A blank URL fails with a null throwable and is not logged.
        if (url.isBlank()) {
            onFailed(null)
            return
        }
        // Headers are handed to VideoDownloads before either branch runs, so they are set for
        // direct URLs too.
        VideoDownloads.applyPortalHeaders(headers)
        val uri = Uri.parse(url)
        if (url.contains(".m3u8", ignoreCase = true)) {
            val helper = DownloadHelper.forMediaItem(
                context,
                MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType(MimeTypes.APPLICATION_M3U8)
                    .build(),
                DefaultRenderersFactory(context),
                VideoDownloads.upstreamFactory()
            )
            // Preparation is asynchronous, so start returns before either callback runs. Both
            // callbacks release the helper.
            helper.prepare(object : DownloadHelper.Callback {
                override fun onPrepared(helper: DownloadHelper, tracksInfoAvailable: Boolean) {
                    // The request is taken before release, because it is built from the helper's
                    // prepared state.
                    val request = helper.getDownloadRequest(meta.id, meta.toBytes())
                    helper.release()
                    queue(context, request, meta)
                    onQueued()
                }

                override fun onPrepareError(helper: DownloadHelper, e: IOException) {
                    helper.release()
                    AppLogging.e(LOG_TAG, "download_prepare_failed id=${meta.id}", e)
                    onFailed(e)
                }
            })
        } else {
            // No preparation is done here, so the request is queued and onQueued runs before start
            // returns.
            val request = DownloadRequest.Builder(meta.id, uri)
                .setData(meta.toBytes())
                .build()
            queue(context, request, meta)
            onQueued()
        }
    }

    /**
     * Shared by both branches of start; the log line is written only after the request has been
     * handed to VideoDownloads.
     */
    fun queue(context: Context, request: DownloadRequest, meta: DownloadMeta) {
        VideoDownloads.add(context, request)
        AppLogging.i(LOG_TAG, "download_started id=${meta.id} title=${meta.title}")
    }
}
