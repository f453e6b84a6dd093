/*
 * Parses and validates the JSON payload delivered by a completed device-update QR flow. The small
 * helpers normalize loosely typed JSON values: blank strings stand for absent text, flexible
 * booleans accept numbers and words, and MAC strings are normalized before they are checked.
 * parseCompletedDeviceUpdateQrPayload reads each field from a nested "portal" object first and
 * falls back to top-level keys. It returns null when the payload has neither portal data nor a
 * virtual MAC.
 */
package com.evnenix.tv.main

import android.net.Uri
import com.evnenix.tv.AppLogging
import org.json.JSONObject
import java.util.Locale

internal object PortalQrParsing {
    private const val GENERATED_MAC_PREFIX = "00:1A:79:"
    private const val LOG_TAG = "EvneNix"
    private val VIRTUAL_MAC_REGEX = "^[0-9A-F]{2}(:[0-9A-F]{2}){5}\$".toRegex()

    fun optStringOrBlank(json: JSONObject?, key: String): String {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return ""
        }
        // The JSON value is stringified and trimmed, and a literal "null" in any case is treated
        // as absent, so " NULL " yields "".
        return json.opt(key)?.toString()?.trim().orEmpty().let { value ->
            if (value.equals("null", ignoreCase = true)) "" else value
        }
    }

    fun optBooleanFlexibleOrNull(json: JSONObject?, key: String): Boolean? {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return null
        }
        val raw = json.opt(key) ?: return null
        // Numbers are truncated before the zero test, so 0.5 becomes 0 and reads as false, while 2
        // reads as true.
        return when (raw) {
            is Boolean -> raw
            is Number -> raw.toInt() != 0
            else -> raw.toString().trim().lowercase(Locale.US).let {
                // Any unrecognized word returns null rather than false, which lets callers fall
                // through to their next source or default.
                when (it) {
                    "1", "on", "yes", "true" -> true
                    "0", "no", "off", "false" -> false
                    else -> null
                }
            }
        }
    }

    fun normalizeVirtualMacValue(value: String): String {
        return value.trim().uppercase(Locale.US)
    }

    /**
     * Needs six colon-separated uppercase hex pairs after normalization, so "aa:bb:cc:dd:ee:ff"
     * passes but a dash-separated form fails.
     */
    fun isValidVirtualMac(value: String): Boolean {
        val normalized = normalizeVirtualMacValue(value)
        return normalized.matches(VIRTUAL_MAC_REGEX)
    }

    fun isGeneratedVirtualMac(value: String): Boolean {
        return normalizeVirtualMacValue(value).startsWith(GENERATED_MAC_PREFIX)
    }

    /**
     * If parsing throws, or the result has no host, the raw input is returned, so a bare "example"
     * without a scheme comes back unchanged.
     */
    fun extractHostLabel(url: String): String {
        return runCatching {
            Uri.parse(url)
        }.getOrNull()?.host?.takeIf { it.isNotBlank() } ?: url
    }

    fun parseCompletedDeviceUpdateQrPayload(payload: JSONObject?): CompletedDeviceUpdateQrPayload? {
        if (payload == null) {
            AppLogging.w(LOG_TAG, "device_update_qr_payload_missing")
            return null
        }
        // Reads the key from the nested object first, and uses the same key on the top-level
        // payload only when the nested value is blank.
        fun optFieldWithFallback(obj: JSONObject?, key: String): String {
            val fromObject = optStringOrBlank(obj, key)
            if (fromObject.isNotBlank()) {
                return fromObject
            }
            return optStringOrBlank(payload, key)
        }
        val portal = payload.optJSONObject("portal")
        // Inside "portal" the keys are short ("id", "name", "url"), but at top level they are
        // prefixed, so each pair is looked up explicitly.
        val remotePortalId = optStringOrBlank(portal, "id").ifBlank { optStringOrBlank(payload, "portal_id") }
        val remotePortalName = optStringOrBlank(portal, "name").ifBlank { optStringOrBlank(payload, "portal_name") }
        val portalUrl = optStringOrBlank(portal, "url").ifBlank { optStringOrBlank(payload, "portal_url") }
        val action = optStringOrBlank(payload, "action_type")
        // When neither location holds a recognizable boolean, the portal counts as active.
        val isActive = optBooleanFlexibleOrNull(portal, "is_active") ?: optBooleanFlexibleOrNull(payload, "is_active") ?: true
        val virtualMac = normalizeVirtualMacValue(optStringOrBlank(payload, "virtual_mac"))
        // Both name and URL are required; an id alone does not count as portal data.
        val hasPortalData = remotePortalName.isNotBlank() && portalUrl.isNotBlank()
        AppLogging.i(
            LOG_TAG,
            "device_update_qr_payload_parsed" +
                " action=${action.ifBlank { "<none>" }}" +
                " remotePortalId=${remotePortalId.ifBlank { "<none>" }}" +
                " name=${remotePortalName.ifBlank { "<none>" }}" +
                " url=${portalUrl.ifBlank { "<none>" }}" +
                " virtualMac=${virtualMac.ifBlank { "<none>" }}" +
                " active=$isActive" +
                " hasPortalData=$hasPortalData"
        )
        // A payload carrying only a virtual MAC is still accepted, and the MAC is not checked
        // against the regex here.
        if (!hasPortalData && virtualMac.isBlank()) {
            // Only the keys are logged; the payload may carry credentials.
            AppLogging.w(
                LOG_TAG,
                "device_update_qr_payload_incomplete payload_keys=${payload.keys().asSequence().joinToString(",")}"
            )
            return null
        }
        return CompletedDeviceUpdateQrPayload(
            actionType = action,
            remotePortalId = remotePortalId,
            portalName = remotePortalName,
            portalUrl = portalUrl,
            isActive = isActive,
            virtualMac = virtualMac,
            hasPortalData = hasPortalData,
            slot = payload.optInt("slot", 0),
            makeDefault = optBooleanFlexibleOrNull(payload, "make_default") ?: false,
            kind = optFieldWithFallback(portal, "portal_type"),
            username = optFieldWithFallback(portal, "username"),
            password = optFieldWithFallback(portal, "password"),
            epgUrl = optFieldWithFallback(portal, "epg_url"),
            epgOffsetMinutes = when {
                // If the key is present with a non-numeric value, optInt yields 0, and portal
                // presence wins over the top level. Null is returned only when neither object has
                // the key.
                portal?.has("epg_offset_minutes") == true -> portal.optInt("epg_offset_minutes", 0)
                payload.has("epg_offset_minutes") -> payload.optInt("epg_offset_minutes", 0)
                else -> null
            },
            streamFormat = optFieldWithFallback(portal, "stream_format"),
            stbModel = optFieldWithFallback(portal, "stb_model"),
            stbSerial = optFieldWithFallback(portal, "stb_serial"),
            stbDeviceId = optFieldWithFallback(portal, "stb_device_id"),
            stbDeviceId2 = optFieldWithFallback(portal, "stb_device_id2"),
            stbSignature = optFieldWithFallback(portal, "stb_signature")
        )
    }
}
