/*
 * Falls back to titles uppercased with Locale.US when the delegate returns 0, so equal numbers put
 * "alpha" before "Beta" regardless of case.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.LiveChannel

internal class OpenCategoryTitleTieComparator(private val delegate: Comparator<LiveChannel>) : Comparator<LiveChannel> {
    override fun compare(a: LiveChannel, b: LiveChannel): Int {
        val primary = delegate.compare(a, b)
        if (primary != 0) return primary
        return compareValues(a.title.uppercase(java.util.Locale.US), b.title.uppercase(java.util.Locale.US))
    }
}
