package com.evnenix.tv.network

import com.evnenix.tv.model.LiveChannel
import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Numeric order, so "9" precedes "10"; non-numeric numbers sort last, tied.
 */
class NormalizeChannelsCompareByNumber<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int 
        = compareValues((o1 as LiveChannel).number.toIntOrNull() ?: Int.MAX_VALUE, (o2 as LiveChannel).number.toIntOrNull() ?: Int.MAX_VALUE)
}
