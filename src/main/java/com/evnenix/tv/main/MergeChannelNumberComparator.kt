/*
 * Orders channels ascending by number parsed as Int; unparsable numbers such as "7a" sort last,
 * tied with each other.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.LiveChannel

internal class MergeChannelNumberComparator : Comparator<LiveChannel> {
        override fun compare(a: LiveChannel, b: LiveChannel): Int {
            val na = a.number.toIntOrNull() ?: Int.MAX_VALUE
            val nb = b.number.toIntOrNull() ?: Int.MAX_VALUE
            return compareValues(na, nb)
        }
    }
