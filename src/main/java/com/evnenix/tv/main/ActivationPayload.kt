/*
 * Reads activation responses as JSON whose fields may sit at the top level or inside "data",
 * "device", "license" or "result" objects, searching at most two nesting levels below the top.
 * Each extractor tries its own candidate keys in list order, then recurses into the nest keys in
 * NEST_KEYS order, and returns the first usable value, with "" or null meaning nothing was found.
 * Status, expiry and success checks are built from these lookups. extractPortalRestoreData turns a
 * "portals" array into ServerPortal entries paired with the active portal id.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.PortalKind
import com.evnenix.tv.model.ServerPortal
import com.evnenix.tv.network.ActivationResponse
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object ActivationPayload {

    /**
     * List order is search order: an object under "data" is fully searched, including its own
     * nested objects, before "device" is looked at.
     */
    private val NEST_KEYS = listOf("data", "device", "license", "result")

    private val EXPIRY_KEYS = listOf(
        "expiration_date", "new_expiration_date", "expire_date", "expiry_date", "expires_at"
    )

    private val MESSAGE_KEYS = listOf("message", "error", "detail", "reason", "msg", "block_msg")

    private val VIRTUAL_MAC_KEYS = listOf(
        "virtual_mac", "backend_virtual_mac", "virtualMac", "mac", "mac_address"
    )

    private val PORTAL_ID_KEYS = listOf("id", "portal_id")

    private val PORTAL_URL_KEYS = listOf("url", "portal_url", "baseUrl", "base_url")

    private val ACTIVE_PORTAL_ID_KEYS = listOf("active_portal_id", "activePortalId")

    /**
     * When is_valid is false, only these statuses pass through unchanged; any other status,
     * including blank, is reported as "expired".
     */
    private val BLOCKING_STATUSES = setOf("expired", "blocked", "inactive")

    /**
     * Six colon-separated pairs of uppercase hex digits; callers uppercase the value first, so
     * lowercase input still matches, but dash-separated or bare twelve-digit forms do not.
     */
    private val VIRTUAL_MAC_REGEX = Regex("""^[0-9A-F]{2}(:[0-9A-F]{2}){5}$""")

    /**
     * is_valid false overrides any status, and it is found even when nested, so a top-level status
     * "active" with data.is_valid false yields "expired", while status "blocked" stays "blocked".
     */
    fun extractStatus(payload: JSONObject?, depth: Int = 0): String {
        payload ?: return ""
        if (depth > 2) return ""

        val direct = payload.optString("status").trim().lowercase()
        if (extractBooleanRecursive(payload, "is_valid") == false) {
            return if (direct in BLOCKING_STATUSES) direct else "expired"
        }
        if (direct.isNotBlank()) return direct
        // Only reached when no status string is present at this level, so a flag set to true
        // supplies "active" before nested objects are searched for a status.
        if (extractBooleanRecursive(payload, "is_valid") == true ||
            extractBooleanRecursive(payload, "success") == true) {
            return "active"
        }
        for (key in NEST_KEYS) {
            val nested = extractStatus(payload.optJSONObject(key), depth + 1)
            if (nested.isNotBlank()) return nested
        }
        return ""
    }

    /**
     * Depth 0 is the top object and depth 3 is rejected, so the key is looked for at most two nest
     * levels down.
     */
    fun extractBooleanRecursive(payload: JSONObject?, key: String, depth: Int = 0): Boolean? {
        payload ?: return null
        if (depth > 2) return null

        if (payload.has(key)) {
            // A Number is truncated before the zero test, so 0.5 reads as false; strings other
            // than the six listed, and other types such as objects, do not return here and the
            // nested search continues.
            when (val v = payload.opt(key)) {
                is Boolean -> return v
                is Number -> return v.toInt() != 0
                is String -> when (v.trim().lowercase(Locale.US)) {
                    "true", "1", "yes" -> return true
                    "false", "0", "no" -> return false
                }
            }
        }
        for (nestKey in NEST_KEYS) {
            extractBooleanRecursive(payload.optJSONObject(nestKey), key, depth + 1)?.let { return it }
        }
        return null
    }

    fun extractExpiryLabel(payload: JSONObject?, depth: Int = 0): String {
        payload ?: return ""
        if (depth > 2) return ""

        // Placeholder values such as "0000-00-00" normalize to blank, so a later key in
        // EXPIRY_KEYS can still supply the label.
        for (key in EXPIRY_KEYS) {
            val raw = payload.optString(key)
            normalizeExpiryLabel(raw).takeIf { it.isNotBlank() }?.let { return it }
        }
        for (nestKey in NEST_KEYS) {
            val nested = extractExpiryLabel(payload.optJSONObject(nestKey), depth + 1)
            if (nested.isNotBlank()) return nested
        }
        return ""
    }

    /**
     * Returns the raw value only when it looks like an ISO date-time, for example
     * "2030-01-15T10:00:00Z"; "2030-01-15 10:00:00" yields "" because index 10 is a space.
     */
    fun extractExpiryInstant(payload: JSONObject?, depth: Int = 0): String {
        payload ?: return ""
        if (depth > 2) return ""

        for (key in EXPIRY_KEYS) {
            val rawValue = payload.optString(key).trim()
            val normalized = normalizeExpiryLabel(rawValue)
            if (normalized.isBlank()) continue
            // The length check of at least 19 also keeps the index reads in range.
            if (rawValue.length >= 19 && rawValue[4] == '-' && rawValue[7] == '-' && rawValue[10] == 'T') {
                return rawValue
            }
            // The first key with a usable value decides the result, so a date-only value there
            // returns "" without trying later keys.
            return ""
        }

        for (nestKey in NEST_KEYS) {
            // The label lookup picks the first nested object that holds any usable expiry, and
            // only that object is then searched for an instant.
            val nested = extractExpiryLabel(payload.optJSONObject(nestKey), depth + 1)
            if (nested.isNotBlank()) {
                return extractExpiryInstant(payload.optJSONObject(nestKey), depth + 1)
            }
        }

        return ""
    }

    /**
     * "2030-01-15T10:00:00Z" becomes "2030-01-15", "never" or "0" become "", and text that is not
     * date-shaped, such as "lifetime", is returned trimmed.
     */
    fun normalizeExpiryLabel(rawValue: String): String {
        val trimmed = rawValue.trim()
        if (trimmed.isBlank()) return ""
        if (trimmed == "0" || trimmed == "0000-00-00" || trimmed == "0000-00-00 00:00:00") return ""
        if (trimmed.equals("null", true) || trimmed.equals("never", true) || trimmed.equals("none", true)) {
            return ""
        }
        return if (trimmed.length >= 10 && trimmed[4] == '-' && trimmed[7] == '-') trimmed.substring(0, 10) else trimmed
    }

    fun extractMessageRecursive(payload: JSONObject?, depth: Int = 0): String =
        extractString(payload, depth, MESSAGE_KEYS) { extractMessageRecursive(it, depth + 1) }

    fun extractActivePortalId(payload: JSONObject?, depth: Int = 0): String =
        extractString(payload, depth, ACTIVE_PORTAL_ID_KEYS) { extractActivePortalId(it, depth + 1) }

    /**
     * Shared by the plain string extractors; the recurse lambda is the caller itself, so the
     * caller advances depth when it recurses.
     */
    private fun extractString(
        payload: JSONObject?,
        depth: Int,
        keys: List<String>,
        recurse: (JSONObject?) -> String
    ): String {
        payload ?: return ""
        if (depth > 2) return ""
        // Blank or whitespace-only values count as absent, so the next key is tried.
        for (key in keys) payload.optString(key).trim().takeIf { it.isNotBlank() }?.let { return it }
        for (nestKey in NEST_KEYS) {
            recurse(payload.optJSONObject(nestKey)).takeIf { it.isNotBlank() }?.let { return it }
        }
        return ""
    }

    fun extractUserEmail(payload: JSONObject?, depth: Int = 0): String =
        extractString(payload, depth, listOf("user_email", "owner_email")) { extractUserEmail(it, depth + 1) }

    fun extractLicenseSource(payload: JSONObject?, depth: Int = 0): String =
        extractString(payload, depth, listOf("license_source")) { extractLicenseSource(it, depth + 1) }

    fun extractPlan(payload: JSONObject?, depth: Int = 0): String =
        extractString(payload, depth, listOf("plan")) { extractPlan(it, depth + 1) }

    fun extractResellerContact(payload: JSONObject?, depth: Int = 0): String =
        extractString(payload, depth, listOf("reseller_contact", "reseller_email")) {
            extractResellerContact(it, depth + 1)
        }

    fun extractShortCode(payload: JSONObject?, depth: Int = 0): String =
        extractString(payload, depth, listOf("short_code", "device_code")) { extractShortCode(it, depth + 1) }

    fun extractVirtualMac(payload: JSONObject?, depth: Int = 0): String {
        payload ?: return ""
        if (depth > 2) return ""

        // Values that fail the pattern are skipped rather than returned, so "mac" holding dashes
        // lets "mac_address" be tried next.
        for (key in VIRTUAL_MAC_KEYS) {
            val normalized = payload.optString(key).trim().uppercase(Locale.US)
            if (VIRTUAL_MAC_REGEX.matches(normalized)) return normalized
        }
        for (nestKey in NEST_KEYS) {
            val nested = extractVirtualMac(payload.optJSONObject(nestKey), depth + 1)
            if (nested.isNotBlank()) return nested
        }
        return ""
    }

    fun extractPortalsArray(payload: JSONObject?, depth: Int = 0): JSONArray? {
        payload ?: return null
        if (depth > 2) return null

        // A top-level "portals" array wins over any nested one.
        payload.optJSONArray("portals")?.let { return it }
        for (nestKey in NEST_KEYS) {
            extractPortalsArray(payload.optJSONObject(nestKey), depth + 1)?.let { return it }
        }
        return null
    }

    fun containsActivationState(payload: JSONObject?): Boolean {
        payload ?: return false
        // True when any status, usable expiry or is_valid flag is present at any searched depth.
        return extractStatus(payload).isNotBlank() ||
            extractExpiryLabel(payload).isNotBlank() ||
            extractBooleanRecursive(payload, "is_valid") != null
    }

    fun submitSucceeded(payload: JSONObject?): Boolean {
        val booleanSuccess = extractBooleanRecursive(payload, "success")
        // An explicit success flag decides outright, even false alongside a status; otherwise any
        // status or expiry counts as success.
        if (booleanSuccess != null) return booleanSuccess
        return extractStatus(payload).isNotBlank() || extractExpiryLabel(payload).isNotBlank()
    }

    fun requiresTransferConfirmation(response: ActivationResponse): Boolean {
        // Only an HTTP 409 response whose payload sets the flag to true asks for confirmation.
        if (response.statusCode != 409) return false
        return extractBooleanRecursive(response.payload, "require_transfer_confirmation") == true
    }

    /**
     * Reads one level only and yields false rather than null when the key is missing or its value
     * is unrecognized.
     */
    private fun optFlexibleBoolean(json: JSONObject, key: String): Boolean {
        if (!json.has(key)) return false
        return when (val v = json.opt(key)) {
            is Boolean -> v
            is Number -> v.toInt() != 0
            is String -> v.trim().lowercase(Locale.US) in setOf("1", "true", "yes")
            else -> false
        }
    }

    /**
     * Returns null only when no portals array is found; entries that are not objects or lack a URL
     * are dropped, so the list may be empty.
     */
    fun extractPortalRestoreData(payload: JSONObject, fallbackVirtualMac: String): ActivationPortalRestoreData? {
        val portalsArray = extractPortalsArray(payload) ?: return null
        val normalizedVirtualMac = extractVirtualMac(payload).trim().uppercase(Locale.US)
        // The MAC from the payload is used when it matches the pattern; otherwise
        // fallbackVirtualMac is used exactly as passed, without uppercasing.
        val effectiveVirtualMac = normalizedVirtualMac.ifBlank { fallbackVirtualMac }
        val portals = buildList {
            for (index in 0 until portalsArray.length()) {
                val item = portalsArray.optJSONObject(index) ?: continue
                val url = PORTAL_URL_KEYS.firstNotNullOfOrNull { item.optString(it).trim().takeIf(String::isNotBlank) } ?: continue
                val name = item.optString("name").trim().ifBlank { item.optString("portal_name").trim() }
                // An entry with neither id key gets an empty remote id.
                val id = PORTAL_ID_KEYS.firstNotNullOfOrNull { item.optString(it).trim().takeIf(String::isNotBlank) }.orEmpty()
                val isActive = optFlexibleBoolean(item, "is_active") || optFlexibleBoolean(item, "isActive")
                // A portal's own "mac" is only trimmed and uppercased, not matched against the
                // pattern, and it takes precedence over the shared virtual MAC.
                val portalMac = item.optString("mac").trim().uppercase(Locale.US).ifBlank { effectiveVirtualMac }
                val portalType = PortalKind.fromStorageValue(item.optString("portal_type"))
                // slot is the position in the server array, so skipped entries leave gaps in the
                // slots.
                add(
                    ServerPortal(
                        slot = index,
                        name = name,
                        baseUrl = url,
                        macAddress = portalMac,
                        remotePortalId = id,
                        isActive = isActive,
                        kind = portalType,
                        username = item.optString("username").trim(),
                        password = item.optString("password").trim(),
                        epgUrl = item.optString("epg_url").trim(),
                        streamFormat = item.optString("stream_format").trim().lowercase(Locale.US).ifBlank { "ts" },
                        epgOffsetMinutes = item.optInt("epg_offset_minutes", 0),
                        stbModel = item.optString("stb_model").trim(),
                        stbSerial = item.optString("stb_serial").trim(),
                        stbDeviceId = item.optString("stb_device_id").trim(),
                        stbDeviceId2 = item.optString("stb_device_id2").trim(),
                        stbSignature = item.optString("stb_signature").trim()
                    )
                )
            }
        }
        // The active portal id is searched in the whole payload, not in the portal entries, and is
        // "" when absent.
        return ActivationPortalRestoreData(
            portals = portals,
            activePortalId = extractActivePortalId(payload)
        )
    }
}
