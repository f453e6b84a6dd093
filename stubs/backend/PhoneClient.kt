package stubs.backend

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Stands in for the customer's phone: what its browser sends to the backend after scanning the TV's QR code
 * (portal-service.example) or opening the account page (activation.example). It calls the real host names,
 * which the hosts file points at [BackendStandIn]. Each call returns the backend's JSON reply.
 */
class PhoneClient(private val email: String = "viewer@example.com") {

    /** The page behind a pairing QR code: the TV's current portal and its portal list. */
    fun pairing(pairId: String): JSONObject = call("GET", "https://portal-service.example/p/$pairId", null)

    /** Fills the pairing [pairId] with a portal, as the phone's form does ("portal_add" or "portal_replace"). */
    fun submitPortal(
        pairId: String,
        name: String,
        url: String,
        kind: String = "stalker",
        mac: String = "",
        username: String = "",
        password: String = "",
        action: String = "portal_add",
    ): JSONObject = call(
        "POST", "$PAIRINGS/$pairId/complete",
        JSONObject().put("action_type", action).put("make_default", true).put("virtual_mac", mac).put(
            "portal",
            JSONObject().put("name", name).put("url", url).put("portal_type", kind)
                .put("username", username).put("password", password).put("is_active", true),
        ),
    )

    /** Asks, on the new TV's code [targetPairId], to move the portals of the TV showing [sourcePairId]. */
    fun submitMove(targetPairId: String, sourcePairId: String): JSONObject =
        call("POST", "$PAIRINGS/$targetPairId/complete", JSONObject().put("action", "move").put("source_pair_id", sourcePairId))

    /** Confirms, signed in on the account page, the link code a TV shows. */
    fun confirmLink(code: String): JSONObject =
        call("POST", "https://activation.example/api/web/link/confirm", JSONObject().put("code", code).put("email", email))

    /** A code from the account page that the TV claims by typing it. */
    fun accountCode(): String =
        call("POST", "https://activation.example/api/web/link/code", JSONObject().put("email", email)).optString("code")

    private fun call(method: String, url: String, body: JSONObject?): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Accept", "application/json")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return JSONObject(stream.use { it.readBytes().toString(Charsets.UTF_8) })
    }

    companion object {
        private const val PAIRINGS = "https://portal-service.example/api/v1/roku/pairings"
    }
}
