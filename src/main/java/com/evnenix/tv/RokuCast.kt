/*
 * Finds Roku devices on the local network with SSDP, publishes them as MediaRouter routes and
 * drives them with ECP HTTP requests on port 8060. install registers RokuRouteProvider once. A
 * discovery request that carries CATEGORY then starts a background thread, which calls discover
 * every 8 seconds and republishes routes on the main thread when the set of serials changes. Each
 * route stores the device IP in its extras, and callers pass that IP to play, home or volume. The
 * network helpers catch every exception and return null or -1 instead of throwing.
 */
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
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

/**
 * Roku cihazlarına ECP üzerinden yayın gönderme.
 *
 * Roku cihazları SSDP ile keşfedilir ve MediaRouter'da rota olarak yayınlanır. Oynatma, cihazdaki
 * EvneNix kanalını ECP ile açar (/launch); kanal zaten açıksa yayın bilgisini /input ile iletir.
 */
object RokuCast {

    /**
     * CATEGORY is added to selectors by selectorWithRoku and is the only category in each route's
     * control filter. The provider scans only while the discovery request contains it.
     */
    const val CATEGORY = "com.evnenix.tv.ROKU"
    /**
     * These keys name the route extras written in publish; isRokuRoute reads EXTRA_IP.
     */
    const val EXTRA_IP = "roku_ip"
    const val EXTRA_NAME = "roku_name"

    private const val ECP_PORT = 8060

    /**
     * providerAdded is set before addProvider, so every later install call returns without adding
     * a second provider.
     */
    @Volatile private var providerAdded = false

    /** Mevcut selector'a Roku kontrol kategorisini ekler — Roku rotalarının keşfi buna bağlı. */
    fun selectorWithRoku(base: MediaRouteSelector): MediaRouteSelector =
        MediaRouteSelector.Builder()
            .addSelector(base)
            .addControlCategory(CATEGORY)
            .build()

    /** Verilen rota bir Roku rotası mı? (extras'ta boş olmayan IP varsa) */
    fun isRokuRoute(route: MediaRouter.RouteInfo?): Boolean {
        val extras = route?.extras ?: return false
        // The class loader is set on the Bundle before reading. A thrown exception, a missing IP
        // and a blank IP all give false.
        return runCatching { extras.classLoader = RokuCast::class.java.classLoader; extras.getString(EXTRA_IP)?.isNotBlank() == true }.getOrDefault(false)
    }

    /** Roku rotalarını yayınlayan sağlayıcıyı kaydet (idempotent). */
    fun install(context: Context) {
        if (providerAdded) return
        providerAdded = true
        MediaRouter.getInstance(context.applicationContext).addProvider(RokuRouteProvider(context.applicationContext))
    }

    /** Kanalı Roku'da aç; aynı kanal zaten açıksa yeni yayına geç. Başarılıysa null, yoksa hata kodu. */
    fun play(ip: String, streamUrl: String, title: String, format: String): String? {
        // Without the EvneNix channel on the device, nothing is sent and "channel_missing" is
        // returned.
        val channel = channelId(ip) ?: return "channel_missing"
        // Each value is form-encoded; for example, a title "Haber TV" becomes "Haber+TV", so
        // spaces or & inside a value cannot split the query.
        val params = "url=${enc(streamUrl)}&title=${enc(title)}&format=${enc(format)}"
        // This is null when the query fails or no id matches, and that case falls through to
        // /launch.
        val current = activeAppId(ip)
        // A running EvneNix channel gets the new stream via /input without restarting; otherwise
        // /launch starts it with the same parameters.
        val code = if (current == channel) post(ip, "/input?$params")
                   else post(ip, "/launch/$channel?$params")
        // Any 2xx status counts as success. Otherwise the status is put into the error: 404 gives
        // "ecp_http_404", and a failed connection gives "ecp_http_-1" because post returns -1.
        return if (code in 200..299) null else "ecp_http_$code"
    }

