package stubs.lan

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stands in for a Roku player on the LAN: its SSDP answer (ST roku:ecp, through [SsdpStandIn]) and its
 * External Control Protocol on the SSDP stand-in's address, port 8060: GET /query/device-info,
 * /query/apps, /query/active-app; POST /launch/{app id}?params, /input?params, /keypress/{key}.
 * In-memory state: the installed channels (the EvneNix channel among them when [withEvneNix]), the
 * app on screen, and every launch, input and key press with its parameters.
 */
class RokuStandIn(private val ssdp: SsdpStandIn, val name: String = "Bedroom Roku", withEvneNix: Boolean = true) : AutoCloseable {

    /** One ECP command: the path (launch/…, input, keypress/…) and its decoded query parameters. */
    data class Command(val path: String, val params: Map<String, String>)

    val commands = CopyOnWriteArrayList<Command>()

    private val apps = linkedMapOf("12" to "Netflix", "837" to "YouTube").apply { if (withEvneNix) put("593099", "EvneNix TV") }
    @Volatile var activeApp = ""
        private set

    val serial = "X0" + Integer.toHexString(name.hashCode()).uppercase()
    private val server = HttpServer.create(InetSocketAddress(ssdp.address, ECP_PORT), 0)
    private val device = SsdpStandIn.Device(setOf("roku:ecp"), "http://${ssdp.address.hostAddress}:$ECP_PORT/", "uuid:roku:ecp:$serial", "Roku/12.5.0 UPnP/1.0 Roku/12.5.0")

    init {
        server.createContext("/") { handle(it) }
        server.start()
        ssdp.devices += device
    }

    override fun close() {
        ssdp.devices -= device
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) = try {
        val path = exchange.requestURI.path.trim('/')
        val params = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val get = exchange.requestMethod == "GET"
        when {
            get && path == "query/device-info" -> send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><device-info>" +
                "<udn>${device.usn}</udn><serial-number>$serial</serial-number><model-name>Roku Ultra</model-name>" +
                "<user-device-name>$name</user-device-name><friendly-device-name>$name</friendly-device-name></device-info>")
            get && path == "query/apps" -> send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><apps>" +
                apps.entries.joinToString("") { "<app id=\"${it.key}\" type=\"appl\" version=\"1.0.0\">${it.value}</app>" } + "</apps>")
            get && path == "query/active-app" -> send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><active-app>" +
                (apps[activeApp]?.let { "<app id=\"$activeApp\" type=\"appl\" version=\"1.0.0\">$it</app>" } ?: "<app>Roku</app>") + "</active-app>")
            get -> send(exchange, 404, "")
            path.startsWith("launch/") -> {
                val id = path.substringAfter('/')
                if (id !in apps) send(exchange, 404, "") else { activeApp = id; commands += Command(path, params); send(exchange, 200, "") }
            }
            path == "input" -> if (activeApp.isBlank()) send(exchange, 503, "") else { commands += Command(path, params); send(exchange, 200, "") }
            path.startsWith("keypress/") -> {
                if (path == "keypress/Home") activeApp = ""
                commands += Command(path, params)
                send(exchange, 200, "")
            }
            else -> send(exchange, 404, "")
        }
    } finally {
        exchange.close()
    }

    private fun send(exchange: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "text/xml; charset=utf-8")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private companion object {
        const val ECP_PORT = 8060
    }
}
