package com.evnenix.tv

import android.content.Context
import android.net.wifi.WifiManager
import android.os.PowerManager
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Embedded LAN proxy.
 *
 * Upstream media is published under a relay URL on this device's LAN
 * address. Requests are fetched upstream with the entry's own headers,
 * playlists are rewritten so every segment and URI attribute also goes
 * through the relay, and HLS renditions can be served to receivers as
 * one MP4 or MPEG-TS stream.
 */
object CastRelay {

    private class Entry(
        val url: String,
        val headers: Map<String, String>,
    ) {
        // Total length of a finished (non-live) rendition, learned when
        // its media playlist is parsed.
        @Volatile var durationMs: Long = 0L
        // Media playlist already parsed for the DLNA decision, so the TS
        // path serves that same rendition once instead of re-parsing.
        @Volatile var prefetchedPlaylist: MediaPlaylist? = null
        // A binary response opened during probing. Consumed by the first
        // plain GET; whatever is left expires on a timer.
        val primed = AtomicReference<Primed?>(null)
    }

    // An upstream opened once during probing, holding a binary body.
    // Single-consumer by design: AtomicReference.getAndSet hands it to
    // exactly one request.
    private class Primed(
        val connection: HttpURLConnection,
        val body: BufferedInputStream,
        val code: Int,
        val contentType: String,
    ) {
        fun close() {
            runCatching { body.close() }
            runCatching { connection.disconnect() }
        }
    }

    private val entries = ConcurrentHashMap<String, Entry>()
    private val nextId = AtomicInteger(1)
    private const val PRIMED_TTL_MS = 25_000L

    @Volatile private var server: ServerSocket? = null
    @Volatile private var baseUrl: String = ""
    // Which device the published stream is being handed to, shown by the
    // foreground notice.
    @Volatile private var servingDevice: String = ""
    @Volatile private var appContext: Context? = null
    // Requests received by the relay: a receiver really reaching us is
    // what proves a cast landed.
    private val requests = AtomicInteger(0)
    @Volatile private var lastUpstream: Int = 0
    // Scratch ring files for MP4 remuxing are created here (the cache dir).
    @Volatile private var workDir: File? = null
    // Held while the relay is up so Wi-Fi/CPU do not drop during a cast.
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    fun requestCount(): Int = requests.get()
    fun lastUpstreamCode(): Int = lastUpstream
    private val segments = AtomicInteger(0)
    private val remuxed = AtomicInteger(0)
    private val flattened = AtomicInteger(0)
    // Bounded trail of summaries of the playlists the proxy fetched, for
    // diagnostics.
    private val playlists = Collections.synchronizedList(mutableListOf<String>())

    // Binary response bodies pulled through the proxy for the TV.
    fun segmentCount(): Int = segments.get()

    // Nested master playlists followed before rewriting.
    fun flattenCount(): Int = flattened.get()

    // Compact summary of what the proxy saw, oldest first.
    fun playlistSummary(): String = synchronized(playlists) { playlists.joinToString(" > ") }

    // Start a fresh diagnostic trail so it describes one title.
    fun resetDiagnostics() {
        synchronized(playlists) {
            playlists.clear()
        }
        segments.set(0)
        flattened.set(0)
        remuxed.set(0)
    }

    @Synchronized
    fun start(context: Context?): String? {
        val existing = server
        if (existing != null && !existing.isClosed) return baseUrl
        workDir = context?.cacheDir ?: workDir
        if (context != null) appContext = context.applicationContext ?: appContext
        val host = System.getProperty("cast.relay.address") ?: lanAddress() ?: return null
        val socket = runCatching {
            ServerSocket(0, 8, InetAddress.getByName("0.0.0.0"))
        }.getOrNull() ?: return null
        server = socket
        baseUrl = "http://$host:${socket.localPort}"
        holdTheRadioAwake(context)
        // Keep the proxy serving in the background with a foreground notice.
        context?.let { CastRelayService.start(it, servingDevice) }
        Thread({ acceptLoop(socket) }, "cast-relay").apply { isDaemon = true }.start()
        AppLogging.i("CastRelay", "relay_started base=$baseUrl")
        return baseUrl
    }

    // Publish one upstream URL and return the proxy URL to cast.
    fun publish(context: Context?, upstreamUrl: String, headers: Map<String, String>): String? {
        val base = start(context) ?: return null
        context?.let { CastRelayService.start(it, servingDevice) }
        return streamUrl(base, register(upstreamUrl, headers), upstreamUrl)
    }

    /**
     * Publish for Chromecast. A master playlist whose chosen variant is
     * too tall or matches the rewrap codec test gets the rewrap URL;
     * everything else gets the plain relay URL.
     */
    fun publishForCast(
        context: Context?,
        upstreamUrl: String,
        headers: Map<String, String>,
        isLive: Boolean = false,
    ): String? {
        val base = start(context) ?: return null
        context?.let { CastRelayService.start(it, servingDevice) }
        val id = register(upstreamUrl, headers)
        val entry = entries[id] ?: return streamUrl(base, id, upstreamUrl)
        return if (needsRewrap(id, entry)) {
            AppLogging.i("CastRelay", "relay_rewrap_chosen id=$id live=$isLive")
            base + "" + id + ""
        } else {
            streamUrl(base, id, upstreamUrl)
        }
    }

