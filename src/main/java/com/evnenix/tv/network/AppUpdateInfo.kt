/*
 * Holds the "app_update" block of a server payload as a flat, immutable record with blank or zero
 * defaults. fromPayload is the only builder shown here: it trims every string field and reads the
 * two flags through a lenient boolean parser that accepts booleans, numbers or text.
 * hasUpdateSignal and signature are computed on each read from those fields.
 */
package com.evnenix.tv.network

import org.json.JSONObject

/** App update summary parsed from a payload's "app_update" object. */
data class AppUpdateInfo(
    val platform: String,
    val currentVersion: String,
    val currentBuild: Int,
    val latestVersion: String,
    val latestBuild: Int,
    val minSupportedVersion: String,
    val minSupportedBuild: Int,
    val updateAvailable: Boolean,
    val required: Boolean,
    val title: String,
    val message: String,
    val downloadUrl: String,
) {
    /**
     * True when either flag is set, so a required update counts even if update_available came back
     * false.
     */
    val hasUpdateSignal: Boolean
        get() = updateAvailable || required

    /**
     * Two records share a signature only when latest and minimum version and build, the required
     * flag and the URL all match. For example, "2.1", 42, "2.0", 40, true and the URL give
     * "2.1|42|2.0|40|true|" followed by the URL. currentVersion, title, message and
     * updateAvailable do not change it.
     */
    val signature: String
        get() = listOf(
            latestVersion,
            latestBuild.toString(),
            minSupportedVersion,
            minSupportedBuild.toString(),
            required.toString(),
            downloadUrl,
        ).joinToString("|")

    companion object {
        fun fromPayload(payload: JSONObject): AppUpdateInfo? {
            // Returns null when the key is absent or does not hold a JSON object. Missing ints
            // default to 0.
            val raw = payload.optJSONObject("app_update") ?: return null
            return AppUpdateInfo(
                platform = raw.optString("platform").trim(),
                currentVersion = raw.optString("current_version").trim(),
                currentBuild = raw.optInt("current_build", 0),
                latestVersion = raw.optString("latest_version").trim(),
                latestBuild = raw.optInt("latest_build", 0),
                minSupportedVersion = raw.optString("min_supported_version").trim(),
                minSupportedBuild = raw.optInt("min_supported_build", 0),
                updateAvailable = raw.optFlexibleBoolean("update_available"),
                required = raw.optFlexibleBoolean("required"),
                title = raw.optString("title").trim(),
                message = raw.optString("message").trim(),
                downloadUrl = raw.optString("download_url").trim(),
            )
        }

        private fun JSONObject.optFlexibleBoolean(key: String): Boolean {
            if (!has(key)) return false
            // Numbers are truncated before the test, so 0.5 reads as false. Strings are matched
            // case-insensitively after trimming, so " Yes" is true and "on" is false. JSON null
            // and any other type read as false.
            return when (val value = opt(key)) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                is String -> value.trim().lowercase(java.util.Locale.ROOT) in setOf("1", "true", "yes")
                else -> false
            }
        }
    }
}
