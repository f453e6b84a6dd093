/*
 * Enumerates where focus may go in the series dialog, with NONE meaning no target.
 */
package com.evnenix.tv.main

internal enum class SeriesFocusTarget {
    NONE,
    CONTINUE,
    SEASON,
    CONTENT,
}
