package com.evnenix.tv.network

import java.util.Comparator
import kotlin.comparisons.compareValues
import org.json.JSONObject

// Entries whose status is "0" sort after all others.
class ExtractCmdsUrlCompareByStatus<T> : Comparator<T> {
    /**
     * Expects a Pair with a JSONObject first; a missing status counts as "1", not "0".
     */
    override fun compare(o1: T, o2: T): Int 
        = (if (((o1 as Pair<*, *>).first as JSONObject).optString("status", "1") == "0") 1 else 0).let { a -> (if (((o2 as Pair<*, *>).first as JSONObject).optString("status", "1") == "0") 1 else 0).let { b -> compareValues(a, b) } }
}
