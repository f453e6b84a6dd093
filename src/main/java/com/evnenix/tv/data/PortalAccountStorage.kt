/*
 * Caches PortalAccountInfo as JSON strings in SharedPreferences, one entry per portal account.
 * load, save and clear all derive the key through keyFor; when it returns null, save and clear do
 * nothing and load returns null. Stored text that fails to parse also loads as null.
 */
package com.evnenix.tv.data

import android.content.Context
import com.evnenix.tv.model.PortalAccountInfo
import com.evnenix.tv.model.PortalConfig
import com.evnenix.tv.model.PortalKind
import org.json.JSONObject
import java.util.Locale

object PortalAccountStorage {
    private const val PREFS_NAME = "evnenix_portal_accounts"

    fun load(context: Context, config: PortalConfig): PortalAccountInfo? {
        val key = keyFor(config) ?: return null
        val raw = prefs(context).getString(key, null) ?: return null
        return runCatching { PortalAccountInfo.fromJson(JSONObject(raw)) }.getOrNull()
    }

    fun save(context: Context, config: PortalConfig, info: PortalAccountInfo) {
        val key = keyFor(config) ?: return
        prefs(context).edit().putString(key, info.toJson().toString()).apply()
    }

    fun clear(context: Context, config: PortalConfig) {
        val key = keyFor(config) ?: return
        prefs(context).edit().remove(key).apply()
    }

    private fun keyFor(config: PortalConfig): String? {
        val normalized = config.normalized()
        val identity = when (normalized.kind) {
            PortalKind.STALKER -> normalized.macAddress
            PortalKind.XTREAM -> normalized.username
            else -> return null
        }
        if (normalized.baseUrl.isBlank() || identity.isBlank()) return null
        return buildString {
            append(normalized.kind.name)
            append('|')
            append(normalized.baseUrl.trimEnd(*charArrayOf()).lowercase(Locale.US))
            append('|')
            append(identity.lowercase(Locale.US))
        }
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
