/*
 * Helpers for loading film posters with Glide, kept in a stateless object. They filter out poster
 * strings that are placeholders rather than addresses, attach request headers, and decide which
 * load failures are worth remembering. They also keep the caller's remembered-failure set bounded,
 * dropping the oldest entries first.
 */
package com.evnenix.tv.main

import android.net.Uri
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Locale

object MoviePosterSources {
    /**
     * Upper bound on remembered failed poster addresses, enforced by trimMoviePosterFailureCache.
     */
    const val POSTER_FAILURE_CACHE_LIMIT = 2048

    private val INVALID_POSTER_VALUES = setOf("false", "true", "0", "1", "null", "none", "undefined", "no", "yes")

    fun isUsableMoviePosterSource(rawValue: String): Boolean {
        val value = rawValue.trim()
        if (value.isBlank()) return false
        val normalized = value.lowercase(Locale.US)
        val lastSegment = Uri.parse(value).lastPathSegment
            ?.trim()
            ?.lowercase(Locale.US)
            .orEmpty()
        if (lastSegment.isNotBlank()) {
            return normalized !in INVALID_POSTER_VALUES && lastSegment !in INVALID_POSTER_VALUES
        }
        val cleaned = normalized
            .substringBefore('?')
            .substringBefore('#')
            .trimEnd('/')
        val fileLike = cleaned.substringAfterLast('/')
        return normalized !in INVALID_POSTER_VALUES && fileLike !in INVALID_POSTER_VALUES
    }

    fun buildPosterGlideUrl(url: String, headers: Map<String, String>): GlideUrl {
        val builder = LazyHeaders.Builder()
        // Blank header values are skipped, so no empty header is sent.
        headers.forEach { (key, value) ->
            if (value.isNotBlank()) builder.addHeader(key, value)
        }
        return GlideUrl(url, builder.build())
    }

    fun shouldCacheMoviePosterFailure(error: GlideException?): Boolean {
        val causes = error?.rootCauses.orEmpty()
        // A null error or one with no root causes is not cached, so the poster is tried again
        // later.
        if (causes.isEmpty()) return false
        // Only failures where every root cause is a missing file or an HTTP 404 count as not
        // found.
        val allAreNotFound = causes.all { cause ->
            cause is FileNotFoundException ||
                (cause is HttpException && cause.statusCode == 404)
        }
        return allAreNotFound || isUndecodableMoviePosterResponse(error)
    }

    fun isUndecodableMoviePosterResponse(error: GlideException?): Boolean {
        val causes = error?.rootCauses.orEmpty()
        // A failure with no IOException cause at all is taken as a response that could not be
        // decoded.
        return causes.isNotEmpty() && causes.none { it is IOException }
    }

    fun trimMoviePosterFailureCache(cache: LinkedHashSet<String>) {
        // LinkedHashSet iterates in insertion order, so the oldest addresses go first; with 2050
        // entries, the two oldest are removed.
        while (cache.size > POSTER_FAILURE_CACHE_LIMIT) {
            val iterator = cache.iterator()
            if (!iterator.hasNext()) return
            iterator.next()
            iterator.remove()
        }
    }
}
