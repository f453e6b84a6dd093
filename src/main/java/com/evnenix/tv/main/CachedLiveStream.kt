/*
 * A resolved live stream URL stored with its elapsed resolve time.
 */
package com.evnenix.tv.main

internal data class CachedLiveStream(
    val url: String,
    val resolvedAtElapsedMs: Long
)
