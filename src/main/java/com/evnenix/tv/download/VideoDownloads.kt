/*
 * Lazily creates one database provider, one SimpleCache and one DownloadManager, each under the
 * object's lock, with the manager built on the cache and both on the database. A single HTTP
 * factory feeds both the manager and playback cache sources, so headers set through
 * applyPortalHeaders reach downloads and streaming alike. Changes to downloads go as intents to
 * VideoDownloadService, while reads go straight to the download index on the calling thread. The
 * remaining helpers classify download states and turn progress into a 0–100 value.
 */
package com.evnenix.tv.download

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import java.io.File
import java.util.concurrent.Executors

/** Process-wide singleton holding the shared [SimpleCache], [DownloadManager], and HTTP factory used for offline video caching. */
@OptIn(UnstableApi::class)
object VideoDownloads {

    private const val CACHE_DIR = "video_downloads"
    private const val DEFAULT_USER_AGENT =
        "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) " +
            "MAG200 stbapp ver: 2 rev: 250 Safari/533.3"
    private const val HEADER_USER_AGENT = "User-Agent"

    const val STOP_REASON_PAUSED = 1

    /**
     * A single mutable factory: 20 s to connect, 30 s per read, and redirects may switch between
     * http and https.
     */
    private val httpFactory: DefaultHttpDataSource.Factory =
        DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(20_000)
            .setReadTimeoutMs(30_000)
            .setUserAgent(DEFAULT_USER_AGENT)

    /**
     * The user agent is matched case-insensitively; a missing or blank one restores the default.
     * The other headers with blank values are dropped, and the rest replace the previous defaults.
     * Example: {"user-agent": " ", "Cookie": "a", "X": ""} sends the default agent plus only
     * Cookie.
     */
    fun applyPortalHeaders(headers: Map<String, String>) {
        val rawUa = headers.entries.find { it.key.equals(HEADER_USER_AGENT, ignoreCase = true) }?.value
        httpFactory.setUserAgent(rawUa?.takeUnless { it.isBlank() } ?: DEFAULT_USER_AGENT)
        val rest = headers
            .filterKeys { !it.equals(HEADER_USER_AGENT, ignoreCase = true) }
            .filterValues { it.isNotBlank() }
        httpFactory.setDefaultRequestProperties(rest)
    }

    fun upstreamFactory(): DefaultHttpDataSource.Factory = httpFactory

    /**
     * Each stays null until its synchronized getter first runs, and is never reset afterwards.
     */
    private var cache: SimpleCache? = null
    private var databaseProvider: StandaloneDatabaseProvider? = null
    private var manager: DownloadManager? = null

    /**
     * The lock is reentrant, so cache() and manager() can call this while already holding it.
     */
    @Synchronized
    private fun database(context: Context): StandaloneDatabaseProvider {
        val existing = databaseProvider
        if (existing != null) return existing
        val provider = StandaloneDatabaseProvider(context.applicationContext)
        databaseProvider = provider
        return provider
    }

    @Synchronized
    fun cache(context: Context): SimpleCache {
        val existing = cache
        if (existing != null) return existing
        val appContext = context.applicationContext
        // External storage can be unavailable (null), in which case internal files are used.
        val baseDir = appContext.getExternalFilesDir(null) ?: appContext.filesDir
        val cacheDir = File(baseDir, CACHE_DIR)
        val provider = database(appContext)
        // Never evicts, so downloaded data stays until a download is removed; one SimpleCache per
        // folder is why this is cached here.
        val created = SimpleCache(cacheDir, NoOpCacheEvictor(), provider)
        cache = created
        return created
    }

    @Synchronized
    fun manager(context: Context): DownloadManager {
        val existing = manager
        if (existing != null) return existing
        val appContext = context.applicationContext
        val provider = database(appContext)
        val downloadCache = cache(appContext)
        // The manager runs one download at a time and retries at least three times before it fails
        // one.
        val executor = Executors.newFixedThreadPool(2)
        val created = DownloadManager(
            appContext,
            provider,
            downloadCache,
            httpFactory,
            executor,
        ).apply {
            maxParallelDownloads = 1
            minRetryCount = 3
        }
        manager = created
        return created
    }

