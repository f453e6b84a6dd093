/*
 * Holds one portal's connection settings as an immutable value. Only baseUrl and macAddress are
 * required; every other field defaults to empty, zero, Stalker or TS.
 */
package com.evnenix.tv.model

data class PortalConfig(
    val baseUrl: String,
    val macAddress: String,
    val kind: PortalKind = PortalKind.STALKER,
    val username: String = "",
    val password: String = "",
    val epgUrl: String = "",
    val streamFormat: String = STREAM_FORMAT_TS,
    val epgOffsetMinutes: Int = 0,
    val stbModel: String = "",
    val stbSerial: String = "",
    val stbDeviceId: String = "",
    val stbDeviceId2: String = "",
    val stbSignature: String = "",
) {
    /**
     * Returns a trimmed copy; the MAC address is also upper-cased, so " aa:bb " becomes "AA:BB".
     * kind and epgOffsetMinutes are copied unchanged.
     */
    fun normalized(): PortalConfig = copy(
        baseUrl = baseUrl.trim(),
        macAddress = macAddress.trim().uppercase(),
        username = username.trim(),
        password = password.trim(),
        epgUrl = epgUrl.trim(),
        // Anything other than HLS (case-insensitive) falls back to TS
        streamFormat = if (streamFormat.trim().equals(STREAM_FORMAT_HLS, ignoreCase = true)) STREAM_FORMAT_HLS
            else STREAM_FORMAT_TS,
        stbModel = stbModel.trim(),
        stbSerial = stbSerial.trim(),
        stbDeviceId = stbDeviceId.trim(),
        stbDeviceId2 = stbDeviceId2.trim(),
        stbSignature = stbSignature.trim(),
    )

    companion object {
        // normalized() stores exactly one of these two lowercase values.
        const val STREAM_FORMAT_TS = "ts"
        const val STREAM_FORMAT_HLS = "hls"
    }
}
