package com.evnenix.tv.data

import android.content.Context
import java.util.Locale

/**
 * The app-wide STB identity a Stalker portal is shown: the box model and optional overrides of
 * the serial, both device ids and the signature. A blank override follows the identity that
 * [PortalStorage.resolveStalkerDeviceIdentity] derives for this install; a portal's own
 * values (editor › Advanced) win over both.
 */
object StbProfileStorage {
    private const val PREFS_NAME = "evnenix_stb_profile"
    private const val KEY_MODEL = "model"
    private const val KEY_SERIAL = "serial"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_DEVICE_ID2 = "device_id2"
    private const val KEY_SIGNATURE = "signature"

    /** The signature a stock box sends; PortalConnectionSection treats it as "not custom". */
    private const val DEFAULT_SIGNATURE = "7B0EEE06D9F069F41636A90D781BCBFDE3284581854DBE8F9024548988DA32EE"

    // Device ids and the signature are SHA-256 values: 64 hex digits.
    private val HEX_ID = Regex("[0-9A-F]{64}")
    // Box serials are short letter-and-digit codes (a MAG prints 13 on its label).
    private val SERIAL = Regex("[A-Za-z0-9]{6,32}")

    class Model(val id: String)

    class Profile(
        val model: Model,
        val serial: String,
        val deviceId: String,
        val deviceId2: String,
        val signature: String,
    )

    /** Models offered in the pickers; the first is the default. */
    val MODELS: List<Model> = listOf(
        "MAG250", "MAG254", "MAG256", "MAG322", "MAG324", "MAG349", "MAG351", "MAG420", "MAG424", "MAG520", "MAG524",
    ).map(::Model)

    /** The identity in effect: each stored override, else the derived install identity. */
    fun load(context: Context): Profile {
        val prefs = prefs(context)
        val derived = PortalStorage.resolveStalkerDeviceIdentity(context)
        val (deviceId, deviceId2, signature) = identityOverrides(context)
        val modelId = prefs.getString(KEY_MODEL, null)
        return Profile(
            model = MODELS.firstOrNull { it.id == modelId } ?: MODELS.first(),
            serial = serialOverride(context).ifBlank { derived.serial },
            deviceId = deviceId.ifBlank { derived.deviceId },
            deviceId2 = deviceId2.ifBlank { derived.deviceId2 },
            signature = signature.ifBlank { DEFAULT_SIGNATURE },
        )
    }

    /** Stored overrides of device id, device id 2 and signature; blank where none is set. */
    fun identityOverrides(context: Context): Triple<String, String, String> {
        val prefs = prefs(context)
        return Triple(
            prefs.getString(KEY_DEVICE_ID, "").orEmpty(),
            prefs.getString(KEY_DEVICE_ID2, "").orEmpty(),
            prefs.getString(KEY_SIGNATURE, "").orEmpty(),
        )
    }

    /** Stored serial override; blank when the derived serial is used. */
    fun serialOverride(context: Context): String = prefs(context).getString(KEY_SERIAL, "").orEmpty()

    /** Upper-case hex with the separators people paste (spaces, colons, dashes) removed. */
    fun normalizeHexId(value: String): String =
        value.filterNot { it.isWhitespace() || it == ':' || it == '-' }.uppercase(Locale.US)

    fun isValidHexId(value: String): Boolean = HEX_ID.matches(normalizeHexId(value))

    fun isValidSerial(value: String): Boolean = SERIAL.matches(value.trim())

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
