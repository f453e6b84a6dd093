package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands in for the app's own backend, which can't be reached here. One HTTPS server on
 * ${standin.address}:443 answers every host the code names (jobs.md §0.2):
 * - activation.example: licence check and activation (ALWAYS refused: an "inactive" status with a message,
 *   for any code), virtual MAC, portal sync, portal status, account link start/status/claim, unlink, verify,
 *   erase, Play purchase (refused too); plus the account web side a phone uses (/api/web/link/...);
 * - portal-service.example: QR pairings (create, poll, portals snapshot, ack, complete, move-approve, cancel),
 *   account move (candidates, start) and the phone's view of a pairing (/p/{id});
 * - service.example: parental sync (PIN record, approvals, PIN reset);
 * - app.example and feedback.example: feedback and crash summaries, the speed-test download
 *   (GET /api/v1/speedtest/download?bytes=N, GET /api/v1/speedtest/ping) and published update APKs;
 * - reports.example: error reports; support.example: diagnostics (answers a reference code).
 * Every answer is computed from the request and the in-memory state below; [received] keeps what arrived.
 * Start it with [start] (tests) or `main` (the README's start command).
 */
class BackendStandIn private constructor(private val server: HttpsServer) {

    /** One request as it arrived: host without port, method, path and JSON body (empty when none). */
    data class Received(val host: String, val method: String, val path: String, val body: JSONObject)

    val received = CopyOnWriteArrayList<Received>()

    /** Bodies that arrived at [host] + [path], oldest first. */
    fun arrived(host: String, path: String): List<JSONObject> = received.filter { it.host == host && it.path == path }.map { it.body }

    private class Device(val id: String) {
        var secret = ""
        var model = ""
        var virtualMac = ""
        var email = ""
        var movedTo = ""
        var movedAt = ""
        var diagnosticsAsked = false
        val portals = mutableListOf<JSONObject>()
        var activePortalId = ""
    }

    private class Pairing(val id: String, val deviceId: String, var snapshot: JSONObject, val expiresAtMs: Long) {
        var status = "pending"
        var completedAt = ""
        var payload: JSONObject? = null
        var moveState = ""
        var moveMessage = ""
        var moveRequest: JSONObject? = null
        var ack: JSONObject? = null
    }

    private class Parental {
        var ver = 0
        var enabled = false
        var pinRecord = ""
        var biometric = false
        fun state(): JSONObject = JSONObject().put("ver", ver).put("enabled", enabled).put("pin_record", pinRecord).put("biometric", biometric)
        fun clear() { ver += 1; enabled = false; pinRecord = ""; biometric = false }
    }

    private class Reset(val id: String, val deviceId: String, val account: String) {
        var status = "pending"
        var emailCode = ""
        var dueAtMs = 0L
        var askedAt = ""
        val askedDevices = mutableSetOf<String>()
    }

    private class Update(val version: String, val build: Int, val apk: ByteArray, val required: Boolean, val auto: Boolean)

    private val lock = Any()
    private val random = SecureRandom()
    private val devices = HashMap<String, Device>()
    private val pairings = LinkedHashMap<String, Pairing>()
    private val linkCodes = HashMap<String, Pair<String, Long>>()      // code -> device id, expiry
    private val linkedCodes = HashMap<String, String>()                // code -> e-mail confirmed by the phone
    private val accountCodes = HashMap<String, String>()               // claim code -> e-mail
    private val parental = HashMap<String, Parental>()                 // account (e-mail, else device id) -> state
    private val resets = HashMap<String, Reset>()
    private val announcements = mutableListOf<JSONObject>()
    private var update: Update? = null

    /** Mails the stand-in "sent" (to, subject, code), so a test can read what a user would. */
    val mails = CopyOnWriteArrayList<JSONObject>()

    /** Hosts (or host + path) answering like a broken gateway (HTTP 502 with an HTML page) until cleared. */
    val outages: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** Adds an announcement that every licence reply carries from now on; returns its id. */
    fun announce(title: String, message: String, link: String = "", style: String = "info"): Int = synchronized(lock) {
        val id = announcements.size + 1
        announcements += JSONObject().put("id", id).put("title", title).put("message", message).put("style", style)
            .put("link", link).put("dismissible", true)
        id
    }

    /** Publishes a build: licence replies of older builds advertise it, its APK is served under /downloads. */
    fun publishUpdate(version: String, build: Int, apk: ByteArray, required: Boolean = false, auto: Boolean = false) =
        synchronized(lock) { update = Update(version, build, apk, required, auto) }

    /** The next licence reply to [deviceId] asks the device for a diagnostics report. */
    fun askDiagnostics(deviceId: String) = synchronized(lock) { device(deviceId).diagnosticsAsked = true }

    fun stop() = server.stop(0)

    private fun device(id: String) = devices.getOrPut(id) { Device(id) }

    private fun handle(exchange: HttpExchange) {
        try {
            val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
            val path = exchange.requestURI.path
            val raw = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (raw.isBlank()) JSONObject() else runCatching { JSONObject(raw) }.getOrNull()
            received += Received(host, exchange.requestMethod, path, body ?: JSONObject())
            if (host in outages || host + path in outages) {
                return send(exchange, 502, "text/html", "<html><body><h1>502 Bad Gateway</h1>$host is not answering</body></html>".toByteArray())
            }
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val binary = synchronized(lock) { download(host, path, query) }
            if (binary != null) return send(exchange, if (binary.isEmpty()) 404 else 200, "application/octet-stream", binary)
            val (status, json) = when {
                body == null -> 400 to fail("The request body is not JSON.")
                else -> synchronized(lock) { secretRefusal(host, body) ?: route(host, exchange.requestMethod, path, query, body) }
            }
            send(exchange, status, "application/json", json.toString().toByteArray())
        } finally {
            exchange.close()
        }
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun fail(message: String) = JSONObject().put("success", false).put("message", message)

    private fun ok() = JSONObject().put("success", true)

    /** A device secret that differs from the one this stand-in issued to the device is refused everywhere. */
    private fun secretRefusal(host: String, body: JSONObject): Pair<Int, JSONObject>? {
        if (host !in DEVICE_HOSTS) return null
        val known = devices[body.optString("device_id")]?.secret.orEmpty()
        val sent = body.optString("device_secret")
        return if (known.isNotBlank() && sent.isNotBlank() && sent != known) 401 to fail("The device secret does not match this device.") else null
    }

    private fun route(host: String, method: String, path: String, query: Map<String, String>, body: JSONObject): Pair<Int, JSONObject> {
        val parts = path.trim('/').split('/')
        return when (host) {
            "activation.example" -> activation(path, parts, query, body)
            "portal-service.example" -> when {
                path == "/api/v1/devices/account-move/candidates" -> candidates(body)
                path == "/api/v1/devices/account-move/start" -> accountMoveStart(body)
                path == "/api/v1/roku/pairings" && method == "POST" -> createPairing(body)
                path.startsWith("/api/v1/roku/pairings/") -> pairing(parts.drop(4), method, body)
                parts.size == 2 && parts[0] == "p" -> pairings[parts[1].uppercase()]?.let { 200 to phoneView(it) } ?: (404 to fail("Pairing not found."))
                else -> 404 to fail("No such endpoint: $path")
            }
            "service.example" -> parentalCall(path.removePrefix("/api/v1/parental"), body)
            "app.example", "feedback.example" -> when (path) {
                "/api/web/feedback" -> feedback(host, body)
                "/api/v1/speedtest/ping" -> 200 to ok().put("server_time", System.currentTimeMillis())
                else -> 404 to fail("No such endpoint: $path")
            }
            "reports.example" -> if (path != "/api/v1/app-errors") 404 to fail("No such endpoint: $path")
                else if (body.optString("kind").isBlank() || body.optString("signature").isBlank()) 422 to fail("kind and signature are required.")
                else 201 to ok().put("id", arrived(host, path).size)
            "support.example" -> if (path != "/api/v1/diagnostics") 404 to fail("No such endpoint: $path")
                else if (body.optString("log").isBlank() && body.optJSONObject("summary") == null) 422 to fail("The report is empty.")
                else {
                    val code = "D" + digest(body.optString("device_id") + "|" + arrived(host, path).size).take(6).uppercase()
                    200 to ok().put("code", code).put("message", "Quote $code when you contact support.")
                }
            else -> 404 to fail("Unknown host $host")
        }
    }

    // --- activation.example ------------------------------------------------------------------

    private fun activation(path: String, parts: List<String>, query: Map<String, String>, body: JSONObject): Pair<Int, JSONObject> {
        val id = body.optString("device_id").ifBlank { query["device_id"].orEmpty() }
        if (path.startsWith("/api/web/")) return accountWeb(path, body)
        if (id.isBlank()) return 400 to fail("device_id is required.")
        val d = device(id)
        return when (path) {
            "/api/v1/devices/check" -> {
                val fresh = d.secret.isBlank()
                if (fresh) d.secret = token(24)
                d.model = body.optString("device_model").ifBlank { d.model }
                if (d.virtualMac.isBlank()) d.virtualMac = body.optString("virtual_mac").uppercase()
                // A known device that sends no secret (e.g. reinstalled) stays unverified until /verify.
                val unverified = !fresh && body.optString("device_secret").isBlank()
                200 to licence(d, body).apply {
                    if (unverified) put("device_auth", "unverified").put("message", "This device is not verified. Verify it on the Server page.")
                    else put("device_secret", d.secret).put("device_auth", "verified")
                }
            }
            "/api/v1/licenses/activate" -> {
                val code = body.optString("license_code").trim()
                if (code.isBlank()) 400 to fail("Enter a licence code.")
                else 403 to licence(d, body).put("success", false)
                    .put("message", "The licence code ${"*".repeat((code.length - 4).coerceAtLeast(0)) + code.takeLast(4)} is not valid.")
            }
            "/api/v1/play/purchase" -> 403 to fail("The purchase ${body.optString("order_id")} could not be verified.").put("status", "inactive")
            "/api/v1/devices/virtual-mac/update" -> {
                val current = body.optString("current_virtual_mac").uppercase()
                val next = body.optString("new_virtual_mac").uppercase()
                when {
                    !MAC.matches(next) -> 422 to fail("new_virtual_mac is not a MAC address.")
                    d.virtualMac.isNotBlank() && current.isNotBlank() && current != d.virtualMac -> 409 to fail("The current MAC is ${d.virtualMac}, not $current.")
                    else -> { d.virtualMac = next; 200 to ok().put("virtual_mac", next) }
                }
            }
            "/api/v1/devices/portals/activate" -> {
                val portalId = body.optString("portal_id").ifBlank { "p" + (d.portals.size + 1) + token(4) }
                d.portals.removeAll { it.optString("portal_id") == portalId }
                d.portals += JSONObject().put("portal_id", portalId).put("name", body.optString("portal_name"))
                    .put("url", body.optString("portal_url")).put("mac", body.optString("virtual_mac"))
                    .put("portal_type", body.optString("portal_type")).put("username", body.optString("username"))
                    .put("password", body.optString("password")).put("epg_url", body.optString("epg_url"))
                    .put("stream_format", body.optString("stream_format")).put("epg_offset_minutes", body.optInt("epg_offset_minutes"))
                if (body.optBoolean("make_active", true)) d.activePortalId = portalId
                d.portals.forEach { it.put("is_active", it.optString("portal_id") == d.activePortalId) }
                200 to ok().put("portal_id", portalId).put("active_portal_id", d.activePortalId).put("portals", JSONArray(d.portals))
            }
            "/api/v1/devices/portals/delete" -> {
                val portalId = body.optString("portal_id")
                val gone = d.portals.firstOrNull { it.optString("portal_id") == portalId || (portalId.isBlank() && it.optString("url") == body.optString("portal_url")) }
                    ?: return 404 to fail("Portal not found.")
                d.portals.remove(gone)
                if (d.activePortalId == gone.optString("portal_id")) d.activePortalId = d.portals.firstOrNull()?.optString("portal_id").orEmpty()
                200 to ok().put("deleted_portal_id", gone.optString("portal_id")).put("active_portal_id", d.activePortalId)
            }
            "/api/v1/devices/portal-status" -> 200 to ok()
            "/api/v1/devices/verify" -> { d.secret = token(24); 200 to ok().put("device_secret", d.secret).put("message", "Device verified.") }
            "/api/v1/devices/erase" -> {
                devices.remove(id)
                pairings.values.removeAll { it.deviceId == id }
                200 to ok().put("message", "All data of this device was erased.")
            }
            "/api/v1/devices/link/start" -> if (d.email.isNotBlank()) 200 to ok().put("linked", true).put("email", d.email) else {
                val code = token(6)
                linkCodes[code] = id to System.currentTimeMillis() + LINK_TTL_S * 1000
                200 to ok().put("linked", false).put("code", code.lowercase()).put("code_display", code.chunked(3).joinToString("-"))
                    .put("url", "https://activation.example/link?code=${code.lowercase()}").put("expires_in", LINK_TTL_S)
            }
            "/api/v1/devices/link/claim" -> {
                val email = accountCodes.remove(body.optString("code").uppercase().replace("-", ""))
                    ?: return 404 to fail("This code is not valid or has expired.")
                d.email = email
                200 to ok().put("linked", true).put("email", email)
            }
            "/api/v1/devices/unlink" -> when {
                d.email.isBlank() -> 409 to fail("This device is not linked to an account.")
                body.optBoolean("preview") -> 200 to ok().put("preview", true).put("email", d.email).put("message", "This removes the device from ${d.email}.")
                else -> { val was = d.email; d.email = ""; 200 to ok().put("linked", false).put("message", "The device was unlinked from $was.") }
            }
            else -> if (parts.size == 5 && path.startsWith("/api/v1/devices/link/")) {
                val code = parts[4].uppercase()
                val (owner, expiresAt) = linkCodes[code] ?: return 404 to fail("Unknown link code.").put("status", "expired")
                when {
                    owner != id -> 403 to fail("This code belongs to another device.")
                    linkedCodes[code] != null -> 200 to ok().put("status", "linked").put("email", linkedCodes[code])
                    System.currentTimeMillis() > expiresAt -> 200 to ok().put("status", "expired")
                    else -> 200 to ok().put("status", "pending").put("expires_in", (expiresAt - System.currentTimeMillis()) / 1000)
                }
            } else 404 to fail("No such endpoint: $path")
        }
    }

    /** The account web pages a phone uses: confirm a TV's link code, or get a code the TV claims. */
    private fun accountWeb(path: String, body: JSONObject): Pair<Int, JSONObject> {
        val email = body.optString("email").trim()
        if (!email.contains('@')) return 422 to fail("Sign in with an e-mail address first.")
        return when (path) {
            "/api/web/link/confirm" -> {
                val code = body.optString("code").uppercase().replace("-", "")
                val (owner, expiresAt) = linkCodes[code] ?: return 404 to fail("Unknown link code.")
                if (System.currentTimeMillis() > expiresAt) return 410 to fail("The code has expired.")
                linkedCodes[code] = email
                device(owner).email = email
                200 to ok().put("device_model", device(owner).model)
            }
            "/api/web/link/code" -> { val code = token(6); accountCodes[code] = email; 200 to ok().put("code", code) }
            else -> 404 to fail("No such endpoint: $path")
        }
    }

    /** The licence reply: never a grant, whatever the device sent; its side channels come from the state. */
    private fun licence(d: Device, body: JSONObject): JSONObject {
        val reply = ok().put("status", "inactive").put("is_valid", false)
            .put("message", "This device has no active licence. Enter a licence code to activate it.")
            .put("device_id", d.id).put("short_code", digest(d.id).take(8).uppercase())
            .put("virtual_mac", d.virtualMac).put("owner_email", d.email)
            .put("portals", JSONArray(d.portals)).put("active_portal_id", d.activePortalId)
            .put("license_moved_to", d.movedTo).put("license_moved_at", d.movedAt)
        pairings.values.firstOrNull { it.deviceId == d.id && it.status == "move_requested" }?.let { p ->
            reply.put("move_request", JSONObject(p.moveRequest.toString()).put("pair_id", p.id))
        }
        announcements.lastOrNull()?.let { reply.put("announcement", it) }
        val pin = parentalOf(d)
        reply.put("parental", pin.state().put("multi_device", d.email.isNotBlank()).put("approvals", approvalsFor(d)))
        if (d.diagnosticsAsked) { d.diagnosticsAsked = false; reply.put("diagnostics_requested", true) }
        if (!body.has("app_build")) return reply
        val build = body.optInt("app_build")
        val version = body.optString("app_version")
        val newer = update?.takeIf { it.build > build }
        reply.put("app_update", JSONObject().put("platform", body.optString("platform")).put("current_version", version)
            .put("current_build", build).put("latest_version", newer?.version ?: version).put("latest_build", newer?.build ?: build)
            .put("min_supported_version", if (newer?.required == true) newer.version else "")
            .put("min_supported_build", if (newer?.required == true) newer.build else 0)
            .put("update_available", newer != null).put("required", newer?.required == true)
            .put("title", newer?.let { "EvneNix ${it.version} is available" }.orEmpty())
            .put("message", newer?.let { "Build ${it.build} replaces your build $build." }.orEmpty())
            .put("download_url", newer?.let { "https://app.example/downloads/EvneNix-${it.build}.apk" }.orEmpty()))
        if (newer?.auto == true) reply.put("auto_update", true)
        return reply
    }

    // --- portal-service.example --------------------------------------------------------------

    private fun createPairing(body: JSONObject): Pair<Int, JSONObject> {
        val deviceId = body.optString("device_id")
        if (deviceId.isBlank() || body.optString("action_type").isBlank()) return 400 to fail("device_id and action_type are required.")
        val ttl = body.optLong("expires_in", body.optLong("ttl_seconds", 600)).coerceIn(60, 86_400)
        val p = Pairing(token(8), deviceId, body, System.currentTimeMillis() + ttl * 1000)
        pairings[p.id] = p
        return 200 to ok().put("pair_id", p.id).put("qr_url", "https://portal-service.example/p/${p.id}")
            .put("expires_at", Instant.ofEpochMilli(p.expiresAtMs).toString())
    }

    private fun pairing(rest: List<String>, method: String, body: JSONObject): Pair<Int, JSONObject> {
        val p = pairings[rest[0].uppercase()] ?: return 404 to fail("Pairing not found.")
        if (p.status == "pending" && System.currentTimeMillis() > p.expiresAtMs) p.status = "expired"
        return when (rest.getOrNull(1)) {
            null -> if (method != "GET") 405 to fail("Use GET.") else 200 to ok().put("pair_id", p.id).put("status", p.status)
                .put("completed_at", p.completedAt).put("payload", p.payload ?: JSONObject())
                .put("move_state", p.moveState).put("move_message", p.moveMessage).put("move_request", p.moveRequest ?: JSONObject())
            "portals" -> { p.snapshot = body; 200 to ok().put("portals", body.optJSONArray("tv_portals")?.length() ?: 0) }
            "ack" -> { p.ack = body; 200 to ok().put("result", body.optString("result")) }
            "cancel" -> { p.status = "cancelled"; 200 to ok().put("status", p.status) }
            "complete" -> if (p.status == "cancelled" || p.status == "expired") 410 to fail("This code has ${p.status}.")
                else if (body.optString("action") == "move") requestMove(p, body.optString("source_pair_id"))
                else complete(p, body)
            "move-approve" -> approveMove(p, body.optBoolean("approve"))
            else -> 404 to fail("No such endpoint.")
        }
    }

    /** A phone (or another flow) fills the pairing: the device's next poll reads it as completed. */
    private fun complete(p: Pairing, body: JSONObject): Pair<Int, JSONObject> {
        if (body.optString("action_type").isBlank()) return 400 to fail("action_type is required.")
        body.remove("device_secret")
        p.status = "completed"
        p.completedAt = Instant.now().toString()
        p.payload = body
        return 200 to ok().put("status", p.status).put("completed_at", p.completedAt)
    }

    private fun requestMove(target: Pairing, sourceCode: String): Pair<Int, JSONObject> {
        val source = pairings[sourceCode.trim().uppercase()] ?: return 404 to fail("No TV shows the code $sourceCode.")
        if (source.id == target.id) return 400 to fail("A TV can't move to itself.")
        return askSource(source, target)
    }

    private fun askSource(source: Pairing, target: Pairing): Pair<Int, JSONObject> {
        source.status = "move_requested"
        source.moveRequest = JSONObject().put("target_pair_id", target.id).put("requested_at", Instant.now().toString())
            .put("target_model", devices[target.deviceId]?.model?.ifBlank { null } ?: "TV")
        target.moveState = "awaiting_approval"
        target.moveMessage = "Allow the move on the other TV."
        return 200 to ok().put("move_state", target.moveState).put("source_pair_id", source.id)
    }

    private fun approveMove(source: Pairing, approve: Boolean): Pair<Int, JSONObject> {
        val request = source.moveRequest ?: return 409 to fail("No move is waiting for this TV.")
        val target = pairings[request.optString("target_pair_id")] ?: return 410 to fail("The other TV's code is gone.")
        source.moveRequest = null
        if (!approve) {
            source.status = "pending"
            target.moveState = "declined"
            target.moveMessage = "The other TV kept its portals."
            return 200 to ok().put("approved", false)
        }
        val sourceModel = devices[source.deviceId]?.model.orEmpty().ifBlank { "TV" }
        val licence = JSONObject().put("message", "The licence stays inactive on both TVs.")
        target.moveState = ""
        target.moveMessage = ""
        complete(target, JSONObject().put("action_type", "move_in").put("source_model", sourceModel).put("target_model", request.optString("target_model"))
            .put("portals", source.snapshot.optJSONArray("tv_portals") ?: JSONArray()).put("stb_profile", source.snapshot.optJSONObject("stb_profile") ?: JSONObject())
            .put("licence", licence))
        complete(source, JSONObject().put("action_type", "moved_out").put("target_model", request.optString("target_model")).put("licence", licence))
        devices[source.deviceId]?.let { it.movedTo = request.optString("target_model"); it.movedAt = source.completedAt }
        return 200 to ok().put("approved", true)
    }

    /** The other TVs on this device's account, each a possible move source. */
    private fun candidates(body: JSONObject): Pair<Int, JSONObject> {
        val me = device(body.optString("device_id"))
        val list = JSONArray()
        if (me.email.isNotBlank()) devices.values.filter { it.email == me.email && it.id != me.id }.forEach {
            list.put(JSONObject().put("row_id", digest(it.id).take(8)).put("device_model", it.model).put("portals", it.portals.size))
        }
        return 200 to ok().put("candidates", list).apply { if (me.email.isBlank()) put("message", "Link this TV to your account to see your other TVs.") }
    }

    /** Starts an account move: the source TV is asked through its licence reply and a pairing of its own. */
    private fun accountMoveStart(body: JSONObject): Pair<Int, JSONObject> {
        val me = device(body.optString("device_id"))
        val target = pairings[body.optString("target_pair_id").uppercase()] ?: return 404 to fail("Show a pairing code on this TV first.")
        val source = devices.values.firstOrNull { me.email.isNotBlank() && it.email == me.email && digest(it.id).take(8) == body.optString("source_row_id") }
            ?: return 404 to fail("That TV is not on your account.")
        val sourcePairing = Pairing(token(8), source.id, JSONObject().put("tv_portals", JSONArray(source.portals)), System.currentTimeMillis() + 600_000)
        pairings[sourcePairing.id] = sourcePairing
        return askSource(sourcePairing, target)
    }

    /** What the phone's page shows for a code: the TV's current portal and its portal list. */
    private fun phoneView(p: Pairing) = ok().put("pair_id", p.id).put("status", p.status)
        .put("action_type", p.snapshot.optString("action_type")).put("current_portal_name", p.snapshot.optString("current_portal_name"))
        .put("current_virtual_mac", p.snapshot.optString("current_virtual_mac"))
        .put("tv_portals", p.snapshot.optJSONArray("tv_portals") ?: JSONArray()).put("ack", p.ack ?: JSONObject())

    // --- service.example: parental -----------------------------------------------------------

    private fun parentalOf(d: Device) = parental.getOrPut(d.email.ifBlank { d.id }) { Parental() }

    private fun approvalsFor(d: Device): JSONArray = JSONArray(resets.values.filter { it.status == "pending" && d.id in it.askedDevices }.map {
        JSONObject().put("id", it.id).put("device_name", devices[it.deviceId]?.model.orEmpty().ifBlank { "TV" }).put("requested_at", it.askedAt)
    })

    private fun parentalCall(path: String, body: JSONObject): Pair<Int, JSONObject> {
        val d = device(body.optString("device_id").ifBlank { return 400 to fail("device_id is required.") })
        val pin = parentalOf(d)
        val reset = resets[body.optString("id")]
        reset?.takeIf { it.status == "scheduled" && System.currentTimeMillis() >= it.dueAtMs }?.let { it.status = "reset"; parental[it.account]?.clear() }
        return when (path) {
            "/sync" -> if (body.optInt("base_ver") != pin.ver) 200 to ok().put("accepted", false).put("state", pin.state()) else {
                pin.ver += 1
                pin.enabled = body.optBoolean("enabled")
                pin.pinRecord = if (pin.enabled) body.optString("pin_record") else ""
                pin.biometric = pin.enabled && body.optBoolean("biometric")
                200 to ok().put("accepted", true).put("state", pin.state())
            }
            "/pending" -> 200 to ok().put("approvals", approvalsFor(d))
            "/reset/start" -> {
                val r = Reset(token(8), d.id, d.email.ifBlank { d.id })
                resets[r.id] = r
                val others = devices.values.filter { d.email.isNotBlank() && it.email == d.email && it.id != d.id }
                200 to ok().put("id", r.id).put("email", d.email.isNotBlank())
                    .put("devices", JSONArray(others.map { JSONObject().put("row_id", digest(it.id).take(8)).put("name", it.model) }))
            }
            else -> {
                val r = reset ?: return 404 to fail("Unknown reset request.")
                when (path) {
                    "/approve" -> {
                        if (d.id !in r.askedDevices || r.status != "pending") return 409 to fail("Nothing to approve.")
                        r.status = if (body.optBoolean("approve")) "reset" else "denied"
                        if (r.status == "reset") parental[r.account]?.clear()
                        200 to ok().put("status", r.status)
                    }
                    "/reset/ask" -> {
                        val row = body.optString("device_row_id")
                        r.askedAt = Instant.now().toString()
                        r.askedDevices += devices.values.filter { it.email.isNotBlank() && it.email == d.email && it.id != d.id && (row.isBlank() || digest(it.id).take(8) == row) }.map { it.id }
                        200 to ok().put("asked", r.askedDevices.size)
                    }
                    "/reset/status" -> 200 to ok().put("status", r.status).put("state", pin.state())
                    "/reset/email" -> if (d.email.isBlank()) 409 to fail("No e-mail address is linked to this TV.") else {
                        r.emailCode = (100_000 + random.nextInt(900_000)).toString()
                        mails += JSONObject().put("to", d.email).put("subject", "Your parental PIN reset code").put("code", r.emailCode)
                        200 to ok().put("email", d.email.replaceBefore('@', d.email.take(1) + "***"))
                    }
                    "/reset/verify" -> if (r.emailCode.isBlank() || body.optString("code") != r.emailCode) 403 to fail("The code is wrong.") else {
                        r.status = "reset"; pin.clear(); 200 to ok().put("status", r.status).put("state", pin.state())
                    }
                    "/reset/delayed" -> { r.status = "scheduled"; r.dueAtMs = System.currentTimeMillis() + RESET_DELAY_MS; 200 to ok().put("due_at", Instant.ofEpochMilli(r.dueAtMs).toString()) }
                    "/reset/cancel" -> { r.status = "cancelled"; 200 to ok().put("status", r.status) }
                    else -> 404 to fail("No such endpoint: $path")
                }
            }
        }
    }

    // --- app.example / feedback.example ------------------------------------------------------

    private fun feedback(host: String, body: JSONObject): Pair<Int, JSONObject> {
        if (body.optString("message").isBlank()) return 422 to fail("Please write a message.")
        val email = body.optString("email")
        if (email.isNotBlank() && !email.contains('@')) return 422 to fail("The e-mail address $email is not valid.")
        return 200 to ok().put("message", "Thank you, your message reached us (ticket ${arrived(host, "/api/web/feedback").size}).")
    }

    /** Binary answers: the speed-test download of ?bytes=N and published update APKs; null for JSON paths. */
    private fun download(host: String, path: String, query: Map<String, String>): ByteArray? = when {
        host != "app.example" -> null
        path == "/api/v1/speedtest/download" -> {
            val n = (query["bytes"]?.toLongOrNull() ?: DEFAULT_SPEED_BYTES).coerceIn(1, MAX_SPEED_BYTES).toInt()
            ByteArray(n).also { random.nextBytes(it) }
        }
        path.startsWith("/downloads/") -> update?.takeIf { path == "/downloads/EvneNix-${it.build}.apk" }?.apk ?: ByteArray(0)
        else -> null
    }

    private fun token(n: Int) = (1..n).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")

    private fun digest(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        private val DEVICE_HOSTS = setOf("activation.example", "portal-service.example", "service.example")
        private val MAC = Regex("""^[0-9A-F]{2}(:[0-9A-F]{2}){5}$""")
        private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private const val LINK_TTL_S = 600L
        private const val RESET_DELAY_MS = 24 * 3600_000L
        private const val DEFAULT_SPEED_BYTES = 10L * 1024 * 1024
        private const val MAX_SPEED_BYTES = 64L * 1024 * 1024

        /** Starts on ${standin.address}:443 (default 127.0.0.1) with the key store that tools/gen_standin_tls.sh made. */
        fun start(): BackendStandIn {
            val password = System.getProperty("standin.keyStorePassword", "changeit").toCharArray()
            val keys = KeyStore.getInstance("PKCS12").apply {
                FileInputStream(System.getProperty("standin.keyStore", "target/standin/standin.p12")).use { load(it, password) }
            }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
            val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
            val address = InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1"))
            val server = HttpsServer.create(InetSocketAddress(address, 443), 0)
            server.httpsConfigurator = HttpsConfigurator(tls)
            val standIn = BackendStandIn(server)
            server.createContext("/") { standIn.handle(it) }
            server.start()
            return standIn
        }
    }
}

/** The start command's stand-in: runs until the process ends. */
fun main() {
    BackendStandIn.start()
    println("backend stand-in on https://${System.getProperty("standin.address", "127.0.0.1")}:443")
    Thread.currentThread().join()
}