    fun publishForDlna(context: Context?, upstreamUrl: String, headers: Map<String, String>): String? {
        val base = start(context) ?: return null
        context?.let { CastRelayService.start(it, servingDevice) }
        val id = register(upstreamUrl, headers)
        val entry = entries[id] ?: return streamUrl(base, id, upstreamUrl)
        // A playlist is handed to DLNA renderers as one continuous TS
        // stream; anything else goes through the plain relay URL.
        return if (probe(id, entry) is Probe.Playlist) {
            // Keep the rendition parsed now, so the TS path serves the
            // same one whose duration is advertised.
            entry.prefetchedPlaylist = mediaPlaylistOf(entry)
            AppLogging.i("CastRelay", "relay_ts_chosen id=$id durationMs=${entry.durationMs}")
            base + "" + id + ""
        } else {
            streamUrl(base, id, upstreamUrl)
        }
    }

    /** The content type the proxied URL will actually serve. */
    fun dlnaMimeFor(url: String): String {
        if (url.contains("")) return "video/mpeg"
        val id = Regex("").find(url)?.groupValues?.get(1)
        val entry = id?.let { entries[it] }
        val upstream = entry?.let { guessType(it.url) } ?: guessType(url)
        // Playlists are served to DLNA as MPEG-TS.
        return if (upstream.contains("mpegurl", true)) "video/mpeg" else upstream
    }

    private fun register(upstreamUrl: String, headers: Map<String, String>): String {
        val id = nextId.getAndIncrement().toString()
        entries[id] = Entry(upstreamUrl, headers)
        return id
    }

    private fun streamUrl(base: String, id: String, upstreamUrl: String): String {
        val ext = upstreamUrl
            .substringBefore('?')
            .substringAfterLast('/', "")
            .substringAfterLast('.', "")
            .lowercase(Locale.US)
            .take(5)
            .filter { it.isLetterOrDigit() }
        return base + "" + id + (if (ext.isNotBlank()) ".$ext" else "")
    }

