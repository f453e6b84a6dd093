package com.evnenix.tv

import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

/**
 * Remembers video decoders that failed to decode under a playback key, so
 * the codec selector for that key can skip them when the player picks a
 * decoder again.
 */
object FailedDecoders {

    // prep-key -> bad decoder names, kept in memory.
    private val byKey = HashMap<String, MutableSet<String>>()

    /**
     * Records the decoder that raised [error] under prep-key [key] and
     * returns its name, or null if the error is not a video decoding
     * failure with a known decoder, or that decoder was already recorded.
     * The codec name comes from the `MediaCodecDecoderException` raised
     * inside the decoder.
     */
    fun note(key: String, error: Throwable): String? {
        val exo = error as? ExoPlaybackException ?: return null
        if (exo.type != ExoPlaybackException.TYPE_RENDERER) return null
        if (exo.errorCode != PlaybackException.ERROR_CODE_DECODING_FAILED) return null
        if (!MimeTypes.isVideo(exo.rendererFormat?.sampleMimeType)) return null
        // Only a MediaCodecDecoderException carries codecInfo. Any other cause gives no decoder
        // name, so nothing is recorded.
        val mce = exo.cause as? MediaCodecDecoderException ?: return null
        val name = mce.codecInfo?.name ?: return null
        // add() is false for a name already in the set, so a repeated failure of the same decoder
        // returns null. byKey is shared with selectorFor, so both use the same lock.
        synchronized(this) { return byKey.getOrPut(key) { HashSet() }.add(name).let { if (it) name else null } }
    }

    /**
     * Selector that filters out decoders known-bad for [key] before
     * delegating to ExoPlayer's default. Returns a full list if filtering
     * would leave nothing.
     */
    fun selectorFor(key: String): MediaCodecSelector =
        MediaCodecSelector { mime, requiresSecure, requiresTunneling ->
            val defaults = MediaCodecSelector.DEFAULT.getDecoderInfos(
                mime, requiresSecure, requiresTunneling,
            )
            // toSet() copies the names under the lock, so the filter below works on a snapshot
            // that a concurrent note() cannot change.
            val bad = synchronized(this) { byKey[key]?.toSet() }.orEmpty()
            if (bad.isEmpty()) defaults
            else defaults.filterNot { it.name in bad }.ifEmpty { defaults }
        }
}
