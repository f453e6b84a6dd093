/*
 * Pairs a resolved live stream URL with whether it came from a cache.
 */
package com.evnenix.tv.main

data class LiveStreamResolution(val url: String, val fromCache: Boolean)