    private fun needsRewrap(id: String, entry: Entry): Boolean {
        val playlist = probe(id, entry) as? Probe.Playlist ?: return false
        if (!isMaster(playlist.text)) return false
        val bestUri = bestVariant(playlist.text) ?: return false
        // Inspect the selected variant, not the whole master: a master
        // can list very different renditions side by side.
        val streamInf = streamInfOf(playlist.text, bestUri) ?: return false
        val height = Regex("""RESOLUTION=\d+x(\d+)""").find(streamInf)?.groupValues?.get(1)?.toIntOrNull()
        val codecs = (Regex("""CODECS="([^"]+)"""").find(streamInf)?.groupValues?.get(1) ?: "").lowercase(Locale.US)
        val hasHevc = Regex("").containsMatchIn(codecs)
        AppLogging.i(
            "CastRelay",
            "relay_variant_height=${height ?: 0} codecs=$codecs",
        )
        return (height != null && height > MAX_CAST_HEIGHT) || hasHevc
    }

    // The variant tag line that precedes the given variant URI, found the
    // same way bestVariant() pairs tags with URIs.
    private fun streamInfOf(master: String, variantUri: String): String? {
        val lines = master.lines()
        lines.forEachIndexed { i, line ->
            if (line.trimStart().startsWith("")) {
                val uri = lines.drop(i + 1).firstOrNull { it.isNotBlank() && !it.trimStart().startsWith("#") }
                if (uri?.trim() == variantUri) return line
            }
        }
        return null
    }

    /** True while the proxy is accepting connections. */
    fun isServing(): Boolean = server?.let { !it.isClosed } == true

    fun isRelayUrl(url: String): Boolean = baseUrl.isNotBlank() && url.startsWith(baseUrl)

    // Keep the CPU and Wi-Fi awake while we are handing media to an
    // external receiver.
    private fun holdTheRadioAwake(context: Context?) {
        val ctx = context?.applicationContext ?: return
        if (wakeLock == null) {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
            @Suppress("DEPRECATION")
            wakeLock = runCatching {
                pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EvneNix:cast")
                    ?.apply { setReferenceCounted(false); acquire() }
            }.getOrNull()
        }
        if (wifiLock == null) {
            val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            @Suppress("DEPRECATION")
            wifiLock = runCatching {
                wm?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "EvneNix:cast")
                    ?.apply { setReferenceCounted(false); acquire() }
            }.getOrNull()
        }
    }

    private fun releaseTheRadio() {
        runCatching { wakeLock?.takeIf { it.isHeld }?.release() }
        runCatching { wifiLock?.takeIf { it.isHeld }?.release() }
        wakeLock = null
        wifiLock = null
    }

    /**
     * Name the device the active stream is being handed to, so the
     * foreground notice can show it. Harmless to call with no cast in
     * flight; the notice is only refreshed while the server is up.
     */
    fun servingTo(device: String) {
        servingDevice = device
        val ctx = appContext
        if (ctx != null && isServing()) CastRelayService.start(ctx, device)
    }

    @Synchronized
    fun stop() {
        appContext?.let { CastRelayService.stop(it) }
        servingDevice = ""
        releaseTheRadio()
        runCatching { server?.close() }
        server = null
        baseUrl = ""
        entries.values.forEach { it.primed.getAndSet(null)?.close() }
        entries.clear()
    }

    private fun acceptLoop(socket: ServerSocket) {
        while (!socket.isClosed) {
            val client = runCatching { socket.accept() }.getOrNull() ?: break
            Thread({
                runCatching { handle(client) }
                    .onFailure { AppLogging.w("CastRelay", "relay_request_failed ${it.message}") }
                runCatching { client.close() }
            }, "cast-relay-conn").apply { isDaemon = true }.start()
        }
    }

    private fun handle(client: Socket) {
        client.soTimeout = 15_000
        val reader = client.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        val requestLine = reader.readLine() ?: return
        val parts = requestLine.split(*charArrayOf())
        if (parts.size < 2) return
        val method = parts[0].uppercase(Locale.US)
        val path = parts[1]
        var rangeHeader = ""
        var timeSeekHeader = ""
        while (true) {
            val line = reader.readLine()
            if (line.isNullOrEmpty()) break
            if (line.startsWith("Range:", ignoreCase = true)) {
                rangeHeader = line.substringAfter(':').trim()
            }
            if (line.startsWith("TimeSeekRange.dlna.org:", ignoreCase = true)) {
                timeSeekHeader = line.substringAfter(':').trim()
            }
        }
        val out = client.getOutputStream()
        requests.incrementAndGet()
        if (method == "OPTIONS") {
            writeHead(out, 204, "No Content", listOf(
                "Access-Control-Allow-Methods: GET, HEAD, OPTIONS",
                "Access-Control-Max-Age: 600",
            ), 0)
            return
        }
        val mp4Id = Regex("").find(path)?.groupValues?.get(1)
        val mp4Entry = mp4Id?.let { entries[it] }
        if (mp4Id != null && mp4Entry != null && (method == "GET" || method == "HEAD")) {
            serveAsMp4(out, mp4Id, mp4Entry, method)
            return
        }
        val tsId = Regex("").find(path)?.groupValues?.get(1)
        val tsEntry = tsId?.let { entries[it] }
        if (tsId != null && tsEntry != null && (method == "GET" || method == "HEAD")) {
            serveAsTs(out, tsId, tsEntry, method, timeSeekHeader)
            return
        }
        val id = Regex("").find(path)?.groupValues?.get(1)
        val entry = id?.let { entries[it] }

        if (id == null || entry == null || (method != "GET" && method != "HEAD")) {
            AppLogging.w("CastRelay", "relay_unknown method=$method path=$path")
            writeHead(out, 404, "Not Found", emptyList(), 0)
            return
        }

        AppLogging.i("CastRelay", "relay_fetch id=$id method=$method range=${rangeHeader.ifBlank { "-" }}")
        val started = System.currentTimeMillis()

        // Serve the response opened at probe time to a plain full GET. A
        // Range request seeks into the body, so the primed stream is
        // stale for it and is thrown away.
        entry.primed.getAndSet(null)?.let { primed ->
            if (method == "GET" && rangeHeader.isBlank()) {
                servePrimed(out, id, entry, primed, started)
                return
            }
            primed.close()
        }

        val connection = (URL(entry.url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            instanceFollowRedirects = true
            connectTimeout = 10_000
            readTimeout = 30_000
            entry.headers.forEach { (key, value) -> setRequestProperty(key, value) }
            if (rangeHeader.isNotBlank()) setRequestProperty("Range", rangeHeader)
        }
        val code = runCatching { connection.responseCode }.getOrElse {
            writeHead(out, 502, "Bad Gateway", emptyList(), 0)
            return
        }
        lastUpstream = code
        val upstreamType = connection.contentType.orEmpty()
        if (code >= 400) {
            AppLogging.w("CastRelay", "relay_upstream_refused id=$id http=$code")
            writeHead(out, code, "Upstream $code", emptyList(), 0)
            return
        }
        val body = if (method == "GET") connection.inputStream.buffered(64 * 1024) else null
        val looksPlaylist = upstreamType.contains("mpegurl", true) ||
            entry.url.substringBefore('?').lowercase(Locale.US).contains("")
        val serveAsPlaylist = if (body != null) {
            looksLikePlaylist(body)
        } else {
            looksPlaylist
        }

        if (serveAsPlaylist && body != null) {
            var text = body.bufferedReader().readText()
            var playlistUrl = connection.url.toString()
            notePlaylist(text)
            // Follow nested masters down to a media playlist before
            // rewriting.
            var hops = 0
            while (hops < 3 && isMaster(text)) {
                hops++
                val nextVariant = bestVariant(text) ?: break
                val nextRaw = runCatching { URL(URL(playlistUrl), nextVariant).toString() }.getOrNull()
                    ?: break
                if (nextRaw == playlistUrl) break
                val next = fetchText(nextRaw, entry.headers) ?: break
                flattened.incrementAndGet()
                AppLogging.i("CastRelay", "relay_flattened hop=$hops")
                text = next.first
                playlistUrl = next.second
                notePlaylist(text)
            }
            val rewritten = rewritePlaylist(text, playlistUrl, entry.headers)
            val bytes = rewritten.toByteArray()
            writeHead(out, 200, "", listOf(
                "Content-Type: application/vnd.apple.mpegurl",
                "Content-Length: ${bytes.size}",
            ), bytes.size.toLong())
            out.write(bytes)
            out.flush()
            AppLogging.i("CastRelay", "relay_playlist_served id=" + id + "" + (System.currentTimeMillis() - started))
            return
        }

        val type = when {
            looksPlaylist && body != null ->
                guessType(entry.url).takeUnless { it.contains("mpegurl") } ?: "video/mp4"
            upstreamType.isBlank() -> guessType(entry.url)
            else -> upstreamType
        }
        val headers = mutableListOf(
            "Content-Type: $type",
            "Accept-Ranges: bytes",
            // DLNA renderers key on these two headers to decide how to
            // stream; they are inert for the Chromecast path.
            "transferMode.dlna.org: Streaming",
            "contentFeatures.dlna.org: DLNA.ORG_OP=01;DLNA.ORG_CI=0;" +
                "DLNA.ORG_FLAGS=8D500000000000000000000000000000",
        )
        connection.getHeaderField("Content-Length")?.let { headers.add("Content-Length: $it") }
        connection.getHeaderField("Content-Range")?.let { headers.add("Content-Range: $it") }

        writeHead(out, code, if (code == 206) "Partial Content" else "", headers, -1)
        if (method == "HEAD" || body == null) return

        segments.incrementAndGet()
        val headWrittenAt = System.currentTimeMillis()
        var bytes = 0L
        body.use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                out.write(buffer, 0, read)
                bytes += read
            }
        }
        out.flush()
        AppLogging.i(
            "CastRelay",
            "relay_segment_served id=$id bytes=$bytes " +
                "headMs=${headWrittenAt - started} totalMs=${System.currentTimeMillis() - started}",
        )
    }

