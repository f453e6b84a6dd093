package com.evnenix.tv.main

import org.json.JSONObject

/**
 * Holds a pending licence move request, taken from the `move_request`
 * object of a server payload.
 */
object AccountMoveRequests {

    data class Pending(
        val pairId: String,
        val targetModel: String,
        val requestedAt: String
    ) {
        /**
         * Pair id plus request time, so a repeat request for the same pair yields a new key.
         */
        val key: String get() = "$pairId@$requestedAt"
    }

    /** Stores the payload's move request, or clears it when there is none with a pair id. */
    fun offer(payload: JSONObject?) {
        val req = payload?.optJSONObject("move_request")
        // A null payload, a missing object or a blank pair id all clear the pending request.
        pending = if (req != null && req.optString("pair_id").isNotBlank()) {
            Pending(
                pairId = req.optString("pair_id"),
                targetModel = req.optString("target_model"),
                requestedAt = req.optString("requested_at")
            )
        } else null
    }

    fun clear() { pending = null }

    @Volatile
    var pending: Pending? = null
        private set
}
