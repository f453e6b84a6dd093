/*
 * Sorts channels ascending by number parsed as Int; a number like "12b" fails to parse, maps to
 * Int.MAX_VALUE and goes last.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.LiveChannel

internal class OpenCategoryChannelNumberComparator : Comparator<LiveChannel> {
        override fun compare(a: LiveChannel, b: LiveChannel): Int {
            val na = a.number.toIntOrNull() ?: Int.MAX_VALUE
            val nb = b.number.toIntOrNull() ?: Int.MAX_VALUE
            return compareValues(na, nb)
        }
    }