    /**
     * Both send an empty POST and ignore the status. volume puts key into the path as is.
     */
    fun home(ip: String) { post(ip, "/keypress/Home") }
    fun volume(ip: String, key: String) { post(ip, "/keypress/$key") }

    // ECP sorgusu. İlk match: kanal adı EvneNix içeren uygulamanın id'si.
    fun channelId(ip: String): String? {
        val xml = get(ip, "/query/apps") ?: return null
        // Picks the first app whose name contains "EvneNix", case-insensitively; e.g. <app
        // id="123" ...>EvneNix TV</app> yields "123".
        return Regex("""<app id="([^"]+)"[^>]*>([^<]*)</app>""")
            .findAll(xml).firstOrNull { it.groupValues[2].contains("EvneNix", ignoreCase = true) }
            ?.groupValues?.get(1)
    }

    /**
     * Takes the id attribute of the first app element in the reply, or null.
     */
    private fun activeAppId(ip: String): String? {
        val xml = get(ip, "/query/active-app") ?: return null
        return Regex("""<app id="([^"]+)"""").find(xml)?.groupValues?.get(1)
    }

    /**
     * Returns the whole body as text, with a 3 s connect timeout and a 4 s read timeout. Any
     * exception gives null, including an error status that makes inputStream throw.
     */
    private fun get(ip: String, path: String): String? = runCatching {
        val c = URL("http://$ip:$ECP_PORT$path").openConnection() as HttpURLConnection
        c.connectTimeout = 3000; c.readTimeout = 4000
        try { c.inputStream.bufferedReader().use { it.readText() } } finally { c.disconnect() }
    }.getOrNull()

    /**
     * Returns the HTTP status, or -1 if any step throws. doOutput and an empty write send a POST
     * with no body.
     */
    private fun post(ip: String, path: String): Int = runCatching {
        val c = URL("http://$ip:$ECP_PORT$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.connectTimeout = 3000; c.readTimeout = 4000; c.doOutput = true
        c.outputStream.use { it.write(ByteArray(0)) }
        c.responseCode. also { c.disconnect() }
    }.getOrDefault(-1)

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    // === SSDP keşif ===

    class Device(val ip: String, val name: String, val serial: String)

    /** Ağdaki Roku cihazlarını SSDP M-SEARCH ile keşfet (arka plandan çağır). */
    fun discover(waitMs: Int = 2500): List<Device> {
        // Keying by IP keeps one entry per device even when it answers both M-SEARCH packets. The
        // map keeps the order in which devices first replied.
        val found = LinkedHashMap<String, String>() // ip -> location
        runCatching {
            DatagramSocket().use { ds ->
                ds.soTimeout = 600
                val msg = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nST: roku:ecp\r\nMX: 2\r\n\r\n"
                val bytes = msg.toByteArray()
                // The ssdp.group system property can replace the group address.
                val group = InetAddress.getByName(System.getProperty("ssdp.group", "239.255.255.250"))
                repeat(2) { ds.send(DatagramPacket(bytes, bytes.size, group, 1900)) }
                val end = System.currentTimeMillis() + waitMs
                val buf = ByteArray(2048)
                // The loop runs until waitMs has passed (2.5 s by default), and a receive timeout
                // only rechecks the clock. Any other exception leaves runCatching and keeps what
                // was found so far.
                while (System.currentTimeMillis() < end) {
                    val pkt = DatagramPacket(buf, buf.size)
                    try { ds.receive(pkt) } catch (_: SocketTimeoutException) { continue }
                    val resp = String(pkt.data, 0, pkt.length, Charsets.ISO_8859_1)
                    val loc = resp.lines().firstOrNull { it.startsWith("LOCATION:", ignoreCase = true) }
                        ?.substringAfter(':')?.trim() ?: continue
                    val ip = runCatching { URL(loc).host }.getOrNull() ?: continue
                    found[ip] = loc
                }
            }
        }
        // Devices are queried one after another after the search. The name falls back from
        // user-device-name to friendly-device-name, then model-name, then "Roku", and the serial
        // falls back to the IP. A device that does not answer becomes "Roku (ip)" with its IP as
        // serial.
        return found.keys.map { ip ->
            val info = get(ip, "/query/device-info")
            if (info == null) Device(ip, "Roku ($ip)", ip)
            else Device(ip,
                name = tag(info, "user-device-name").ifBlank { tag(info, "friendly-device-name") }.ifBlank { tag(info, "model-name") }.ifBlank { "Roku" },
                serial = tag(info, "serial-number").ifBlank { ip })
        }
    }

    /**
     * The tag name goes into the regex unescaped. The result is the trimmed text of the first
     * match, or empty.
     */
    private fun tag(xml: String, t: String): String =
        Regex("<$t>([^<]*)</$t>").find(xml)?.groupValues?.get(1)?.trim().orEmpty()

    // === MediaRouter sağlayıcısı ===

    class RokuRouteProvider(context: Context) : MediaRouteProvider(context) {
        private val main = Handler(Looper.getMainLooper())
        // devices is keyed by serial and is refilled in the block posted to the main looper.
        private val devices = LinkedHashMap<String, Device>()
        private var scanner: Thread? = null
        // Clearing this flag stops the loop and also makes an already posted result block return
        // without touching devices.
        @Volatile private var scanning = false

        override fun onDiscoveryRequestChanged(request: MediaRouteDiscoveryRequest?) {
            if (request?.selector?.hasControlCategory(CATEGORY) == true) startScan() else stopScan()
        }

        private fun startScan() {
            if (scanning) return
            scanning = true
            scanner = Thread({
                while (scanning) {
                    val results = discover()
                    main.post {
                        if (!scanning) return@post
                        // Only the serial sets are compared, so a changed name or IP under the
                        // same serial republishes only while descriptor is still null.
                        val sameDevices = results.map { it.serial }.toSet() == devices.keys
                        devices.clear(); for (d in results) devices[d.serial] = d
                        if (!sameDevices || descriptor == null) publish()
                    }
                    // Scans are 8 s apart, and an interrupt from stopScan during the sleep ends
                    // the thread.
                    try { Thread.sleep(8000) } catch (_: InterruptedException) { break }
                }
            }, "roku-discovery").apply { isDaemon = true; start() }
        }

        private fun stopScan() { scanning = false; scanner?.interrupt(); scanner = null }

        // Builds one route per device and replaces the whole descriptor, so an empty map publishes
        // no routes.
        private fun publish() {
            val provider = MediaRouteProviderDescriptor.Builder()
            for (d in devices.values) {
                val filter = IntentFilter().apply { addCategory(CATEGORY) }
                provider.addRoute(
                    MediaRouteDescriptor.Builder(routeId(d), d.name)
                        .setDescription("Roku").setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                        .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED)
                        .addControlFilter(filter)
                        .setExtras(Bundle().apply { putString(EXTRA_IP, d.ip); putString(EXTRA_NAME, d.name) })
                        .build())
            }
            descriptor = provider.build()
        }

        // Lower-casing with Locale.US gives the same id in every locale. onCreateRouteController
        // recomputes the id for each device to find a match.
        private fun routeId(d: Device) = "roku:${d.serial.lowercase(Locale.US)}"

        override fun onCreateRouteController(routeId: String): RouteController? {
            // An unknown id returns null. The controller only logs select and unselect and sends
            // nothing to the device.
            val device = devices.values.firstOrNull { routeId(it) == routeId } ?: return null
            return object : RouteController() {
                override fun onSelect() { AppLogging.i("RokuCast", "roku_route_selected name=${device.name} ip=${device.ip}") }
                override fun onUnselect(reason: Int) { AppLogging.i("RokuCast", "roku_route_unselected name=${device.name}") }
                override fun onRelease() {}
            }
        }
    }
}
