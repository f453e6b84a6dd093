package com.evnenix.tv.main

import java.util.Locale

/** Orders poster candidates so the sharpest image is tried first. */
internal object PosterQuality {
    private val SIZE_IN_PATH = Regex("""/w(\d{2,4})/""")
    private val SIZE_IN_QUERY = Regex("""[?&](?:w|width|size)=(\d{2,4})""")

    /**
     * Candidates that name a width (an image-CDN "/w500/" path or a width query) go by that width,
     * largest first, and "original" beats any width; unsized candidates keep their order after
     * them, so the portal's own choice still comes before nothing.
     */
    fun withSharperFirst(urls: List<String>): List<String> =
        urls.withIndex()
            .sortedWith(compareByDescending<IndexedValue<String>> { sharpness(it.value) }.thenBy { it.index })
            .map { it.value }

    private fun sharpness(url: String): Int {
        val lower = url.lowercase(Locale.US)
        if ("/original/" in lower) return Int.MAX_VALUE
        SIZE_IN_PATH.find(lower)?.let { return it.groupValues[1].toInt() }
        SIZE_IN_QUERY.find(lower)?.let { return it.groupValues[1].toInt() }
        return 0
    }
}
