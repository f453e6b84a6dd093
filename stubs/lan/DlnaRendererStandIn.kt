package stubs.lan

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stands in for a DLNA/UPnP media renderer on the LAN (a smart TV): its SSDP answer (through
 * [SsdpStandIn]), its device description XML and its AVTransport and RenderingControl SOAP
 * services, over HTTP on the SSDP stand-in's address with an ephemeral port. The transport follows
 * the UPnP AVTransport states on in-memory state: SetAVTransportURI loads a URI, Play fetches it as
 * a TV does and plays while the fetch delivers bytes (else it stops by itself, after a moment's
 * buffering as a TV gives up), Pause, Stop, Seek,
 * GetTransportInfo and GetPositionInfo answer from that state; an unknown action is a UPnP fault 401.
 */
class DlnaRendererStandIn(private val ssdp: SsdpStandIn, val name: String = "Living Room TV", val maker: String = "Acme") : AutoCloseable {

    /** One SOAP action as it arrived: its name and its arguments (tag -> text, entities decoded). */
    data class Action(val name: String, val args: Map<String, String>)

    val actions = CopyOnWriteArrayList<Action>()

    /** What each fetch of a played URI gave: the URI and "http=<code> bytes=<n>" or "error=<message>". */
    val fetches = CopyOnWriteArrayList<Pair<String, String>>()

    @Volatile var state = "NO_MEDIA_PRESENT"
        private set
    @Volatile var uri = ""
        private set
    @Volatile var volume = 20
        private set
    @Volatile private var positionMs = 0L
    @Volatile private var playingSince = 0L

    private val udn = "uuid:" + UUID.randomUUID()
    private val server = HttpServer.create(InetSocketAddress(ssdp.address, 0), 0)
    val location = "http://${ssdp.address.hostAddress}:${server.address.port}/description.xml"
    private val device = SsdpStandIn.Device(setOf("urn:schemas-upnp-org:device:MediaRenderer:1", AV_TRANSPORT, "upnp:rootdevice"), location, udn, "Linux/5.4 UPnP/1.0 AcmeRenderer/1.0")

    init {
        server.createContext("/") { handle(it) }
        server.start()
        ssdp.devices += device
    }

    /** The TV is switched off at the wall: no SSDP answer, no HTTP answer. */
    override fun close() {
        device.answering = false
        ssdp.devices -= device
        server.stop(0)
    }

    /** The TV ends playback by itself (its user pressed Stop on its own remote). */
    fun stopByItself() { state = "STOPPED"; positionMs = 0 }

    private fun handle(exchange: HttpExchange) = try {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        when {
            exchange.requestMethod == "GET" && path == "/description.xml" -> send(exchange, 200, description())
            exchange.requestMethod == "POST" && path == AV_CONTROL -> soap(exchange, AV_TRANSPORT, body) { action, args -> transport(action, args) }
            exchange.requestMethod == "POST" && path == RC_CONTROL -> soap(exchange, RENDERING, body) { action, args -> rendering(action, args) }
            else -> send(exchange, 404, "")
        }
    } finally {
        exchange.close()
    }

    private fun description() = """<?xml version="1.0"?>
<root xmlns="urn:schemas-upnp-org:device-1-0"><specVersion><major>1</major><minor>0</minor></specVersion>
<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>${esc(name)}</friendlyName>
<manufacturer>${esc(maker)}</manufacturer><modelName>Acme Smart TV</modelName><UDN>$udn</UDN><serviceList>
<service><serviceType>$AV_TRANSPORT</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><SCPDURL>/AVTransport.xml</SCPDURL><controlURL>$AV_CONTROL</controlURL><eventSubURL>/upnp/event/AVTransport1</eventSubURL></service>
<service><serviceType>$RENDERING</serviceType><serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId><SCPDURL>/RenderingControl.xml</SCPDURL><controlURL>$RC_CONTROL</controlURL><eventSubURL>/upnp/event/RenderingControl1</eventSubURL></service>
</serviceList></device></root>"""

    /** Answers one SOAP call: [run] gives the response arguments, or null for UPnP fault 701 (not possible now). */
    private fun soap(exchange: HttpExchange, service: String, body: String, run: (String, Map<String, String>) -> String?) {
        val action = exchange.requestHeaders.getFirst("SOAPACTION").orEmpty().trim('"').substringAfter('#')
        val args = Regex("""<(\w+)>([^<]*)</\1>""").findAll(body.substringAfter("<u:$action").substringBefore("</u:$action>"))
            .associate { it.groupValues[1] to unesc(it.groupValues[2]) }
        actions += Action(action, args)
        val out = synchronized(this) { run(action, args) }
        when (out) {
            null -> send(exchange, 500, fault(701, "Transition not available"))
            UNKNOWN -> send(exchange, 500, fault(401, "Invalid Action"))
            else -> send(exchange, 200, envelope("<u:${action}Response xmlns:u=\"$service\">$out</u:${action}Response>"))
        }
    }

