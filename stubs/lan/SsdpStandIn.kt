package stubs.lan

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stands in for the LAN's SSDP multicast group (239.255.255.250:1900) as the TVs on it answer it: a UDP
 * socket on [address]:1900 that answers each M-SEARCH with one unicast reply per device stand-in whose
 * search target matches (ssdp:all matches every device). The app's group address is pointed here by
 * the system property `ssdp.group` (DlnaCast and RokuCast read it where they write the address).
 */
class SsdpStandIn(val address: InetAddress) : AutoCloseable {

    /** One device as SSDP sees it: the search targets it answers, its LOCATION, USN and SERVER lines. */
    class Device(val targets: Set<String>, val location: String, val usn: String, val server: String) {
        @Volatile var answering = true
    }

    val devices = CopyOnWriteArrayList<Device>()

    /** The search target of each M-SEARCH that arrived, oldest first. */
    val searches = CopyOnWriteArrayList<String>()

    private val socket = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(address, 1900)) }

    init {
        Thread({
            val buffer = ByteArray(2048)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                runCatching { socket.receive(packet) }.getOrNull() ?: break
                val lines = String(packet.data, 0, packet.length, Charsets.ISO_8859_1).split("\r\n")
                if (!lines.first().startsWith("M-SEARCH")) continue
                val st = lines.firstOrNull { it.startsWith("ST:", true) }?.substringAfter(':')?.trim().orEmpty()
                searches += st
                devices.filter { it.answering && (st == "ssdp:all" || st in it.targets) }.forEach { d ->
                    val reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: ${d.location}\r\n" +
                        "SERVER: ${d.server}\r\nST: $st\r\nUSN: ${d.usn}::$st\r\n\r\n"
                    val bytes = reply.toByteArray(Charsets.ISO_8859_1)
                    runCatching { socket.send(DatagramPacket(bytes, bytes.size, packet.socketAddress)) }
                }
            }
        }, "ssdp-stand-in").apply { isDaemon = true }.start()
    }

    override fun close() = socket.close()
}
