package com.evnenix.tv

import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.mediarouter.media.MediaRouteDescriptor
import androidx.mediarouter.media.MediaRouteDiscoveryRequest
import androidx.mediarouter.media.MediaRouteProvider
import androidx.mediarouter.media.MediaRouteProviderDescriptor
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Locale

/**
 * DLNA/UPnP casting to LAN TVs. Renderers are found via SSDP and exposed to the
 * system MediaRouter through [DlnaRouteProvider], so they appear in the route
 * picker; playback is driven with AVTransport / RenderingControl SOAP actions.
 */
object DlnaCast {
    /**
     * Used both in selectorWith and in each route's control filter; discovery runs only while a
     * selector with this category is requested.
     */
    const val CATEGORY = "com.evnenix.tv.DLNA"

    private const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
    private const val RENDERING = "urn:schemas-upnp-org:service:RenderingControl:1"
    private const val SCAN_INTERVAL_MS = 8000L

    /** Upper bound for the discovery interval while scans keep failing. */
    private const val SCAN_BACKOFF_MAX_MS = 120_000L
    const val EXTRA_CONTROL = "dlna_control"
    const val EXTRA_VOLUME = "dlna_volume"
    const val EXTRA_NAME = "dlna_name"
    const val EXTRA_MAKER = "dlna_maker"
    private const val READ_TIMEOUT_MS = 8000
    /** Play takes longer than the default Stop/Seek budget: the TV transcodes/buffers the stream before replying. */
    private const val PLAY_REPLY_TIMEOUT_MS = 30000
    private const val PLAY_CONFIRM_WINDOW_MS = 15000L
    private const val SET_URI_ATTEMPTS = 3
    private const val SET_URI_RETRY_MS = 1500L
    private const val STOP_SETTLE_MS = 2500L

    /**
     * volumeUrl is empty when the device has no resolvable RenderingControl controlURL.
     */
    class Device(val id: String, val name: String, val maker: String, val controlUrl: String, val volumeUrl: String)

    /**
     * Merges DLNA discovery into an existing route selector.
     */
    fun selectorWith(base: MediaRouteSelector): MediaRouteSelector =
        MediaRouteSelector.Builder().addSelector(base).addControlCategory(CATEGORY).build()

    /**
     * False for a null route or one whose extras lack a non-blank control URL.
     */
    fun isDlnaRoute(route: MediaRouter.RouteInfo?): Boolean =
        route?.extras?.getString(EXTRA_CONTROL)?.isNotBlank() == true

    @Volatile private var providerAdded = false

    /** Registers the discovery provider once; idempotent, main-thread (MediaRouter). */
    fun install(context: Context) {
        if (providerAdded) return
        providerAdded = true
        MediaRouter.getInstance(context.applicationContext).addProvider(DlnaRouteProvider(context.applicationContext))
    }

    /** Ordered, de-duplicated MIME candidates for a media Content-Type.
     *
     *  For transport streams `video/mp2t` is tried first, falling back to
     *  `video/mpeg`; other content types try a single candidate. */
    private fun candidateMimes(mime: String): List<String> = when (mime) {
        "video/mpeg", "video/mp2t" -> listOf("video/mp2t", "video/mpeg")
        else -> listOf(mime)
    }

