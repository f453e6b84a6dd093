package com.evnenix.tv

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlaybackException
import java.util.Locale

/** Names the format of a stream this device cannot decode, so it is shown instead of retried. */
object UnsupportedVideo {

    /** "HEVC 3840×2160" and the like when [error] is an unsupported-format error, else null. */
    fun describe(error: PlaybackException): String? {
        val exo = error as? ExoPlaybackException
        val rendererRefused = exo != null && exo.type == ExoPlaybackException.TYPE_RENDERER &&
            exo.rendererFormat != null && exo.rendererFormatSupport != C.FORMAT_HANDLED
        val unsupportedCode = error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ||
            error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
        if (!rendererRefused && !unsupportedCode) return null
        val format = exo?.rendererFormat
            ?: return error.errorCodeName.removePrefix("ERROR_CODE_").replace('_', ' ').lowercase(Locale.US)
        return listOfNotNull(codecName(format), format.takeIf { it.width > 0 && it.height > 0 }?.let { "${it.width}\u00D7${it.height}" })
            .joinToString(" ")
    }

    private fun codecName(format: Format): String = when (format.sampleMimeType) {
        MimeTypes.VIDEO_H265 -> "HEVC"
        MimeTypes.VIDEO_H264 -> "H.264"
        MimeTypes.VIDEO_AV1 -> "AV1"
        MimeTypes.VIDEO_VP9 -> "VP9"
        MimeTypes.VIDEO_MPEG2 -> "MPEG-2"
        MimeTypes.VIDEO_DOLBY_VISION -> "Dolby Vision"
        MimeTypes.AUDIO_AC3 -> "AC-3"
        MimeTypes.AUDIO_E_AC3 -> "E-AC-3"
        MimeTypes.AUDIO_DTS -> "DTS"
        else -> format.codecs ?: format.sampleMimeType ?: "?"
    }
}
