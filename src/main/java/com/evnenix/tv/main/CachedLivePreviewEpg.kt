/*
 * Live preview EPG text stored with the elapsed time it was fetched.
 */
package com.evnenix.tv.main

internal data class CachedLivePreviewEpg(
    val metaText: CharSequence,
    val fetchedAtElapsedMs: Long
)