    private fun transport(action: String, args: Map<String, String>): String? = when (action) {
        "SetAVTransportURI" -> { uri = args["CurrentURI"].orEmpty(); state = "STOPPED"; positionMs = 0; "" }
        "Play" -> if (uri.isBlank()) null else { if (state != "PAUSED_PLAYBACK") fetch(uri) else play(); "" }
        "Pause" -> if (state != "PLAYING") null else { positionMs = position(); state = "PAUSED_PLAYBACK"; "" }
        "Stop" -> { state = if (uri.isBlank()) "NO_MEDIA_PRESENT" else "STOPPED"; positionMs = 0; "" }
        "Seek" -> if (uri.isBlank()) null else { positionMs = clockMs(args["Target"].orEmpty()); if (state == "PLAYING") playingSince = System.currentTimeMillis(); "" }
        "GetTransportInfo" -> "<CurrentTransportState>$state</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>"
        "GetPositionInfo" -> "<Track>${if (uri.isBlank()) 0 else 1}</Track><TrackDuration>0:00:00</TrackDuration><TrackURI>${esc(uri)}</TrackURI>" +
            "<RelTime>${clock(position())}</RelTime><AbsTime>NOT_IMPLEMENTED</AbsTime>"
        else -> UNKNOWN
    }

    private fun rendering(action: String, args: Map<String, String>): String? = when (action) {
        "SetVolume" -> { volume = args["DesiredVolume"]?.toIntOrNull()?.coerceIn(0, 100) ?: volume; "" }
        "GetVolume" -> "<CurrentVolume>$volume</CurrentVolume>"
        else -> UNKNOWN
    }

    private fun play() { playingSince = System.currentTimeMillis(); state = "PLAYING" }

    /** As a TV does: starts loading the URI, plays once bytes come, stops by itself when none come. */
    private fun fetch(target: String) {
        state = "TRANSITIONING"
        Thread({
            val outcome = runCatching {
                val c = URL(target).openConnection() as HttpURLConnection
                c.connectTimeout = 3000; c.readTimeout = 5000
                val code = c.responseCode
                val bytes = if (code in 200..299) c.inputStream.use { it.readNBytes(64 * 1024).size } else 0
                c.disconnect()
                code to bytes
            }
            fetches += target to outcome.fold({ "http=${it.first} bytes=${it.second}" }, { "error=${it.message}" })
            // A TV keeps buffering a moment before it gives up on a stream that brought nothing.
            if ((outcome.getOrNull()?.second ?: 0) <= 0) Thread.sleep(GIVE_UP_MS)
            synchronized(this) {
                if (state != "TRANSITIONING" || uri != target) return@synchronized
                if ((outcome.getOrNull()?.second ?: 0) > 0) play() else state = "STOPPED"
            }
        }, "dlna-renderer-fetch").apply { isDaemon = true }.start()
    }

    private fun position() = if (state == "PLAYING") positionMs + System.currentTimeMillis() - playingSince else positionMs

    private fun send(exchange: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "text/xml; charset=\"utf-8\"")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun envelope(inner: String) = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
        "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>$inner</s:Body></s:Envelope>"

    private fun fault(code: Int, text: String) = envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>" +
        "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>$code</errorCode><errorDescription>$text</errorDescription></UPnPError></detail></s:Fault>")

    private fun clock(ms: Long) = (ms / 1000).let { "%d:%02d:%02d".format(it / 3600, it % 3600 / 60, it % 60) }

    private fun clockMs(text: String) = text.split(':').let { p -> if (p.size != 3) 0L else
        ((p[0].toLongOrNull() ?: 0) * 3600 + (p[1].toLongOrNull() ?: 0) * 60) * 1000 + ((p[2].toDoubleOrNull() ?: 0.0) * 1000).toLong() }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun unesc(s: String) = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")

    private companion object {
        const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
        const val RENDERING = "urn:schemas-upnp-org:service:RenderingControl:1"
        const val AV_CONTROL = "/upnp/control/AVTransport1"
        const val RC_CONTROL = "/upnp/control/RenderingControl1"
        const val UNKNOWN = "\u0000unknown"
        const val GIVE_UP_MS = 2_000L
    }
}
