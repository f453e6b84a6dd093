/*
 * Sends the device's licence, linking, portal-sync and account requests to the activation server
 * as JSON over HTTP and turns each reply into an ActivationResponse. Most public calls build a
 * JSONObject body and go through postJson. postJson adds the device secret if it is missing, logs
 * the request with secrets masked, makes a blocking call, and hands the parsed reply to every
 * listener that reacts to licence replies before building the result. linkStatus uses the lighter
 * getJson path instead, and reportPortalStatus posts without reading or forwarding any reply.
 * Because OkHttp's execute() blocks, callers must run these methods off the main thread.
 */
package com.evnenix.tv.network

import android.os.Build
import com.evnenix.tv.AppIntegrity
import com.evnenix.tv.AppLogging
import com.evnenix.tv.SupportDiagnostics
import com.evnenix.tv.EvnenixApplication
import com.evnenix.tv.TouchBackButton
import com.evnenix.tv.data.DeviceCountry
import com.evnenix.tv.data.DeviceSecretStorage
import com.evnenix.tv.data.LegalAcceptance
import com.evnenix.tv.data.LicenceMoveNotice
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ActivationService {
    /**
     * A single client serves every call made through this instance, so the 15-second connect
     * timeout and 20-second read and write timeouts apply to all endpoints alike.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    fun checkLicense(request: ActivationRequest): ActivationResponse {
        // The body is the shared device fields from buildRequestBody plus the check-only fields
        // added in buildDeviceCheckBody.
        return postJson(
            requestUrl = "${apiBaseUrl()}/api/v1/devices/check",
            body = buildDeviceCheckBody(request)
        )
    }

    fun activateLicense(request: ActivationRequest): ActivationResponse {
        return postJson(
            requestUrl = "${apiBaseUrl()}/api/v1/licenses/activate",
            body = buildLicenseActivateBody(request)
        )
    }

    /**
     * Posts a Google Play purchase to the server's /play/purchase endpoint for [deviceId].
     */
    fun playPurchase(
        deviceId: String,
        platform: String,
        productId: String,
        purchaseToken: String,
        orderId: String,
    ): ActivationResponse {
        // Unlike the other bodies, these values are put without putIfNotBlank, so blank strings
        // are still sent as keys; postJson adds device_secret afterwards.
        val body = JSONObject().apply {
            put("device_id", deviceId)
            put("platform", platform)
            put("product_id", productId)
            put("purchase_token", purchaseToken)
            put("order_id", orderId)
        }
        return postJson("${apiBaseUrl()}/api/v1/play/purchase", body)
    }

    fun updateVirtualMac(request: VirtualMacUpdateRequest): ActivationResponse {
        return postJson(
            requestUrl = "${apiBaseUrl()}/api/v1/devices/virtual-mac/update",
            body = buildVirtualMacUpdateBody(request)
        )
    }

    fun activatePortal(request: PortalActivationSyncRequest): ActivationResponse {
        return postJson(
            requestUrl = "${apiBaseUrl()}/api/v1/devices/portals/activate",
            body = buildPortalActivateBody(request)
        )
    }

    fun deletePortal(request: PortalActivationSyncRequest): ActivationResponse {
        return postJson(
            requestUrl = "${apiBaseUrl()}/api/v1/devices/portals/delete",
            body = buildPortalDeleteBody(request)
        )
    }

    /**
     * Starts a phone-link session for this device.
     */
    fun linkStart(deviceId: String, platform: String): ActivationResponse =
        postJson(
            requestUrl = "${apiBaseUrl()}/api/v1/devices/link/start",
            body = JSONObject().apply {
                // An empty platform or device id is sent as is; nothing here validates them.
                put("device_id", deviceId)
                put("platform", platform)
            }
        )

    /** One poll of a link session. */
    fun linkStatus(code: String, deviceId: String): ActivationResponse =
        getJson(
            "${apiBaseUrl()}/api/v1/devices/link/${code.lowercase(Locale.US)}" +
                "?device_id=" + URLEncoder.encode(deviceId, "UTF-8")
        )

    /**
     * In-app linking: claims the given link code for this device.
     */
    fun linkClaim(deviceId: String, code: String, platform: String): ActivationResponse =
        postJson(
            requestUrl = "${apiBaseUrl()}/api/v1/devices/link/claim",
            body = JSONObject().apply {
                put("device_id", deviceId)
                // Surrounding whitespace from user entry is removed, but the case of the code is
                // kept, unlike in linkStatus.
                put("code", code.trim())
                put("platform", platform)
            }
        )

    /**
     * Unlinks the customer account from the device. [preview] asks only for a preview
     * (same endpoint).
     */
    fun unlinkAccount(deviceId: String, preview: Boolean): ActivationResponse =
        postJson(
            requestUrl = "${apiBaseUrl()}/api/v1/devices/unlink",
            body = JSONObject().apply {
                put("device_id", deviceId)
                // The key is left out entirely when preview is false, so a normal unlink sends
                // only device_id and the secret that postJson adds.
                if (preview) put("preview", true)
            }
        )

    /**
     * Lightweight by design (not the full checkLicense body): only the device id and
     * the app version are sent.
     */
    fun verifyDevice(deviceId: String): ActivationResponse =
        postJson(
            requestUrl = "${apiBaseUrl()}/api/v1/devices/verify",
            body = JSONObject().apply {
                put("device_id", deviceId)
                // The version and build are fixed literals here rather than taken from the
                // ActivationRequest that checkLicense uses.
                put("app_version", "0.4.357-debug")
                put("app_build", 399)
            }
        )

    /**
     * The in-app "delete my data" button: asks the server to erase this device's data.
     */
    fun eraseDeviceData(deviceId: String): ActivationResponse =
        postJson(
            requestUrl = "${apiBaseUrl()}/api/v1/devices/erase",
            body = JSONObject().apply { put("device_id", deviceId) }
        )

    /**
     * Minimal GET round-trip: the body is parsed only if it parses as JSON, so a
     * non-JSON reply reads as a failed attempt, not an exception.
     */
    private fun getJson(requestUrl: String): ActivationResponse {
        val request = Request.Builder()
            .url(requestUrl)
            .get()
            .header("Accept", "application/json")
            .build()

        // Network failures throw out of execute() to the caller. An HTTP error status is not an
        // exception: it comes back as a response with ok false.
        httpClient.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // A blank or non-JSON body leaves parsed null instead of throwing.
            val parsed = runCatching { JSONObject(raw) }.getOrNull()
            val message = when {
                parsed != null -> extractMessage(parsed)
                raw.isNotBlank() -> raw.trim()
                // Only reached when the body is blank; for example, an empty 503 reply gives "HTTP
                // 503", while an empty 204 reply gives "".
                response.code >= 400 -> "HTTP ${response.code}"
                else -> ""
            }
            // Success needs a 2xx status, a JSON body, and no "success": false in it. For example,
            // a 200 reply with {"success":false,"error":"expired"} gives ok false and the message
            // "expired". Unlike postJson, the message is cleared whenever the call succeeds.
            val success = response.isSuccessful && (parsed?.optBoolean("success", true) ?: false)
            return ActivationResponse(
                ok = success,
                statusCode = response.code,
                payload = parsed,
                errorMessage = message.takeIf { success.not() }.orEmpty(),
                rawBody = raw
            )
        }
    }

    /**
     * Fire-and-forget. It returns Unit, ignores the reply, and skips postJson, so it does no
     * logging and does not notify any reply listener.
     */
    fun reportPortalStatus(
        deviceId: String,
        portalUrl: String,
        portalName: String,
        expiresAtMs: Long,
        expiresLabel: String
    ) {
        // Without a device id nothing is sent at all.
        if (deviceId.isBlank()) return
        val body = JSONObject().apply {
            put("device_id", deviceId)
            put("portal_url", portalUrl)
            put("portal_name", portalName)
            put("expires_at", expiresAtMs)
            put("expires_label", expiresLabel)
            // The secret is attached here because this path does not go through postJson.
            attachDeviceSecret(this)
        }
        // runCatching swallows both network and building failures, so a failed status report never
        // reaches the caller.
        runCatching {
            val request = Request.Builder()
                .url("${apiBaseUrl()}/api/v1/devices/portal-status")
                .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
                .header("Content-Type", "application/json")
                .build()
            httpClient.newCall(request).execute().use { it.body?.close() }
        }
    }

    private fun postJson(requestUrl: String, body: JSONObject): ActivationResponse {
        // Attach the current device secret at the transport layer so ALL call sites get it
        // automatically. Preserves any secret already set by the caller.
        if (!body.has("device_secret")) {
            // Bodies from buildRequestBody and buildLicenseActivateBody may already carry the
            // secret. The has() check keeps that value instead of attaching a second time.
            attachDeviceSecret(body)
        }
        logRequest(requestUrl, body)
        val request = Request.Builder()
            .url(requestUrl)
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .build()

        httpClient.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            val payload = runCatching { JSONObject(raw) }.getOrNull()
            // The reply is logged before the listeners run, so the logs show it even if a listener
            // throws.
            logResponse(requestUrl, response.code, raw, payload)
            // Hand the reply to every component that reacts to licence replies.
            EvnenixApplication.getInstance()?.let { app ->
                DeviceSecretStorage.remember(app, payload)
                // Every listener gets the payload whatever the HTTP status, and it may be null
                // when the body was not JSON. Each one must therefore handle a null payload and
                // replies that are errors.
                DeviceSecretStorage.rememberAuthState(app, payload)
                LicenceMoveNotice.remember(app, payload)
                // The reply itself can request support diagnostics.
                if (payload?.optBoolean("diagnostics_requested") == true) {
                    SupportDiagnostics.onRequested(app)
                }
                com.evnenix.tv.main.AccountMoveRequests.offer(payload)
                com.evnenix.tv.main.Announcements.offer(app, payload)
                com.evnenix.tv.main.ParentalPinStore.onLicenceReply(app, payload)
                com.evnenix.tv.SupportDiagnostics.onLicenceReply(app, payload)
                com.evnenix.tv.AutoUpdater.onLicenceReply(app, payload)
            }
            // The message order is: a key from the JSON, then the trimmed raw text, then "HTTP
            // <code>" for status 400 or higher, then "". It is filled even when the call succeeds,
            // so callers should read ok before showing errorMessage.
            val message = payload?.let { extractMessage(it) }
                ?: raw.takeIf { it.isNotBlank() }?.trim()
                ?: if (response.code >= 400) "HTTP ${response.code}" else ""

            return ActivationResponse(
                ok = response.isSuccessful,
                statusCode = response.code,
                payload = payload,
                errorMessage = message,
                rawBody = raw,
                appUpdate = payload?.let { AppUpdateInfo.fromPayload(it) }
            )
        }
    }

    /**
     * Holds the device-identity fields shared by checkLicense; blank or "-" values are left out by
     * putIfNotBlank.
     */
    private fun buildRequestBody(request: ActivationRequest): JSONObject {
        return JSONObject().apply {
            put("platform", request.platform)
            putIfNotBlank("device_id", request.deviceId)
            putIfNotBlank("virtual_mac", request.virtualMac)
            putIfNotBlank("device_vendor", request.deviceVendor)
            putIfNotBlank("device_model", request.deviceModel)
            putIfNotBlank("firmware", request.firmware)
            putIfNotBlank("serial", request.serial)
            putIfNotBlank("ip_address", request.ipAddress)
            // The status is lowercased before the blank check, so for example "Connected" is sent
            // as "connected".
            putIfNotBlank("connection_status", request.connectionStatus.lowercase(Locale.ROOT))
            EvnenixApplication.getInstance()?.let { app ->
                DeviceSecretStorage.attach(app, this)
            }
        }
    }

    private fun buildDeviceCheckBody(request: ActivationRequest): JSONObject {
        // Builds on the common body and adds version, build, ABI, country, form factor, terms
        // consent and certificate hash. Each lookup that needs the application is skipped when
        // getInstance() returns null.
        return buildRequestBody(request).apply {
            putIfNotBlank("app_version", request.appVersion)
            put("app_build", request.appBuild)
            put("can_verify", true)
            // Primary ABI of the device
            putIfNotBlank("abi", Build.SUPPORTED_ABIS.firstOrNull().orEmpty())
            putIfNotBlank("apk_form", "tv")
            EvnenixApplication.getInstance()?.let { app ->
                putIfNotBlank("device_country", DeviceCountry.of(app))
            }
            // live form factor on every check
            EvnenixApplication.getInstance()?.let { app ->
                put("form_factor", if (TouchBackButton.isTouchPrimary(app)) "mobile" else "tv")
            }
            // terms consent
            EvnenixApplication.getInstance()?.let { app ->
                putIfNotBlank("terms_version", LegalAcceptance.acceptedVersion(app))
                // The accepted version and time are each sent only if not blank, so a device that
                // never accepted the terms sends neither.
                putIfNotBlank("terms_accepted_at", LegalAcceptance.acceptedAtIso(app))
            }
            // Hash of the app's signing certificate; blank values are skipped.
            EvnenixApplication.getInstance()?.let { app ->
                putIfNotBlank("app_cert", AppIntegrity.certificateHash(app))
            }
        }
    }

    private fun buildLicenseActivateBody(request: ActivationRequest): JSONObject {
        return JSONObject().apply {
            put("platform", request.platform)
            putIfNotBlank("device_id", request.deviceId)
            putIfNotBlank("license_code", request.licenseCode)
            // confirm_transfer is sent only when true; otherwise the key is absent.
            if (request.confirmTransfer) {
                put("confirm_transfer", true)
            }
            EvnenixApplication.getInstance()?.let { app ->
                DeviceSecretStorage.attach(app, this)
            }
        }
    }

    private fun buildVirtualMacUpdateBody(request: VirtualMacUpdateRequest): JSONObject {
        return JSONObject().apply {
            put("platform", request.platform)
            putIfNotBlank("device_id", request.deviceId)
            putIfNotBlank("current_virtual_mac", request.currentVirtualMac)
            putIfNotBlank("new_virtual_mac", request.newVirtualMac)
            // device_secret injected by postJson
        }
    }

    private fun buildPortalActivateBody(request: PortalActivationSyncRequest): JSONObject {
        return JSONObject().apply {
            put("platform", request.platform)
            putIfNotBlank("device_id", request.deviceId)
            putIfNotBlank("portal_id", request.portalId)
            // Name and URL are always put after trimming, even when empty, unlike the optional
            // fields below them.
            put("portal_name", request.portalName.trim())
            put("portal_url", request.portalUrl.trim())
            putIfNotBlank("virtual_mac", request.macAddress)
            putIfNotBlank("portal_type", request.portalKind)
            putIfNotBlank("username", request.username)
            putIfNotBlank("password", request.password)
            putIfNotBlank("epg_url", request.epgUrl)
            putIfNotBlank("stream_format", request.streamFormat)
            // A zero offset and a true makeActive are left out, so only values that differ from
            // those defaults are sent.
            if (request.epgOffsetMinutes != 0) put("epg_offset_minutes", request.epgOffsetMinutes)
            if (!request.makeActive) put("make_active", false)
            // device_secret injected by postJson
        }
    }

    private fun buildPortalDeleteBody(request: PortalActivationSyncRequest): JSONObject {
        return JSONObject().apply {
            put("platform", request.platform)
            putIfNotBlank("device_id", request.deviceId)
            putIfNotBlank("portal_id", request.portalId)
            putIfNotBlank("portal_url", request.portalUrl)
            // device_secret injected by postJson
        }
    }

    /**
     * This does nothing when getInstance() returns null, in which case the body goes out without a
     * secret.
     */
    private fun attachDeviceSecret(body: JSONObject) {
        EvnenixApplication.getInstance()?.let { app ->
            DeviceSecretStorage.attach(app, body)
        }
    }

    private fun JSONObject.putIfNotBlank(key: String, value: String) {
        val trimmed = value.trim()
        // A lone "-" counts as empty. For example, " - " trims to "-" and is skipped, while " abc
        // " is put as "abc".
        if (trimmed.isNotBlank() && trimmed != "-") put(key, trimmed)
    }

    /**
     * Checks the keys in TOP_LEVEL_MESSAGE_KEYS order and returns the first one that is not blank.
     * The recursive call also searches a container's own containers, so
     * {"result":{"data":{"msg":"x"}}} gives "x".
     */
    private fun extractMessage(payload: JSONObject): String {
        TOP_LEVEL_MESSAGE_KEYS.forEach { key ->
            val value = payload.optString(key).trim()
            if (value.isNotBlank()) return value
        }
        // Falls back to a message nested one level down in a known container; any
        // top-level key above always wins.
        NESTED_MESSAGE_CONTAINERS.forEach { key ->
            val container = payload.optJSONObject(key) ?: return@forEach
            extractMessage(container).takeIf { it.isNotBlank() }?.let { return it }
        }
        return ""
    }

    private fun logRequest(requestUrl: String, body: JSONObject) {
        if (!AppLogging.ENABLED) return
        AppLogging.i(LOG_TAG, "evnenix_request url=$requestUrl body=${sanitizeBodyForLog(body)}")
    }

    /**
     * The raw line logs the masked parsed body when the reply is JSON, and the raw text only when
     * it is not. A JSON reply is therefore logged twice, both times masked.
     */
    private fun logResponse(requestUrl: String, statusCode: Int, rawBody: String, payload: JSONObject?) {
        if (!AppLogging.ENABLED) return
        // A parsed reply is logged with its secrets masked.
        val shownBody = payload?.let { sanitizeBodyForLog(it) } ?: rawBody.ifBlank { "<empty>" }
        AppLogging.i(LOG_TAG, "evnenix_response url=$requestUrl status=$statusCode raw=$shownBody")
        if (payload != null) {
            AppLogging.i(LOG_TAG, "evnenix_response_parsed url=$requestUrl payload=${sanitizeBodyForLog(payload)}")
        }
        // The URL is compared with the check URL built the same way, so the extra update line
        // appears only for checkLicense replies.
        if (requestUrl == "${apiBaseUrl()}/api/v1/devices/check") {
            val appUpdate = payload?.let { AppUpdateInfo.fromPayload(it) }
            AppLogging.i(
                LOG_TAG,
                "activation_check_response app_update.update_available=${appUpdate?.updateAvailable == true} app_update.required=${appUpdate?.required == true}"
            )
        }
    }

    private fun sanitizeBodyForLog(body: JSONObject): String {
        return runCatching {
            // Rebuilding the object from its string gives a separate copy, so masking never
            // changes the body that is sent.
            val clone = JSONObject(body.toString())
            if (clone.has("license_code")) {
                clone.put("license_code", maskValue(clone.optString("license_code")))
            }
            listOf("device_secret", "password", "purchase_token").forEach { key ->
                if (clone.has(key)) clone.put(key, "***")
            }
            clone.toString()
        }.getOrDefault(body.toString())
    }

    /**
     * Keeps the last four characters. For example, "ABCD1234" becomes "****1234"; a value of four
     * or fewer characters, such as "abc", is fully masked as "***".
     */
    private fun maskValue(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isBlank()) return trimmed
        if (trimmed.length <= 4) return "*".repeat(trimmed.length)
        return "*".repeat(trimmed.length - 4) + trimmed.takeLast(4)
    }

    companion object {
        private const val LOG_TAG = "EvnenixActivation"
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        /**
         * The list order is the priority: "message" wins over "error", and so on down to
         * "block_msg".
         */
        private val TOP_LEVEL_MESSAGE_KEYS = listOf("message", "error", "detail", "reason", "msg", "block_msg")
        private val NESTED_MESSAGE_CONTAINERS = listOf("data", "device", "license", "result")

        fun apiBaseUrl(): String = "https://activation.example"

        /**
         * This list names five of the POST paths used above. The play, link, unlink, verify, erase
         * and portal-status endpoints are not in it.
         */
        fun apiEndpoints(): List<String> {
            return listOf(
                "POST /api/v1/devices/check",
                "POST /api/v1/licenses/activate",
                "POST /api/v1/devices/virtual-mac/update",
                "POST /api/v1/devices/portals/activate",
                "POST /api/v1/devices/portals/delete"
            )
        }
    }
}
