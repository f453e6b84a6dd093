package com.evnenix.tv.data

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import org.json.JSONException
import org.json.JSONObject

/**
 * Stores the per-install device secret and the note of the last unverified device auth.
 */
object DeviceSecretStorage {

    private const val PREFS = "evnenix_device_auth"
    private const val KEY_SECRET = "device_secret"
    private const val KEY_NOTE = "unverified_note"

    fun get(context: Context): String =
        prefs(context).getString(KEY_SECRET, "") ?: ""

    fun set(context: Context, secret: String) {
        // A blank secret is ignored, so a stored secret is never cleared through here.
        if (secret.isBlank()) return
        prefs(context).edit().putString(KEY_SECRET, secret).apply()
    }

    /** Persists the device_secret carried by the payload, if any and changed. */
    fun remember(context: Context, payload: JSONObject?) {
        val s = payload?.optString("device_secret") ?: ""
        // Writes only when the value changed.
        if (s.isNotBlank() && s != get(context)) set(context, s)
    }

    /** Stored unverified note, or empty. */
    fun unverifiedNote(context: Context): String =
        prefs(context).getString(KEY_NOTE, "") ?: ""

    /** Unverified device auth → trimmed message; any other payload with `is_valid` → empty note. */
    fun rememberAuthState(context: Context, payload: JSONObject?) {
        // A payload without is_valid leaves the stored note untouched.
        if (payload == null || !payload.has("is_valid")) return
        val note = if (payload.optString("device_auth") == "unverified") {
            payload.optString("message").trim()
        } else {
            ""
        }
        if (note != unverifiedNote(context)) {
            prefs(context).edit().putString(KEY_NOTE, note).apply()
        }
    }

    /** Adds the stored device_secret and, when the body has no device_id, one built from the Android ID. */
    @Throws(JSONException::class)
    fun attach(context: Context?, body: JSONObject): JSONObject {
        // With no context, the body is returned unchanged.
        if (context == null) return body
        val secret = get(context)
        // The stored secret replaces any device_secret already in the body.
        if (secret.isNotBlank()) body.put("device_secret", secret)
        val existingDeviceId = body.optString("device_id")
        // A device_id given by the caller is kept. Otherwise an Android ID of "abc" gives
        // "firetv:abc", and none is added if the ID is unavailable.
        if (existingDeviceId.isBlank()) {
            val androidId = runCatching {
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            }.getOrNull()?.trim().orEmpty()
            if (androidId.isNotBlank()) body.put("device_id", "firetv:$androidId")
        }
        return body
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
