package com.evnenix.tv.data

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

/**
 * The app-wide STB identity that Stalker portals see: the emulated set-top box model and the
 * serial, device ids and signature the user pinned. A blank pin follows the identity derived for
 * this install (PortalStorage.resolveStalkerDeviceIdentity); a portal's own values beat both.
 */
object StbProfileStorage {
    data class Model(val id: String)

    data class Profile(
        val model: Model,
        val serial: String,
        val deviceId: String,
        val deviceId2: String,
        val signature: String,
    )

    val MODELS = listOf("MAG250", "MAG200", "MAG254", "MAG256", "MAG322", "MAG324", "MAG349", "MAG351", "MAG420", "MAG424", "MAG520", "MAG524")
        .map { Model(it) }

    private const val PREFS_NAME = "evnenix_stb_profile"
    const val KEY_MODEL = "model"
    const val KEY_SERIAL = "serial"
    const val KEY_DEVICE_ID = "device_id"
    const val KEY_DEVICE_ID2 = "device_id2"
    const val KEY_SIGNATURE = "signature"
    private const val DEFAULT_SIGNATURE = "7B0EEE06D9F069F41636A90D781BCBFDE3284581854DBE8F9024548988DA32EE"

    /** The identity in force: pinned values, else the derived ones; an unknown model reads as the first. */
    fun load(context: Context): Profile {
        val derived = PortalStorage.resolveStalkerDeviceIdentity(context)
        val (deviceId, deviceId2, signature) = identityOverrides(context)
        val modelId = prefs(context).getString(KEY_MODEL, null)
        return Profile(
            model = MODELS.firstOrNull { it.id == modelId } ?: MODELS.first(),
            serial = serialOverride(context).ifBlank { derived.serial },
            deviceId = deviceId.ifBlank { derived.deviceId },
            deviceId2 = deviceId2.ifBlank { derived.deviceId2 },
            signature = signature.ifBlank { DEFAULT_SIGNATURE },
        )
    }

    /** Pinned device id, device id 2 and signature; blank where nothing is pinned. */
    fun identityOverrides(context: Context): Triple<String, String, String> {
        val prefs = prefs(context)
        return Triple(
            prefs.getString(KEY_DEVICE_ID, "").orEmpty(),
            prefs.getString(KEY_DEVICE_ID2, "").orEmpty(),
            prefs.getString(KEY_SIGNATURE, "").orEmpty(),
        )
    }

    fun serialOverride(context: Context): String = prefs(context).getString(KEY_SERIAL, "").orEmpty()

    // A MAG serial is 13 letters or digits.
    fun isValidSerial(value: String): Boolean = value.trim().matches(Regex("[0-9A-Za-z]{13}"))

    // Device ids and signatures are SHA-256 values written as 64 hex digits.
    fun isValidHexId(value: String): Boolean = value.trim().matches(Regex("[0-9A-Fa-f]{64}"))

    fun normalizeHexId(value: String): String = value.trim().uppercase(Locale.US)

    /** Pins one identity value (a KEY_* name) app-wide (Settings › Advanced). */
    fun save(context: Context, key: String, value: String) {
        prefs(context).edit().putString(key, value).apply()
    }

    /** Drops every pinned value, so the derived install identity applies again. */
    fun reset(context: Context) {
        prefs(context).edit().clear().apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
