/*
 * A resolved movie stream URL stored with its resolve time and portal.
 */
package com.evnenix.tv.main

internal data class CachedMovieStream(
    val url: String,
    val resolvedAtElapsedMs: Long,
    val portalUrl: String
)
