/*
 * Holds one saved portal's connection details and derives its id and a cleaned connection config
 * from them. normalized() tidies user-entered fields, and toConfig() copies only the connection
 * fields (not slot, name, remote id or flags) into a PortalConfig, which it normalizes as well.
 */
package com.evnenix.tv.model

import java.util.Locale

data class ServerPortal(
    val slot: Int = 0,
    val name: String,
    val baseUrl: String,
    val macAddress: String,
    val remotePortalId: String = "",
    val locked: Boolean = false,
    val isActive: Boolean = false,
    val kind: PortalKind = PortalKind.STALKER,
    val username: String = "",
    val password: String = "",
    val epgUrl: String = "",
    val streamFormat: String = "ts",
    val epgOffsetMinutes: Int = 0,
    val stbModel: String = "",
    val stbSerial: String = "",
    val stbDeviceId: String = "",
    val stbDeviceId2: String = "",
    val stbSignature: String = ""
) {
    /**
     * Every locked portal shares the same fixed id whatever its slot; an unlocked portal in slot 3
     * gets "slot-3".
     */
    val id: String
        get() = if (locked) DEMO_PORTAL_ID else slotId(slot)

    /**
     * A negative slot is clamped to 0, so slot -2 becomes slot 0 and its id "slot-0".
     */
    fun normalized(): ServerPortal = copy(
        slot = slot.coerceAtLeast(0),
        name = name.trim(),
        baseUrl = baseUrl.replace(Regex("\\s+"), ""),
        macAddress = macAddress.trim().uppercase(Locale.US),
        remotePortalId = remotePortalId.trim(),
        username = username.trim(),
        password = password.trim(),
        epgUrl = epgUrl.trim()
    )

    fun toConfig(): PortalConfig = PortalConfig(
        baseUrl = baseUrl,
        macAddress = macAddress,
        kind = kind,
        username = username,
        password = password,
        epgUrl = epgUrl,
        streamFormat = streamFormat,
        epgOffsetMinutes = epgOffsetMinutes,
        stbModel = stbModel,
        stbSerial = stbSerial,
        stbDeviceId = stbDeviceId,
        stbDeviceId2 = stbDeviceId2,
        stbSignature = stbSignature
    ).normalized()

    companion object {
        const val DEMO_PORTAL_ID = "demo-portal"

        fun slotId(slot: Int): String = "slot-$slot"
    }
}
