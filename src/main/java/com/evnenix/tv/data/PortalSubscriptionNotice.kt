/*
 * Holds subscription messages per portal base URL in a concurrent in-memory map, so they last only
 * while the process runs. URLs are trimmed and lowercased, so " Host/" and "host/" share an entry;
 * a blank URL is ignored.
 */
package com.evnenix.tv.data

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object PortalSubscriptionNotice {
    private val messages = ConcurrentHashMap<String, String>()

    fun set(baseUrl: String, message: String?) {
        val key = keyFor(baseUrl) ?: return
        // A null or blank message removes the entry.
        if (message.isNullOrBlank()) {
            messages.remove(key)
        } else {
            messages[key] = message
        }
    }

    fun messageFor(baseUrl: String): String? = keyFor(baseUrl)?.let { messages[it] }

    private fun keyFor(baseUrl: String): String? =
        baseUrl
            .trim()
            .trimEnd(*charArrayOf())
            .lowercase(Locale.US)
            .ifBlank { null }
}