    // Serve a response primed during probing like a normal passthrough
    // fetch: headers first, then the body that was opened at probe time.
    private fun servePrimed(
        out: OutputStream,
        id: String,
        entry: Entry,
        primed: Primed,
        started: Long,
    ) {
        lastUpstream = primed.code
        val type = primed.contentType.ifBlank { guessType(entry.url) }
        val headers = mutableListOf(
            "Content-Type: $type",
            // The primed body is read from its start, so byte ranges are
            // not offered.
            "Accept-Ranges: none",
            "transferMode.dlna.org: Streaming",
            "contentFeatures.dlna.org: DLNA.ORG_OP=00;DLNA.ORG_CI=0;" +
                "DLNA.ORG_FLAGS=8D500000000000000000000000000000",
        )
        primed.connection.getHeaderField("Content-Length")
            ?.let { headers.add("Content-Length: $it") }
        writeHead(out, 200, "", headers, -1)
        segments.incrementAndGet()
        var bytes = 0L
        try {
            primed.body.use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    bytes += read
                }
            }
            out.flush()
        } catch (error: Throwable) {
            // The receiver ending its fetch is normal, not an error.
            AppLogging.i("CastRelay", "relay_primed_ended id=$id ${error.message}")
        }
        primed.close()
        AppLogging.i(
            "CastRelay",
            "relay_segment_served id=$id bytes=$bytes primed=true " +
                "totalMs=${System.currentTimeMillis() - started}",
        )
    }

    // Remux the segments of a media playlist into one MP4 streamed to the
    // caller through a scratch ring file.
    private fun serveAsMp4(out: OutputStream, id: String, entry: Entry, method: String) {
        val playlist = mediaPlaylistOf(entry)
        val segs = playlist?.segments.orEmpty()
        if (playlist == null || segs.isEmpty()) {
            AppLogging.w("CastRelay", "relay_mp4_no_segments id=$id")
            writeHead(out, 502, "Bad Gateway", emptyList(), 0)
            return
        }
        AppLogging.i(
            "CastRelay",
            "relay_mp4 id=$id segments=${segs.size} live=${playlist.live} method=$method",
        )
        writeHead(out, 200, "", listOf("Content-Type: video/mp4"), -1)
        if (method == "HEAD") return
        remuxed.incrementAndGet()
        val ring = runCatching {
            CastRingFile(File.createTempFile("cast", ".ring", workDir), MP4_RING_BYTES)
        }.getOrNull()
        if (ring == null) {
            AppLogging.w("CastRelay", "relay_mp4_no_scratch id=$id")
            return
        }
        // Live refresh: once the initial window is exhausted, poll the
        // rolling playlist for newly published segments.
        val follow = if (playlist.live) LivePlaylistFollower(id, playlist, entry.headers) else null
        val stream = SegmentStream(segs, entry.headers, follow)
        Thread({
            runCatching { CastRemux.remux(stream, ring.output) }
                .onFailure { error ->
                    AppLogging.w("CastRelay", "relay_mp4_failed id=$id ${error.message}")
                }
            runCatching { ring.output.close() }
            runCatching { stream.close() }
        }, "cast-remux").apply { isDaemon = true }.start()
        try {
            CastMp4Timeline.copyAddingDecodeTimes(ring.input, out) { false }
            runCatching { out.flush() }
        } catch (error: Exception) {
            AppLogging.i("CastRelay", "relay_mp4_ended id=$id ${error.message}")
        } finally {
            runCatching { stream.close() }
            runCatching { ring.close() }
        }
    }

    // MPEG-TS lane for DLNA: the segments of one rendition concatenated
    // into a single stream, following a live playlist as it grows.
    private fun serveAsTs(
        out: OutputStream,
        id: String,
        entry: Entry,
        method: String,
        timeSeekHeader: String = "",
    ) {
        // Prefer the rendition already parsed for the DLNA decision;
        // otherwise parse the one the entry points at.
        val playlist = entry.prefetchedPlaylist
            ?.also { entry.prefetchedPlaylist = null }
            ?: mediaPlaylistOf(entry)
        val segs = playlist?.segments.orEmpty()
        if (playlist == null || segs.isEmpty()) {
            AppLogging.w("CastRelay", "relay_ts_no_segments id=$id")
            writeHead(out, 502, "Bad Gateway", emptyList(), 0)
            return
        }
      // Seeking is only offered for a finite rendition whose segment
      // durations were all read, since seconds map to segments through
      // the running total.
      val seekable = !playlist.live && playlist.durationMs > 0L
        && playlist.segmentSeconds.size == segs.size
      val totalSeconds = playlist.durationMs / 1000.0
      var startSeconds = 0.0
      // A seek drops whole segments from the start rather than asking
      // upstream for a byte range.
      var serveSegs = segs
      if (seekable && timeSeekHeader.isNotBlank()) {
        val npt = Regex("").find(timeSeekHeader)?.groupValues?.get(1)
        val target = npt?.let { nptSeconds(it) } ?: 0.0
        // Keep the segment that contains the target and everything after.
        var skip = 0
        while (skip < segs.lastIndex &&
          startSeconds + playlist.segmentSeconds[skip] <= target
        ) {
          startSeconds += playlist.segmentSeconds[skip]; skip++
        }
        serveSegs = segs.drop(skip)
      }
      AppLogging.i(
        "CastRelay",
        "relay_ts id=$id segments=${serveSegs.size} live=${playlist.live} method=$method " +
          "seekable=$seekable from=$startSeconds",
      )
      // Segments are discovered as they are read, so no byte range or
      // Content-Length is promised; the body runs to the end of the
      // connection.
      val headers = mutableListOf(
        "Content-Type: video/mpeg",
        "transferMode.dlna.org: Streaming",
        "contentFeatures.dlna.org: DLNA.ORG_OP=" + (if (seekable) "10" else "00") + "",
        "Accept-Ranges: none",
      )
      if (seekable) {
        // Answer the time-seek window: where the stream starts, and the
        // total length.
        val from = "".format(Locale.US, startSeconds)
        val to = "".format(Locale.US, totalSeconds)
        val total = "".format(Locale.US, totalSeconds)
        headers += "TimeSeekRange.dlna.org: npt=$from-$to/$total"
      }
      writeHead(out, 200, "", headers, -1)
      if (method == "HEAD") return
      val follow = if (playlist.live) LivePlaylistFollower(id, playlist, entry.headers) else null
      val stream = SegmentStream(serveSegs, entry.headers, follow)
      val buffer = ByteArray(64 * 1024)
      try {
        while (true) {
          val read = stream.read(buffer, 0, buffer.size)
          if (read <= 0) break
          out.write(buffer, 0, read)
        }
        out.flush()
      } catch (error: Throwable) {
        // The TV closing the connection mid-segment is ordinary, not a
        // failure.
        AppLogging.i("CastRelay", "relay_ts_ended id=$id ${error.message}")
      }
      runCatching { stream.close() }
    }

    private fun nptSeconds(npt: String): Double {
        val parts = npt.split(*charArrayOf())
        return if (parts.size == 1) npt.toDoubleOrNull() ?: 0.0
        else parts.fold(0.0) { acc, part -> acc * 60 + (part.toDoubleOrNull() ?: 0.0) }
    }

    /**
     * Duration of the rendition behind a proxied URL, learned when its
     * playlist was parsed. 0 when the URL is not one of ours or no
     * length was learned.
     */
    fun durationOf(url: String): Long {
        val id = Regex("").find(url)?.groupValues?.get(2) ?: return 0L
        return entries[id]?.durationMs ?: 0L
    }

    // A parsed media playlist: segment URIs, whether it is still live (no
    // end marker yet), and the segment timing.
    private class MediaPlaylist(
        val url: String,
        val segments: List<String>,
        val live: Boolean,
        // Target segment duration (seconds) advertised by the playlist,
        // defaulting to 6s when the tag is absent.
        val targetSeconds: Int,
        val durationMs: Long,
        // EXTINF per segment, used to map the receiver's NPT seek to a
        // segment cut.
        val segmentSeconds: List<Double> = emptyList(),
    )

    private fun mediaPlaylistOf(entry: Entry): MediaPlaylist? {
        var fetched = fetchText(entry.url, entry.headers) ?: return null
        // Follow at most three master hops to a media playlist.
        var hops = 0
        while (hops < 3 && isMaster(fetched.first)) {
            hops++
            val next = bestVariant(fetched.first) ?: break
            val uri = runCatching { URL(URL(fetched.second), next).toString() }.getOrNull() ?: break
            fetched = fetchText(uri, entry.headers) ?: break
        }
        val playlist = parseMediaPlaylist(fetched.second, fetched.first)
        // A finished rendition's runtime is the sum of its segments; live
        // has no fixed length and contributes nothing.
        if (playlist != null && !playlist.live && playlist.durationMs > 0) {
            entry.durationMs = playlist.durationMs
        }
        return playlist
    }

    private fun parseMediaPlaylist(url: String, body: String): MediaPlaylist? {
        val base = runCatching { URL(url) }.getOrNull() ?: return null
        val lines = body.lines().map { it.trim() }
        val segments = lines
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .mapNotNull { runCatching { URL(base, it).toString() }.getOrNull() }
        val live = lines.none {
            it.startsWith("#EXT-X-ENDLIST") || it.startsWith("#EXT-X-PLAYLIST-TYPE:VOD")
        }
        val target = lines
            .firstOrNull { it.startsWith("#EXT-X-TARGETDURATION") }
            ?.substringAfter(':')
            ?.trim()
            ?.toDoubleOrNull()
            ?.toInt()
            ?.takeIf { it > 0 }
            ?: 6
        val segmentSeconds = lines
            .filter { it.startsWith("#EXTINF:") }
            .map { it.substringAfter(':').substringBefore(',').trim().toDoubleOrNull() ?: 0.0 }
        val durationMs = (segmentSeconds.sum() * 1000).toLong()
        return MediaPlaylist(url, segments, live, target, durationMs, segmentSeconds)
    }

    private fun writeHead(
        out: OutputStream,
        code: Int,
        reason: String,
        headers: List<String>,
        length: Long,
    ) {
        val head = buildList {
            add("HTTP/1.1 $code $reason")
            add("Connection: close")
            add("Access-Control-Allow-Origin: *")
            add("Access-Control-Allow-Headers: Content-Type, Accept-Encoding, Range")
            add("Access-Control-Expose-Headers: Content-Length, Content-Range, Accept-Ranges")
            addAll(headers)
            if (length == 0L) add("Content-Length: 0")
        }.joinToString("\r\n") + "\r\n\r\n"
        out.write(head.toByteArray(Charsets.ISO_8859_1))
        out.flush()
    }

    // One-line summary of a playlist without its URLs, for diagnostics:
    // master or media, segment count, segment extensions, longest
    // segment, resolutions, codecs and notable tags.
    private fun summarise(text: String): String {
        val lines = text.removePrefix("").lines().map { it.trim() }.filter { it.isNotEmpty() }
        val kind = if (lines.any { it.startsWith("") }) "master" else "media"
        val refs = lines.filter { !it.startsWith("#") }
        val exts = refs
            .map { it.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "").lowercase(Locale.US).take(5) }
        val wrapExts = exts.filter { it.isNotBlank() }.distinct().take(3)
        val codecs = Regex("""CODECS="([^"]+)"""").findAll(text).map { it.groupValues[1] }
            .distinct().take(2).joinToString("|")
        val resolutions = Regex("""RESOLUTION=(\d+x\d+)""").findAll(text)
            .map { it.groupValues[1] }.distinct().take(2).joinToString("|")
        val tags = listOf(
            "EXT-X-TARGETDURATION" to "",
            "EXT-X-ENDLIST" to "end",
            "" to "key",
            "" to "map",
            "EXT-X-DISCONTINUITY" to "disc",
            "" to "",
        ).filter { (tag, _) -> lines.any { it.startsWith("#$tag") } }
            .joinToString(",") { it.second }
        val maxSec = lines.mapNotNull { line ->
            if (line.startsWith("#EXTINF:")) line.removePrefix("#EXTINF:").substringBefore(',').trim().toDoubleOrNull()
            else null
        }.maxOrNull()
        return buildString {
            append(kind)
            append("").append(refs.size)
            if (wrapExts.isNotEmpty()) append("").append(wrapExts.joinToString("/"))
            if (maxSec != null) append(" max=").append(maxSec.toLong()).append("")
            if (resolutions.isNotBlank()) append(" res=").append(resolutions)
            if (codecs.isNotBlank()) append(" codecs=").append(codecs)
            if (tags.isNotBlank()) append(" tags=").append(tags)
        }
    }

    // Keep the last few playlists the proxy saw.
    private fun notePlaylist(body: String) {
        synchronized(playlists) {
            if (playlists.size >= 3) playlists.removeAt(0)
            playlists.add(summarise(body))
        }
    }

    private fun isMaster(text: String): Boolean =
        text.lineSequence().any { it.trimStart().startsWith("") }

    // Highest bandwidth variant URI from a master playlist, preferring
    // variants no taller than MAX_CAST_HEIGHT.
    private fun bestVariant(text: String): String? {
        val lines = text.lines()
        var best: String? = null
        var bestBw = -1L
        // Until a variant is taken, the best so far counts as too tall.
        var bestTooHigh = true
        lines.forEachIndexed { i, line ->
            if (!line.trimStart().startsWith("")) return@forEachIndexed
            val uri = lines.drop(i + 1)
                .firstOrNull { it.isNotBlank() && !it.trimStart().startsWith("#") }
                ?.trim() ?: return@forEachIndexed
            val bw = Regex("""BANDWIDTH=(\d+)""").find(line)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
            val resHeight = Regex("""RESOLUTION=\d+x(\d+)""").find(line)
                ?.groupValues?.get(1)?.toIntOrNull()
            val tooHigh = resHeight != null && resHeight > MAX_CAST_HEIGHT
            val take = (bestTooHigh && !tooHigh) || ((bestTooHigh || !tooHigh) && bw > bestBw)
            if (take) {
                bestTooHigh = tooHigh
                bestBw = bw
                best = uri
            }
        }
        return best
    }

    private fun probe(id: String, entry: Entry): Probe {
        // A re-cast of the same entry supersedes anything primed before.
        entry.primed.getAndSet(null)?.close()
        val connection = runCatching {
            (URL(entry.url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                instanceFollowRedirects = true
                connectTimeout = 10_000
                readTimeout = 30_000
                entry.headers.forEach { (key, value) -> setRequestProperty(key, value) }
            }
        }.getOrNull() ?: return Probe.Failed
        val code = runCatching { connection.responseCode }.getOrDefault(-1)
        if (code !in 0..399) {
            AppLogging.w("CastRelay", "relay_probe_refused id=$id http=$code")
            runCatching { connection.disconnect() }
            return Probe.Failed
        }

        // Hold the stream for the whole probe: classifying reads bytes
        // off it, and a binary body is kept to be served next.
        val body = runCatching { connection.inputStream.buffered(64 * 1024) }.getOrNull()
            ?: run {
                runCatching { connection.disconnect() }
                return Probe.Failed
            }
        if (looksLikePlaylist(body)) {
            // Read the whole playlist here so it can be inspected as text.
            val text = runCatching { body.bufferedReader().readText() }.getOrNull()
            val finalUrl = connection.url.toString()
            runCatching { connection.disconnect() }
            return if (text != null) Probe.Playlist(text, finalUrl) else Probe.Failed
        }

        // A binary body. Prime it for the request that follows; whatever
        // is unclaimed after PRIMED_TTL_MS is discarded so the connection
        // is not held open.
        val primed = Primed(connection, body, code, connection.contentType.orEmpty())
        entry.primed.set(primed)
        AppLogging.i("CastRelay", "relay_primed id=$id type=${primed.contentType}")
        Thread({
            Thread.sleep(PRIMED_TTL_MS)
            if (entry.primed.compareAndSet(primed, null)) {
                primed.close()
                AppLogging.i("CastRelay", "relay_primed_expired id=$id")
            }
        }, "cast-primed-ttl").apply { isDaemon = true }.start()
        return Probe.Binary
    }

    // What one request against an upstream turned out to be.
    private sealed class Probe {
        // A binary body was primed for the next request.
        object Binary : Probe()
        // A playlist, captured whole. `finalUrl` is where it was finally
        // served from, which is what its segments resolve against.
        class Playlist(val text: String, val finalUrl: String) : Probe()
        // Could not be read at all.
        object Failed : Probe()
    }

    private fun fetchText(url: String, headers: Map<String, String>): Pair<String, String>? {
        return runCatching {
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                instanceFollowRedirects = true
                connectTimeout = 10_000
                readTimeout = 30_000
                headers.forEach { (key, value) -> setRequestProperty(key, value) }
            }
            // Pair the body with the URL it was actually served from after
            // redirects, since its relative URIs resolve against that.
            val fetched = if (connection.responseCode >= 400) {
                null
            } else {
                connection.inputStream.bufferedReader().readText() to connection.url.toString()
            }
            connection.disconnect()
            fetched
        }.getOrNull()
    }

    // Decide from the first bytes whether a response is a playlist,
    // rather than trusting Content-Type alone.
    private const val PLAYLIST_SNIFF_BYTES = 1024

    private fun looksLikePlaylist(body: BufferedInputStream): Boolean {
        // Playlists are small text whose markers appear within the first
        // lines; media segments are not.
        body.mark(2048)
        val head = ByteArray(PLAYLIST_SNIFF_BYTES)
        var filled = 0
        while (filled < PLAYLIST_SNIFF_BYTES) {
            val n = body.read(head, filled, PLAYLIST_SNIFF_BYTES - filled)
            if (n < 0) break
            filled += n
        }
        body.reset()
        if (filled <= 0) return false
        // Latin-1 never throws and maps each byte to one char; a UTF-8
        // BOM is skipped.
        val decodeOffset = if (
            filled >= 3 &&
            head[0] == 0xEF.toByte() &&
            head[1] == 0xBB.toByte() &&
            head[2] == 0xBF.toByte()
        ) 3 else 0
        val text = String(head, decodeOffset, filled - decodeOffset, Charsets.ISO_8859_1)
        return looksLikePlaylistText(text)
    }

    private fun looksLikePlaylistText(text: String): Boolean {
        val sample = text.removePrefix("").take(PLAYLIST_SNIFF_BYTES)
        if (sample.trimStart().startsWith("")) return true
        return sample.contains("") || sample.contains("#EXTINF")
    }

    private fun rewritePlaylist(text: String, playlistUrl: String, headers: Map<String, String>): String {
        val base = URL(playlistUrl)
        val attr = Regex("""URI="([^"]+)"""")
        // Route every segment line, and the URI attribute of selected
        // tags, through this proxy.
        val rewritten = text.removePrefix("").lines().map { raw ->
            val line = raw.trim()
            when {
                line.isEmpty() -> raw
                line.startsWith("#") -> {
                    if (line.startsWith("") ||
                        line.startsWith("") ||
                        line.startsWith("")
                    ) {
                        attr.replace(raw) { match ->
                            val relayed = relayOf(headers, base, match.groupValues[1])
                            "URI=\"$relayed\""
                        }
                    } else raw
                }
                else -> relayOf(headers, base, line)
            }
        }
        val lines = rewritten.toMutableList()

        // A media playlist with segment durations but no target duration
        // gets one inserted, derived from the longest segment.
        val hasTargetDuration = lines.any { it.trim().startsWith("#EXT-X-TARGETDURATION") }
        if (hasTargetDuration || lines.none { it.trim().startsWith("#EXTINF") }) {
            return lines.joinToString("\n")
        }

        val maxSegment = lines
            .mapNotNull { line ->
                val trimmed = line.trim()
                if (!trimmed.startsWith("#EXTINF:")) return@mapNotNull null
                trimmed.removePrefix("#EXTINF:").substringBefore(',').trim().toDoubleOrNull()
            }
            .maxOrNull() ?: 10.0

        // Insert it after the first matching line, or at the top when
        // there is none.
        val insertAt = lines.indexOfFirst { it.trim().startsWith("") }
        val targetDurationLine = "#EXT-X-TARGETDURATION:${Math.ceil(maxSegment).toInt().coerceAtLeast(1)}"
        if (insertAt >= 0) lines.add(insertAt + 1, targetDurationLine) else lines.add(0, targetDurationLine)
        return lines.joinToString("\n")
    }

    private fun relayOf(headers: Map<String, String>, base: URL, raw: String): String {
        val absolute = runCatching { URL(base, raw).toString() }.getOrDefault(raw)
        val id = nextId.getAndIncrement().toString()
        entries[id] = Entry(absolute, headers)
        val ext = absolute
            .substringBefore('?')
            .substringAfterLast('/', "")
            .substringAfterLast('.', "")
            .lowercase(Locale.US)
            .take(5)
            .let { if (it.isNotBlank() && it.all { ch -> ch.isLetterOrDigit() }) ".$it" else "" }
        return baseUrl + "" + id + ext
    }

    private fun guessType(url: String): String {
        val path = url.substringBefore('?').lowercase(Locale.US)
        return when {
            path.contains("") -> "application/vnd.apple.mpegurl"
            path.endsWith("") -> "application/dash+xml"
            path.endsWith(".mkv") -> "video/x-matroska"
            path.endsWith("") -> ""
            path.endsWith("") -> "video/mp2t"
            else -> "video/mp4"
        }
    }

    // Concatenates the bodies of segment URLs in order, asking the live
    // follower for more when the queue runs dry.
    private class SegmentStream(
        initialUrls: List<String>,
        private val headers: Map<String, String>,
        private val follow: LivePlaylistFollower? = null,
    ) : InputStream() {
        private val urls = ArrayDeque(initialUrls)
        // A cancelled session must stop refetching playlists.
        @Volatile private var closed = false
        private var current: InputStream? = null

        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            while (!closed) {
                val stream = current ?: openNext() ?: return -1
                val read = runCatching { stream.read(buffer, offset, length) }.getOrDefault(-1)
                if (read >= 0) return read
                runCatching { stream.close() }
                current = null
            }
            return -1
        }

        private fun openNext(): InputStream? {
            while (!closed) {
                if (urls.isEmpty()) {
                    val more = follow?.more { closed }.orEmpty()
                    if (more.isEmpty()) return null
                    urls.addAll(more)
                }
                val url = urls.removeFirst()
                val opened = runCatching {
                    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"
                        instanceFollowRedirects = true
                        connectTimeout = 10_000
                        readTimeout = 30_000
                        headers.forEach { (key, value) -> setRequestProperty(key, value) }
                    }
                    if (connection.responseCode < 400) connection.inputStream else null
                }.getOrNull()
                if (opened != null) {
                    current = opened
                    return opened
                }
                // One dead segment is not worth ending the cast: skip it
                // and keep going.
                AppLogging.w("CastRelay", "relay_mp4_segment_skipped")
            }
            return null
        }

        override fun close() {
            closed = true
            runCatching { current?.close() }
            current = null
        }
    }

    // Pulls newly published segment URLs from a live rolling playlist,
    // giving up after a bounded wait so a dead feed ends.
    private class LivePlaylistFollower(
        private val id: String,
        first: MediaPlaylist,
        private val headers: Map<String, String>,
    ) {
        private val url = first.url
        private val seen = LinkedHashSet(first.segments)
        // Poll at half the target duration, within fixed bounds.
        private val pollMs = (first.targetSeconds * 1000L / 2).coerceIn(LIVE_POLL_MIN_MS, LIVE_POLL_MAX_MS)
        private val giveUpMs = (first.targetSeconds * 1000L * 4).coerceAtLeast(LIVE_GIVE_UP_MIN_MS)
        private var ended = false

        // Blocks until new segments appear, `isClosed` returns true, or
        // the feed is considered dead. An empty result ends the stream.
        fun more(isClosed: () -> Boolean): List<String> {
            if (ended) return emptyList()
            val deadline = System.currentTimeMillis() + giveUpMs
            var first = true
            while (!isClosed() && System.currentTimeMillis() < deadline) {
                if (!first) Thread.sleep(pollMs)
                first = false
                val fetched = fetchText(url, headers) ?: continue
                val playlist = parseMediaPlaylist(fetched.second, fetched.first) ?: continue
                val fresh = playlist.segments.filter { seen.add(it) }
                // Bound the seen set across a long session.
                while (seen.size > LIVE_SEEN_CAP) seen.remove(seen.first())
                if (!playlist.live) {
                    ended = true
                }
                if (fresh.isNotEmpty()) {
                    AppLogging.i("CastRelay", "relay_ts_live_refresh id=$id added=${fresh.size} live=${playlist.live}")
                    return fresh
                }
                if (ended) break
            }
            if (!isClosed()) {
                AppLogging.w("CastRelay", "relay_ts_live_dry id=$id ended=$ended")
            }
            ended = true
            return emptyList()
        }
    }

    private const val LIVE_SEEN_CAP = 600
    private const val LIVE_POLL_MIN_MS = 500L
    private const val LIVE_POLL_MAX_MS = 4_000L
    private const val LIVE_GIVE_UP_MIN_MS = 30_000L
    // Variants taller than this are avoided for casting.
    private const val MAX_CAST_HEIGHT = 1080
    // Size of the scratch ring file an MP4 remux streams through.
    private const val MP4_RING_BYTES = 64L * 1024 * 1024

    /**
     * The first site-local IPv4 address of an interface that is up and
     * not loopback. Virtual adapters are tried last.
     */
    fun lanAddress(): String? {
        val interfaces = runCatching {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        }.getOrDefault(emptyList())
        return interfaces
            .filter { iface -> runCatching { iface.isUp && !iface.isLoopback }.getOrDefault(false) }
            .sortedBy { it.isVirtual }
            .asSequence()
            .flatMap { it.inetAddresses.toList().asSequence() }
            .firstOrNull { address ->
                address.isSiteLocalAddress &&
                    address.hostAddress?.contains(':') == false
            }
            ?.hostAddress
    }
}