    /**
     * A new factory each call over the shared cache. With no write sink, playback reads cached
     * bytes but never stores streamed ones, and a cache read error falls back to the network.
     */
    fun cacheDataSourceFactory(context: Context): CacheDataSource.Factory =
        CacheDataSource.Factory()
            .setCache(cache(context))
            .setUpstreamDataSourceFactory(httpFactory)
            .setCacheWriteDataSinkFactory(null)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

    /**
     * Reads the index on the calling thread; use closes the cursor even if the loop throws.
     */
    fun downloads(context: Context): List<Download> =
        manager(context).downloadIndex.getDownloads().use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.download) }
        }

    /**
     * Returns null both for an unknown id and for any exception from the index.
     */
    fun download(context: Context, id: String): Download? =
        runCatching { manager(context).downloadIndex.getDownload(id) }.getOrNull()

    fun meta(download: Download): DownloadMeta? =
        DownloadMeta.fromBytes(download.request.data, download.request.id)

    /**
     * Passing true starts the service in the foreground.
     */
    fun add(context: Context, request: DownloadRequest) {
        DownloadService.sendAddDownload(context, VideoDownloadService::class.java, request, true)
    }

    fun remove(context: Context, id: String) {
        DownloadService.sendRemoveDownload(context, VideoDownloadService::class.java, id, true)
    }

    fun removeAll(context: Context) {
        DownloadService.sendRemoveAllDownloads(context, VideoDownloadService::class.java, true)
    }

    /**
     * A non-zero stop reason moves the download to STOPPED; resume sets STOP_REASON_NONE so it
     * requeues.
     */
    fun pause(context: Context, id: String) {
        DownloadService.sendSetStopReason(
            context,
            VideoDownloadService::class.java,
            id,
            STOP_REASON_PAUSED,
            true,
        )
    }

    fun resume(context: Context, id: String) {
        DownloadService.sendSetStopReason(
            context,
            VideoDownloadService::class.java,
            id,
            Download.STOP_REASON_NONE,
            true,
        )
    }

    /**
     * STOPPED is left out, so downloads paused one by one don't trigger a resume; this only lifts
     * the manager-wide pause.
     */
    fun resumePending(context: Context) {
        val hasPending = downloads(context).any {
            it.state == Download.STATE_QUEUED ||
                it.state == Download.STATE_DOWNLOADING ||
                it.state == Download.STATE_RESTARTING
        }
        if (hasPending) {
            DownloadService.sendResumeDownloads(
                context,
                VideoDownloadService::class.java,
                true,
            )
        }
    }

    /**
     * Tells a user pause apart from other stop reasons.
     */
    fun isPaused(download: Download): Boolean =
        download.state == Download.STATE_STOPPED &&
            download.stopReason == STOP_REASON_PAUSED

    /**
     * STOPPED counts too, so paused downloads still show as active.
     */
    fun isActive(download: Download): Boolean =
        download.state == Download.STATE_QUEUED ||
            download.state == Download.STATE_STOPPED ||
            download.state == Download.STATE_DOWNLOADING ||
            download.state == Download.STATE_RESTARTING

    /**
     * If the percentage is unknown (negative), bytes over length are used: 500 of 2000 gives 25;
     * an unknown or zero length gives 0. The result is truncated, so 99.7 gives 99.
     */
    fun percent(download: Download): Int {
        val percentage = download.percentDownloaded
        if (percentage >= 0f) return percentage.toInt().coerceIn(0, 100)
        val total = download.contentLength
        if (total <= 0L) return 0
        return ((download.bytesDownloaded * 100) / total).toInt().coerceIn(0, 100)
    }
}
