/*
 * Wraps the backend's pairing HTTP API for this TV device: creating, polling, updating,
 * acknowledging, cancelling and moving QR pairings, and the account-move calls. Each public method
 * builds a JSON body, most with the device secret added through DeviceSecretStorage.attach, logs
 * one line, and hands off to postJson or getJson. Both funnel into execute, which runs the call
 * synchronously on the shared OkHttpClient and folds status, parsed JSON and a best-effort error
 * message into a PortalPairingResponse. Calls block the calling thread, and network failures
 * thrown by OkHttp are not caught here.
 */
package com.evnenix.tv.network

import com.evnenix.tv.AppLogging
import com.evnenix.tv.EvnenixApplication
import com.evnenix.tv.data.CategoryGroupingStorage
import com.evnenix.tv.data.DeviceSecretStorage
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class PortalPairingService {
    /**
     * One client per service instance, reused by every call: 15 s to connect, 20 s per read or
     * write.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    fun createPairing(request: PortalPairingCreateRequest): PortalPairingResponse {
        val body = buildPairingBody(request)
        AppLogging.i(
            LOG_TAG,
            "portal_qr_pairing_create_request action=${request.actionType} sessionType=${request.sessionType} portalId=${request.portalId.ifBlank { "<none>" }} currentVirtualMac=${request.currentVirtualMac.ifBlank { "<none>" }}",
        )
        // Creation posts to the bare pairings collection URL; every other pairing call appends an
        // id and sub-path to it.
        return postJson(pairingsUrl(), body)
    }

    /**
     * Sends the same full body as createPairing, so every tvPortals entry is re-sent; pairId is
     * inserted into the path as given, without trimming.
     */
    fun updatePairingPortals(pairId: String, request: PortalPairingCreateRequest): PortalPairingResponse {
        val body = buildPairingBody(request)
        AppLogging.i(
            LOG_TAG,
            "portal_qr_pairing_portals_update pairId=$pairId portals=${request.tvPortals.size}",
        )
        return postJson(
            "${pairingsUrl()}/$pairId/portals",
            body,
        )
    }

    /**
     * Required keys are always written; optional strings, expiry, STB profile and portal list are
     * added only when they carry a value.
     */
    private fun buildPairingBody(request: PortalPairingCreateRequest): JSONObject {
        return JSONObject().apply {
            put("session_type", request.sessionType)
            put("action_type", request.actionType)
            put("device_id", request.deviceId)
            // The return value of attach is discarded here, so only what it adds to this same
            // object reaches the body.
            DeviceSecretStorage.attach(EvnenixApplication.instance, this)
            // Values are trimmed first, and blank ones leave the key out entirely rather than
            // sending an empty string.
            putIfNotBlank("portal_id", request.portalId)
            putIfNotBlank("current_portal_name", request.currentPortalName)
            putIfNotBlank("current_portal_url", request.currentPortalUrl)
            putIfNotBlank("current_virtual_mac", request.currentVirtualMac)
            // A zero or negative expiry omits both keys; a positive one is sent under both names
            // with the same number, e.g. 300 gives expires_in=300 and ttl_seconds=300.
            if (request.expiresInSeconds > 0) {
                put("expires_in", request.expiresInSeconds)
                put("ttl_seconds", request.expiresInSeconds)
            }
            // Copies the profile map entry by entry into a nested object; an empty map sends no
            // stb_profile key.
            if (request.stbProfile.isNotEmpty()) {
                val stbProfileJson = JSONObject()
                request.stbProfile.forEach { (key, value) ->
                    stbProfileJson.put(key, value)
                }
                put("stb_profile", stbProfileJson)
            }
            val deviceSettings = JSONObject()
            val app = EvnenixApplication.instance
            // Falls back to true when the application instance is null, so device_settings is
            // always present.
            deviceSettings.put("category_grouping", if (app != null) CategoryGroupingStorage.load(app) else true)
            put("device_settings", deviceSettings)
            // Each portal is written with all its fields, credentials and STB identifiers
            // included, and slot order follows the list order.
            if (request.tvPortals.isNotEmpty()) {
                val portalsArray = JSONArray()
                request.tvPortals.forEach { portal ->
                    portalsArray.put(
                        JSONObject().apply {
                            put("slot", portal.slot)
                            put("name", portal.name)
                            put("url", portal.url)
                            put("portal_id", portal.remotePortalId)
                            put("is_active", portal.isActive)
                            put("is_default", portal.isDefault)
                            put("mac", portal.mac)
                            put("portal_type", portal.kind)
                            put("username", portal.username)
                            put("password", portal.password)
                            put("epg_url", portal.epgUrl)
                            put("epg_offset_minutes", portal.epgOffsetMinutes)
                            put("stream_format", portal.streamFormat)
                            put("stb_model", portal.stbModel)
                            put("stb_serial", portal.stbSerial)
                            put("stb_device_id", portal.stbDeviceId)
                            put("stb_device_id2", portal.stbDeviceId2)
                            put("stb_signature", portal.stbSignature)
                        },
                    )
                }
                put("tv_portals", portalsArray)
            }
        }
    }

    /**
     * Trims the id before building the URL; this GET is the only call that carries no device
     * secret.
     */
    fun getPairing(pairId: String): PortalPairingResponse {
        val normalizedPairId = pairId.trim()
        AppLogging.i("EvnenixPortalPairing", "portal_qr_pairing_poll_request pairId=$normalizedPairId")
        return getJson("${pairingsUrl()}/$normalizedPairId")
    }

    /**
     * Reports the device's outcome for a pairing; result and message are sent as given, with the
     * secret attached.
     */
    fun acknowledgePairing(pairId: String, result: String, message: String): PortalPairingResponse {
        val normalizedPairId = pairId.trim()
        AppLogging.i(
            "EvnenixPortalPairing",
            "portal_qr_pairing_ack pairId=$normalizedPairId result=$result",
        )
        return postJson(
            "${pairingsUrl()}/$normalizedPairId/ack",
            DeviceSecretStorage.attach(
                EvnenixApplication.instance,
                JSONObject().apply {
                    put("result", result)
                    put("message", message)
                },
            ),
        )
    }

    /**
     * Asks the backend to move the pairing [sourcePairId] into the pairing
     * identified by [targetPairId].
     */
    fun requestMove(targetPairId: String, sourcePairId: String): PortalPairingResponse {
        AppLogging.i(
            "EvnenixPortalPairing",
            "portal_qr_pairing_move_request target=$targetPairId source=$sourcePairId",
        )
        // Posts to the target pairing's complete endpoint with action=move; neither id is trimmed.
        return postJson(
            "${pairingsUrl()}/$targetPairId/complete",
            DeviceSecretStorage.attach(
                EvnenixApplication.instance,
                JSONObject().apply {
                    put("action", "move")
                    put("source_pair_id", sourcePairId)
                },
            ),
        )
    }

    /**
     * Approves or refuses a move for [pairId], authenticated by the device
     * secret attached via DeviceSecretStorage.attach.
     */
    fun approveMove(pairId: String, deviceId: String, approve: Boolean): PortalPairingResponse {
        // The secret is attached before logging, and the log line records only the id and the
        // decision.
        val body = DeviceSecretStorage.attach(
            EvnenixApplication.instance,
            JSONObject().apply {
                put("device_id", deviceId)
                put("approve", approve)
            },
        )
        AppLogging.i(
            "EvnenixPortalPairing",
            "portal_qr_pairing_move_answer pairId=$pairId approve=$approve",
        )
        return postJson("${pairingsUrl()}/$pairId/move-approve", body)
    }

    /**
     * Asks the backend for the account-move candidate list of this device.
     */
    fun accountMoveCandidates(deviceId: String): PortalPairingResponse {
        val body = DeviceSecretStorage.attach(
            EvnenixApplication.instance,
            JSONObject().apply { put("device_id", deviceId) },
        )
        // Uses a fixed absolute URL on the same host rather than a path under pairingsUrl.
        return postJson("https://portal-service.example/api/v1/devices/account-move/candidates", body)
    }

    /**
     * Starts an account move into [targetPairId] from the [sourceRowId]
     * chosen in the candidate list.
     */
    fun accountMoveStart(deviceId: String, sourceRowId: String, targetPairId: String): PortalPairingResponse {
        val body = DeviceSecretStorage.attach(
            EvnenixApplication.instance,
            JSONObject().apply {
                put("device_id", deviceId)
                put("source_row_id", sourceRowId)
                put("target_pair_id", targetPairId)
            },
        )
        // The source row id is expected to come from an accountMoveCandidates response.
        return postJson("https://portal-service.example/api/v1/devices/account-move/start", body)
    }

    /**
     * Cancellation sends an otherwise empty body, so the attached secret is its only content.
     */
    fun cancelPairing(pairId: String): PortalPairingResponse {
        val normalizedPairId = pairId.trim()
        AppLogging.i("EvnenixPortalPairing", "portal_qr_pairing_cancel_request pairId=$normalizedPairId")
        return postJson(
            "${pairingsUrl()}/$normalizedPairId/cancel",
            DeviceSecretStorage.attach(EvnenixApplication.instance, JSONObject()),
        )
    }

    private fun getJson(url: String): PortalPairingResponse {
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "application/json")
            .build()
        return execute(url, request)
    }

    /**
     * The charset comes from JSON_MEDIA_TYPE, and Content-Type is also set explicitly alongside
     * it.
     */
    private fun postJson(url: String, body: JSONObject): PortalPairingResponse {
        val request = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .build()
        return execute(url, request)
    }

    /**
     * use closes the response even on return, and raw is an empty string when there is no body.
     * jsonBody is null for any body that is not a JSON object, such as an array or an HTML error
     * page. ok is OkHttp's 2xx check. errorMessage falls back to the raw text only when jsonBody
     * is null, because extractMessage returns "" rather than null. For example, 500 with an empty
     * body gives "HTTP 500", 404 with {"status":"x"} gives "", and a 200 plain-text body becomes
     * the message.
     */
    private fun execute(url: String, request: Request): PortalPairingResponse {
        httpClient.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            val jsonBody = runCatching { JSONObject(raw) }.getOrNull()
            AppLogging.i(
                LOG_TAG,
                "portal_qr_pairing_response url=$url status=${response.code} length=${raw.length} json=${jsonBody != null}",
            )
            return PortalPairingResponse(
                ok = response.isSuccessful,
                statusCode = response.code,
                payload = jsonBody,
                errorMessage = jsonBody?.extractMessage()
                    ?: raw.trim().ifBlank { if (response.code >= 400) "HTTP ${response.code}" else "" },
                rawBody = raw,
            )
        }
    }

    /**
     * Base URL for every pairing call except the two account-move endpoints.
     */
    private fun pairingsUrl(): String = "https://portal-service.example$PAIRINGS_PATH"

    private fun JSONObject.putIfNotBlank(key: String, value: String) {
        val normalized = value.trim()
        if (normalized.isNotBlank()) {
            put(key, normalized)
        }
    }

    /**
     * Returns the first non-blank value among MESSAGE_KEYS in list order, then tries a nested
     * "payload" object, otherwise "". optString turns non-string values into text, so
     * {"message":"","error":false} yields "false".
     */
    private fun JSONObject.extractMessage(): String {
        MESSAGE_KEYS.forEach { key ->
            optString(key).trim().takeIf { it.isNotBlank() }?.let { return it }
        }
        optJSONObject("payload")?.let { nested ->
            return nested.extractMessage()
        }
        return ""
    }

    companion object {
        private const val LOG_TAG = "EvnenixPortalPairing"
        private const val PAIRINGS_PATH = "/api/v1/roku/pairings"
        /**
         * Order sets priority when a response holds several of these keys.
         */
        private val MESSAGE_KEYS = listOf("message", "error", "detail", "reason", "msg")
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
