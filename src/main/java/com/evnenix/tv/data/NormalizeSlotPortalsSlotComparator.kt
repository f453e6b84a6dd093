/*
 * Orders ServerPortal items by ascending slot; every compared element must be a ServerPortal.
 */
package com.evnenix.tv.data

import com.evnenix.tv.model.ServerPortal

class NormalizeSlotPortalsSlotComparator<T> : Comparator<T> {
    override fun compare(a: T?, b: T?): Int = (a as ServerPortal).slot.compareTo((b as ServerPortal).slot)
}
