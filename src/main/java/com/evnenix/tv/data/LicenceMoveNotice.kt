/*
 * Keeps the last licence move the backend reported, as a destination device name plus a move time
 * string, in private shared preferences. remember updates or clears the stored move from each
 * status payload. load turns the stored values back into a Move, or returns null when none is
 * stored.
 */
package com.evnenix.tv.data

import android.content.Context
import org.json.JSONObject

/**
 * Remembers a licence move reported by the backend.
 */
object LicenceMoveNotice {
    private const val PREFS = "evnenix_licence_move"
    private const val KEY_TO = "moved_to"
    private const val KEY_AT = "moved_at"

    data class Move(val deviceName: String, val movedAt: String)

    fun remember(context: Context, payload: JSONObject?) {
        /**
         * Payloads without a status field leave any stored move untouched.
         */
        if (payload == null || !payload.has("status")) return
        val destination = payload.optString("license_moved_to").trim()
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        /**
         * A status reply with an empty or missing destination means there is no move, so any
         * stored move is wiped.
         */
        if (destination.isEmpty()) {
            if (preferences.contains(KEY_TO)) preferences.edit().clear().apply()
            return
        }
        preferences.edit()
            .putString(KEY_TO, destination)
            .putString(KEY_AT, payload.optString("license_moved_at").trim())
            .apply()
    }

    fun load(context: Context): Move? {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val destination = preferences.getString(KEY_TO, "").orEmpty()
        // The move time may be empty, since only the destination decides whether a Move exists.
        if (destination.isEmpty()) return null
        return Move(destination, preferences.getString(KEY_AT, "").orEmpty())
    }
}
