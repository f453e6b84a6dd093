/*
 * Breaks ties of the primary comparator by title uppercased with Locale.US, so case alone never
 * reorders channels and "abc" precedes "BBC".
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.LiveChannel
import java.util.Locale

internal class MergeTitleTieComparator(
        private val primary: Comparator<LiveChannel>,
    ) : Comparator<LiveChannel> {
        override fun compare(a: LiveChannel, b: LiveChannel): Int {
            val c = primary.compare(a, b)
            if (c != 0) return c
            return compareValues(a.title.uppercase(Locale.US), b.title.uppercase(Locale.US))
        }
    }
