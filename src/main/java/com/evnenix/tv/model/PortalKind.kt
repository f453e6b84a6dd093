/*
 * Maps portal types to stored strings. Lookup trims, ignores case, and falls back to STALKER for
 * null or unknown values.
 */
package com.evnenix.tv.model

enum class PortalKind(val storageValue: String) {
    STALKER("stalker"),
    XTREAM("xtream"),
    M3U("m3u");

    companion object {
        val DEFAULT = STALKER

        fun fromStorageValue(value: String?): PortalKind {
            return entries.firstOrNull { it.storageValue.equals(value?.trim(), ignoreCase = true) } ?: DEFAULT
        }
    }
}