    /**
     * SetAVTransportURI then Play against a renderer. On success returns null; on
     * failure returns the SOAP failure context (e.g. `upnp=…` or `http=…`).
     * Blocks the calling thread.
     */
    fun play(controlUrl: String, streamUrl: String, title: String, mime: String): String? {
        // Stop first, then wait for the renderer to actually reach STOPPED before
        // re-binding; polling ends as soon as the state settles.
        soap(controlUrl, AV_TRANSPORT, "Stop", "<InstanceID>0</InstanceID>")
        waitForStopped(controlUrl, STOP_SETTLE_MS)
        // Non-null start value, so play reports failure unless some SetAVTransportURI actually
        // succeeds.
        var setErr: String? = "no_attempt"
        // Walk the ordered MIME candidates until one is accepted.
        mimeLoop@ for (m in candidateMimes(mime)) {
            didlFor(streamUrl, title, m).let { didl ->
                val meta = "<InstanceID>0</InstanceID>" +
                    "<CurrentURI>${esc(streamUrl)}</CurrentURI>" +
                    "<CurrentURIMetaData>${esc(didl)}</CurrentURIMetaData>"
                for (attempt in 1..SET_URI_ATTEMPTS) {
                    setErr = soap(controlUrl, AV_TRANSPORT, "SetAVTransportURI", meta)
                    // A success leaves both loops with setErr null; a failure keeps the last error
                    // for the return below.
                    if (setErr == null) break@mimeLoop
                    AppLogging.w("DlnaCast", "dlna_set_uri_retry attempt=$attempt mime=$m state=${transportState(controlUrl)}")
                    // Stop between attempts too, so the renderer settles before the next try.
                    soap(controlUrl, AV_TRANSPORT, "Stop", "<InstanceID>0</InstanceID>")
                    // This also sleeps after the final attempt, before the next MIME or the
                    // return. A transport stream can cost six attempts in total.
                    Thread.sleep(SET_URI_RETRY_MS)
                }
            }
        }
        // Only the failure of the last attempt is reported.
        if (setErr != null) return setErr
        // Give the renderer a beat to accept the new URI before Play.
        Thread.sleep(400)
        // Start playback with a longer Play budget: the TV replies only after it
        // begins transcoding/buffering.
        val err = soap(controlUrl, AV_TRANSPORT, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>", PLAY_REPLY_TIMEOUT_MS)
        if (err == null) return null
        // The SOAP read can time out even though the renderer has already
        // accepted Play and started. Confirm via the transport state before
        // declaring failure.
        val deadline = System.currentTimeMillis() + PLAY_CONFIRM_WINDOW_MS
        while (System.currentTimeMillis() < deadline) {
            val state = transportState(controlUrl)
            if (state == "PLAYING" || state == "TRANSITIONING") {
                AppLogging.i("DlnaCast", "dlna_play_confirmed_by_state state=$state")
                return null
            }
            Thread.sleep(1000)
        }
        // The original Play error is returned, not the polled state. An unreadable state (null)
        // counts as not playing.
        return err
    }

    /** Asks the renderer to stop (blocking). */
    fun stop(controlUrl: String) {
        soap(controlUrl, AV_TRANSPORT, "Stop", "<InstanceID>0</InstanceID>")
    }

    /**
     * Sets Master volume. [fraction] is 0.0–1.0 and maps to the RenderingControl
     * 0–100 scale.
     */
    fun volume(volumeUrl: String, fraction: Float) {
        if (volumeUrl.isBlank()) return
        // Truncates: 0.5 gives 50 and 0.999 gives 99. Out-of-range fractions clamp to 0 or 100.
        val level = (fraction.coerceIn(0f, 1f) * 100).toInt()
        soap(volumeUrl, RENDERING, "SetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>$level</DesiredVolume>")
    }

    // -- UPnP control -------------------------------------------------------------
    /** SOAP POST a request action; returns null on success or an `upnp_<action>_failed` context
     *  string carrying the HTTP status and any UPnP `errorCode`. */
    private fun soap(controlUrl: String, service: String, action: String, args: String,
                      readTimeoutMs: Int = READ_TIMEOUT_MS): String? {
        val ok = call(controlUrl, service, action, args, readTimeoutMs) != null
        // Example: Stop answered with HTTP 500 and errorCode 501 gives "upnp_stop_failed http=500
        // upnp=501". The trim drops the trailing space when no failure context was recorded.
        return if (ok) null else "upnp_${action.lowercase(Locale.US)}_failed $lastFailure".trim()
    }

    /** Posts a SOAP action; returns the response body on 2xx, else null with [lastFailure] set. */
    private fun call(controlUrl: String, service: String, action: String, args: String,
                     readTimeoutMs: Int = READ_TIMEOUT_MS): String? =
        runCatching {
            // args is inserted verbatim, so callers must already escape any text in it.
            val body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                "<s:Body><u:$action xmlns:u=\"$service\">$args</u:$action></s:Body></s:Envelope>").toByteArray(Charsets.UTF_8)
            val conn = URL(controlUrl).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"; conn.connectTimeout = 4000; conn.readTimeout = readTimeoutMs
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
            conn.setRequestProperty("SOAPACTION", "\"$service#$action\"")
            // A fresh connection per action rather than a reused keep-alive one.
            conn.setRequestProperty("Connection", "close")
            // Writing the body sends the request; responseCode below then blocks for the reply
            // within readTimeout.
            conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            // A SOAP fault comes back as a non-2xx with a body carrying <errorCode>; keep it
            // so the failure context includes the UPnP cause.
            val resp = runCatching {
                (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText() ?: ""
            }.getOrDefault("")
            conn.disconnect()
            if (code !in 200..299) {
                lastFailure = "http=$code ${upnpError(resp)}".trim()
                AppLogging.w("DlnaCast", "dlna_$action http=$code ${upnpError(resp)}")
                null
            } else {
                // Cleared on success so a later failure message never carries a stale cause.
                lastFailure = ""
                resp
            }
        }.onFailure { lastFailure = "error=${it.javaClass.simpleName}${it.message?.let { m -> ":${m.take(80)}" } ?: ""}"; AppLogging.w("DlnaCast", "dlna_$action failed ${it.message}") }.getOrNull()

    /** Pulls `<errorCode>` out of a SOAP fault body (e.g. 501). */
    private fun upnpError(body: String): String =
        Regex("""<errorCode>([^<]*)</errorCode>""").find(body)?.groupValues?.get(1)?.let { "upnp=$it" } ?: ""

    /** Last SOAP failure context, appended to the error string returned by [soap]. */
    @Volatile private var lastFailure: String = ""

    private fun didlFor(url: String, title: String, mime: String): String {
        val name = title.ifBlank { "EvneNix" }
        // Relay URLs ("/t/") with a known duration advertise time/byte seek (OP=10)
        // plus the duration; transport streams without one advertise no seek (OP=00);
        // everything else advertises byte seek (OP=01).
        val durationMs = if (url.contains("/t/")) CastRelay.durationOf(url) else 0L
        // The duration check comes first, so a relay URL with a duration gets OP=10 whatever the
        // MIME. startsWith also accepts MIME strings with parameters.
        val pragma = if (durationMs > 0L) "DLNA.ORG_OP=10;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=8D500000000000000000000000000000"
            else if (!mime.startsWith("video/mp2t") && mime != "video/mpeg") "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=8D500000000000000000000000000000"
            else "DLNA.ORG_OP=00;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=8D500000000000000000000000000000"
        // Example: 5_400_000 ms gives duration="1:30:00".
        val duration = if (durationMs > 0L) " duration=\"${clock(durationMs)}\"" else ""
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">" +
            "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>${esc(name)}</dc:title><upnp:class>object.item.videoItem</upnp:class>" +
            "<res protocolInfo=\"http-get:*:$mime:$pragma\"$duration>" +
            "${esc(url)}</res></item></DIDL-Lite>"
    }

    /**
     * & is replaced first so the entities produced by the later replacements are not escaped
     * again. The DIDL text escapes the URL and title once, and the whole DIDL is escaped again
     * when placed in CurrentURIMetaData, because the metadata travels as an XML string inside the
     * SOAP XML.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")

    // Poll the renderer until it is fully stopped before re-binding the next stream.
    // Stop() returns immediately but the renderer may still be in PLAYING/TRANSITIONING.
    // 300ms poll within the budget — we stop early when the state settles, so the common
    // case is one or two round-trips rather than a full blind pause.
    private fun waitForStopped(controlUrl: String, timeoutMs: Long) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // An unreadable state ends the wait at once instead of polling until the deadline.
            val s = transportState(controlUrl) ?: break
            // STOPPED / NO_MEDIA_PRESENT = settled; anything else = still busy.
            if (s == "STOPPED" || s == "NO_MEDIA_PRESENT") break
            Thread.sleep(300)
        }
    }

    /** Current AVTransport state (GetTransportInfo), or null if it can't be read. */
    fun transportState(controlUrl: String): String? {
        val resp = call(controlUrl, AV_TRANSPORT, "GetTransportInfo", "<InstanceID>0</InstanceID>")
            ?: return null
        return Regex("""<CurrentTransportState>([^<]*)</CurrentTransportState>""")
            .find(resp)?.groupValues?.get(1)?.trim()
    }

    /** Pause remote playback. */
    fun pause(controlUrl: String): String? =
        soap(controlUrl, AV_TRANSPORT, "Pause", "<InstanceID>0</InstanceID>")

    /** Resume remote playback (no URI re-bind). */
    fun resume(controlUrl: String): String? =
        soap(controlUrl, AV_TRANSPORT, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>")

    /** Seek the remote to an absolute position. */
    fun seek(controlUrl: String, positionMs: Long): String? =
        soap(controlUrl, AV_TRANSPORT, "Seek", "<InstanceID>0</InstanceID><Unit>REL_TIME</Unit><Target>${clock(positionMs)}</Target>")

    /** Reads the remote playback position: (positionMs, durationMs), or null on failure. */
    fun position(controlUrl: String): Pair<Long, Long>? {
        val resp = call(controlUrl, AV_TRANSPORT, "GetPositionInfo", "<InstanceID>0</InstanceID>") ?: return null
        val pos = parseClock(Regex("""<RelTime>([^<]*)</RelTime>""").find(resp)?.groupValues?.get(1)) ?: return null
        // A missing or unparseable TrackDuration (e.g. a non-time value) yields 0 rather than
        // failing the read.
        val dur = parseClock(Regex("""<TrackDuration>([^<]*)</TrackDuration>""").find(resp)?.groupValues?.get(1)) ?: 0L
        return pos to dur
    }

    private fun clock(ms: Long): String {
        // Example: 3_723_000 ms gives "1:02:03". Negative values clamp to "0:00:00", sub-seconds
        // are truncated, and hours are not capped at two digits.
        val s = (ms / 1000).coerceAtLeast(0)
        return "%d:%02d:%02d".format(Locale.US, s / 3600, (s % 3600) / 60, s % 60)
    }

    private fun parseClock(v: String?): Long? {
        val p = v?.trim()?.split(":") ?: return null
        // Exactly three fields are required: "02:03" gives null. Seconds may be fractional, so
        // "1:02:03.5" gives 3_723_500.
        if (p.size != 3) return null
        val h = p[0].toLongOrNull() ?: return null
        val m = p[1].toLongOrNull() ?: return null
        val s = p[2].toDoubleOrNull() ?: return null
        return (h * 3600 + m * 60) * 1000 + (s * 1000).toLong()
    }

    /** Count of consecutive discover() calls that threw (drives the scan backoff). */
    @Volatile private var discoverFailures = 0

    /**
     * Finds MediaRenderer devices on the LAN: SSDP for the control locations,
     * then a device-description fetch per location. Blocks (call off-main).
     */
    fun discover(waitMs: Int = 2500): List<Device> {
        // An exception here is NOT "no TVs" — the socket could not even be
        // opened/sent. Log it so an outage shows up in the trace.
        val locations = LinkedHashSet<String>()
        runCatching {
            DatagramSocket().use { socket ->
                socket.soTimeout = 600
                val group = InetAddress.getByName(System.getProperty("ssdp.group", "239.255.255.250"))
                // Probe twice (UDP is lossy) for both the MediaRenderer device type
                // and the AVTransport service type.
                for (st in listOf("urn:schemas-upnp-org:device:MediaRenderer:1", AV_TRANSPORT)) {
                    // MX 2 lets responders delay up to 2 s, which the default 2500 ms wait covers.
                    val msg = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nST: $st\r\nMX: 2\r\n\r\n".toByteArray(Charsets.UTF_8)
                    // Two search types times two sends gives four datagrams per scan.
                    repeat(2) { socket.send(DatagramPacket(msg, msg.size, group, 1900)) }
                }
                val deadline = System.currentTimeMillis() + waitMs
                val buffer = ByteArray(4096)
                while (System.currentTimeMillis() < deadline) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    try { socket.receive(packet) } catch (_: SocketTimeoutException) { continue }
                    // ISO-8859-1 maps every byte to a char, so odd bytes in a reply never break
                    // header parsing.
                    String(packet.data, 0, packet.length, Charsets.ISO_8859_1)
                        .lines().firstOrNull { it.startsWith("LOCATION:", true) }
                        ?.substringAfter(':')?.trim()
                        ?.takeIf { it.startsWith("http", true) }
                        ?.let { locations.add(it) }
                }
            }
        }.onFailure {
            // Only thrown exceptions count. A scan that simply hears nothing resets the streak to
            // 0.
            discoverFailures++
            // Log the first failure of a streak and then only every tenth.
            if (discoverFailures == 1 || discoverFailures % 10 == 0) {
                AppLogging.w("DlnaCast", "dlna_discover_failed ${it.message} misses=$discoverFailures")
            }
            // This returns from discover itself, not just the lambda.
            return emptyList()
        }.onSuccess { discoverFailures = 0 }
        // One renderer answering several search types or repeated sends collapses to one Device,
        // the first kept. describe runs sequentially, up to 7 s of timeouts per location.
        return locations.mapNotNull { describe(it) }.distinctBy { it.id }
    }

    private fun describe(location: String): Device? {
        val xml = fetch(location) ?: return null
        if (!xml.contains(AV_TRANSPORT)) return null
        val base = runCatching { URL(location) }.getOrNull() ?: return null
        // Resolve controlURLs against URLBase when present, else the description
        // document URL.
        val resolveBase = xml.tag("URLBase").trim().takeIf { it.isNotBlank() }
            ?.let { runCatching { URL(it) }.getOrNull() } ?: base
        // A device without an AVTransport controlURL is dropped; a missing RenderingControl only
        // leaves volumeUrl empty.
        val control = absolute(resolveBase, controlUrlFor(xml, AV_TRANSPORT)) ?: return null
        val friendly = xml.tag("friendlyName").ifBlank { xml.tag("modelName") }.ifBlank { base.host }
        val maker = xml.tag("manufacturer").trim()
        // Roku devices are excluded from DLNA cast targets.
        if (maker.contains("Roku", ignoreCase = true)) return null
        // The UDN is the stable id; without one, the absolute control URL stands in as the key.
        val id = xml.tag("UDN").trim().ifBlank { control }
        return Device(id, friendly.trim(), maker,
            control, absolute(resolveBase, controlUrlFor(xml, RENDERING)) ?: "")
    }

    /** controlURL of the requested service (scoped to its own serviceType block). */
    private fun controlUrlFor(xml: String, service: String): String {
        // Scoping to this service's block keeps a controlURL from a preceding service from being
        // picked. The first occurrence of the type string is used.
        val start = xml.indexOf(service).takeIf { it >= 0 } ?: return ""
        val block = xml.substring(start).substringBefore("</service>")
        return block.tag("controlURL").trim()
    }

    private fun absolute(base: URL, path: String): String? =
        path.takeIf { it.isNotBlank() }
            ?.let { runCatching { URL(base, it).toString() }.getOrNull() }

    /**
     * First match only, case-insensitive, and the content must contain no nested tags. Absent tags
     * give "".
     */
    private fun String.tag(name: String): String =
        Regex("<$name>([^<]*)</$name>", RegexOption.IGNORE_CASE).find(this)?.groupValues?.get(1).orEmpty()

    /**
     * Contributes discovered DLNA TVs to the system MediaRouter chooser as its
     * own provider, so the picker shows them with their friendly names. Discovery
     * runs only while someone is actually selecting, and routes are rebuilt from
     * scratch each scan (a device drop must drop its route).
     */
    class DlnaRouteProvider(context: Context) : MediaRouteProvider(context) {
        private val main = Handler(Looper.getMainLooper())
        @Volatile private var scanning = false
        private var scanner: Thread? = null
        // Read and written only on the main looper; scan results reach it through main.post.
        private val devices = LinkedHashMap<String, Device>()

        override fun onDiscoveryRequestChanged(request: MediaRouteDiscoveryRequest?) {
            // A null request or one without CATEGORY stops scanning.
            if (request?.selector?.hasControlCategory(CATEGORY) == true) startScan() else stopScan()
        }

        private fun startScan() {
            if (scanning) return
            scanning = true
            scanner = Thread({
                while (scanning) {
                    // The blocking SSDP pass runs off the main thread; route rebuilds
                    // (which poke MediaRouter state) hop back onto it.
                    val found = discover()
                    main.post {
                        // Posts queued before stopScan can still run afterwards; they must not
                        // republish routes.
                        if (!scanning) return@post
                        // Only the id sets are compared. A null descriptor forces the first
                        // publish even when nothing was found, so the provider always reports a
                        // route list.
                        val changed = found.map { it.id }.toSet() != devices.keys
                        devices.clear()
                        found.forEach { devices[it.id] = it }
                        if (changed || descriptor == null) publish()
                    }
                    // Re-probe every 8 s, backing off exponentially while scans keep failing.
                    val sleepMs = if (discoverFailures == 0) SCAN_INTERVAL_MS
                        else (SCAN_INTERVAL_MS shl discoverFailures.coerceAtMost(4)).coerceAtMost(SCAN_BACKOFF_MAX_MS)
                    // stopScan's interrupt only ends the thread during this sleep. A discover()
                    // already running finishes first, and its post is then dropped by the scanning
                    // check.
                    try { Thread.sleep(sleepMs) } catch (_: InterruptedException) { return@Thread }
                }
            }, "dlna-discovery").apply { isDaemon = true; start() }
        }

        private fun stopScan() {
            // The flag is cleared before the interrupt so the loop exits even if the interrupt
            // lands while discover() is running.
            scanning = false
            scanner?.interrupt()
            scanner = null
        }

        private fun publish() {
            // Routes are rebuilt from the current device set, so a device missing from the latest
            // scan loses its route.
            val providerDescriptor = MediaRouteProviderDescriptor.Builder().apply {
                devices.values.forEach { d ->
                    val descriptor = MediaRouteDescriptor.Builder(routeId(d), d.name)
                        .setDescription(d.maker.ifBlank { "TV" })
                        .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                        .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED)
                        .addControlFilter(IntentFilter().apply { addCategory(CATEGORY) })
                        .setExtras(Bundle().apply {
                            putString(EXTRA_CONTROL, d.controlUrl)
                            putString(EXTRA_VOLUME, d.volumeUrl)
                            putString(EXTRA_NAME, d.name)
                            putString(EXTRA_MAKER, d.maker)
                        })
                        .build()
                    addRoute(descriptor)
                }
            }.build()
            // Assigning descriptor is what hands the new route list to MediaRouter.
            descriptor = providerDescriptor
        }

        // Lowercasing makes ids differing only in case map to one route. onCreateRouteController
        // matches through the same function.
        private fun routeId(d: Device) = "dlna:${d.id.lowercase(Locale.US)}"

        override fun onCreateRouteController(routeId: String): RouteController? {
            // Null when the device dropped out of the latest scan.
            val device = devices.values.firstOrNull { routeId(it) == routeId } ?: return null
            return object : RouteController() {
                // Selection only logs.
                override fun onSelect() {
                    AppLogging.i("DlnaCast", "dlna_route_selected name=${device.name} maker=${device.maker}")
                }
                override fun onUnselect(reason: Int) {
                    AppLogging.i("DlnaCast", "dlna_route_unselected name=${device.name}")
                }
                override fun onRelease() {}
            }
        }
    }

    private fun fetch(url: String): String? = runCatching {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 3000; conn.readTimeout = 4000
        conn.inputStream.bufferedReader().readText().also { conn.disconnect() }
    }.getOrNull()
}
