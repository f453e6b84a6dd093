package com.evnenix.tv.main

import org.json.JSONArray

/**
 * The server-supplied list of pending device sign-in requests, and whether the server has
 * reset this device's PIN.
 */
internal object ParentalApprovals {

    data class Request(val id: String, val deviceName: String, val requestedAt: String)

    @Volatile
    var pending: List<Request> = emptyList()
        private set

    /** Set when the server reports a reset; cleared by the caller once it has been handled. */
    @Volatile
    var resetNotice: Boolean = false

    /** Replaces the list from a JSON array of requests; entries without an id are skipped. */
    fun update(array: JSONArray?) {
        val out = mutableListOf<Request>()
        if (array != null) {
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                // A missing or blank id drops the whole entry; other fields may be empty.
                val id = obj.optString("id").takeIf { it.isNotBlank() } ?: continue
                out.add(
                    Request(
                        id = id,
                        deviceName = obj.optString("device_name"),
                        requestedAt = obj.optString("requested_at")
                    )
                )
            }
        }
        // A null array clears the list. The list is swapped whole, never mutated, so readers on
        // other threads see either old or new.
        pending = out
    }

    /** Drops one request from the local list. */
    fun remove(id: String) {
        // An unknown id leaves the list unchanged; every entry with the same id is dropped.
        pending = pending.filterNot { it.id == id }
    }

    /** Records that the server reported a reset. */
    fun noteResetFromServer() {
        resetNotice = true
    }
}
