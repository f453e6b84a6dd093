package com.evnenix.tv.network

import java.util.Comparator
import kotlin.comparisons.compareValues
import org.json.JSONObject

/**
 * Lower priority numbers come first; a missing or non-numeric priority becomes Int.MAX_VALUE and
 * sorts last.
 */
class ExtractCmdsUrlThenByPriority<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int 
        = previous.compare(o1, o2)
            .takeIf { it != 0 } ?: compareValues(((o1 as Pair<*, *>).first as JSONObject).optString("priority").toIntOrNull() ?: Int.MAX_VALUE, ((o2 as Pair<*, *>).first as JSONObject).optString("priority").toIntOrNull() ?: Int.MAX_VALUE)
}
