/*
 * Turns the announcement object of a license payload into at most one pending message, skipping
 * ids already saved as dismissed in shared preferences. Each call to offer sets or clears pending.
 * markDismissed records an id and clears pending when it matches.
 */
package com.evnenix.tv.main

import android.content.Context
import org.json.JSONObject

/**
 * Announcements carried inside license payloads.
 * offer() keeps the newest message the user has not dismissed yet.
 */
object Announcements {
    data class Message(
        val id: Int,
        val title: String,
        val message: String,
        val style: String,
        val link: String,
        val dismissible: Boolean,
    )

    private const val PREFS = "announcements"
    private const val KEY_DISMISSED = "dismissed_ids"
    private const val KEEP = 50

    @Volatile
    var pending: Message? = null
        private set

    @Volatile
    var shownThisLaunch: Int = 0

    fun offer(context: Context, json: JSONObject?) {
        json ?: return
        // A null payload or one without is_valid returns early and leaves any earlier pending
        // message in place.
        if (!json.has("is_valid")) return                     // payload carries no license status
        val announcement = json.optJSONObject("announcement")
        // optInt yields 0 for a missing id, which the id <= 0 check then rejects.
        val id = announcement?.optInt("id") ?: 0
        val msg = announcement?.optString("message")?.trim().orEmpty()
        if (announcement == null || id <= 0 || msg.isEmpty() || id.toString() in dismissed(context)) {
            pending = null
            return
        }
        pending = Message(
            id = id,
            title = announcement.optString("title").trim(),
            message = msg,
            style = announcement.optString("style").trim(),
            link = announcement.optString("link").trim().let { if (it.startsWith("https://", true)) it else "" },
            dismissible = announcement.optBoolean("dismissible", true),
        )
    }

    fun markDismissed(context: Context, id: Int) {
        // The set keeps stored order and a repeated id keeps its old slot, so with 50 stored a new
        // id drops the oldest.
        val all = (dismissed(context) + id.toString()).toList().takeLast(KEEP)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_DISMISSED, all.joinToString(",")).apply()
        if (pending?.id == id) pending = null
    }

    private fun dismissed(context: Context): Set<String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_DISMISSED, "").orEmpty()
            .split(',').filter { it.isNotBlank() }.toCollection(LinkedHashSet())
}
