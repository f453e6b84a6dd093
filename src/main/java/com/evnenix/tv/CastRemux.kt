package com.evnenix.tv

import android.media.MediaCodec
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.ts.TsExtractor
import androidx.media3.muxer.FragmentedMp4Muxer
import androidx.media3.muxer.BufferInfo
import java.io.EOFException
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.ByteBuffer

// Remuxes an MPEG-TS stream into a fragmented MP4 without re-encoding: audio and video
// samples are copied over unchanged, every other track is drained and dropped.
object CastRemux {

    // How many samples may arrive while some tracks still lack a format before the muxer is
    // started with only the tracks that have one.
    private const val MAX_PENDING_SAMPLES = 400

    /** Remuxes [source], an MPEG-TS stream, into [out] as a fragmented MP4. */
    fun remux(source: InputStream, out: FileOutputStream) {
        val muxer = FragmentedMp4Muxer.Builder(out).build()
        val session = Session(muxer)
        val extractor = TsExtractor(1)
        extractor.init(session.output)
        // Length unknown and no seeking is done, so the seek map is ignored below.
        val input = DefaultExtractorInput(StreamReader(source), 0L, C.LENGTH_UNSET.toLong())
        val position = PositionHolder()
        var readFailed = true
        try {
            while (extractor.read(input, position) != Extractor.RESULT_END_OF_INPUT) {
            }
            readFailed = false
        } finally {
            // Finish and release even when reading failed, so what was already demuxed is
            // still written.
            val finished = runCatching { session.finish() }
            runCatching { extractor.release() }
            // A finishing failure is reported only when reading succeeded, so it does not hide
            // the reading failure.
            if (!readFailed) finished.getOrThrow()
        }
    }

    /** Feeds the input stream to the extractor. */
    private class StreamReader(private val source: InputStream) : DataReader {
        /**
         * InputStream returns -1 at end of stream, which is the value of C.RESULT_END_OF_INPUT.
         */
        override fun read(target: ByteArray, offset: Int, length: Int): Int =
            source.read(target, offset, length)
    }

    // -------------------------------------------------------------------------------------
    // The muxer session. Video and audio tracks reported by the extractor are muxed; every
    // other track is drained and dropped.
    // -------------------------------------------------------------------------------------
    private class Session(private val muxer: FragmentedMp4Muxer) {
        private val byId = LinkedHashMap<Int, TrackOutput>()
        private val tracks = ArrayList<MuxTrack>()
        private var started = false
        private var pending = 0

        val output: ExtractorOutput = object : ExtractorOutput {
            // The same id always gets the same output, so a track is never registered twice.
            override fun track(id: Int, type: Int): TrackOutput = byId.getOrPut(id) {
                when (type) {
                    C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO ->
                        MuxTrack(this@Session, type == C.TRACK_TYPE_VIDEO).also(tracks::add)
                    else -> DroppedTrack()
                }
            }
            override fun endTracks() {}
            override fun seekMap(seekMap: SeekMap) {}
        }

        fun started(): Boolean = started

        // Tracks are added to the muxer once every track has a format, once too many samples
        // have arrived without that happening, or when forced.
        fun maybeStart(force: Boolean) {
            if (started) return
            val ready = tracks.filter { it.format != null }
            if (ready.isEmpty()) return
            if (!force && ready.size < tracks.size) {
                // Counts only calls made while at least one track has a format and another does
                // not. Each new sample in that state moves the count closer to a forced start.
                if (++pending < MAX_PENDING_SAMPLES) return
                AppLogging.w(TAG, "remux_started_without_all_tracks described=${ready.size}/${tracks.size}")
            }
            // Video tracks are added first.
            for (track in ready.sortedByDescending { it.isVideo }) {
                val format = track.format ?: continue
                AppLogging.i(TAG, "remux_add_track ${format.sampleMimeType} ${format.width}x${format.height}")
                // A refused track keeps a null token: its samples are still counted but never
                // written.
                track.token = runCatching { muxer.addTrack(format) }
                    .onFailure { AppLogging.w(TAG, "remux_track_refused ${format.sampleMimeType} ${it.message}") }
                    .getOrNull()
            }
            started = true
            // Held samples are sent track by track, not interleaved by time.
            for (track in tracks) track.flush()
        }

        fun write(track: MuxTrack, sample: ByteBuffer, info: MediaCodec.BufferInfo) {
            val token = track.token ?: return
            runCatching { muxer.writeSampleData(token, sample, BufferInfo(info.presentationTimeUs, info.size, info.flags)) }
                .onFailure {
                    // The track is not written to again after a failure.
                    AppLogging.w(TAG, "remux_write_failed ${it.message} cause=${it.cause}")
                    track.token = null
                }
        }

        fun finish() {
            // Start with whatever tracks have a format, so held samples are still written.
            maybeStart(force = true)
            // maybeStart returns at once when already started, so held samples are flushed here
            // too.
            for (track in tracks) track.flush()
            for (track in tracks) AppLogging.i(
                TAG, "remux_track_done video=${track.isVideo} samples=${track.written} dropped=${track.dropped} lastUs=${track.lastUs}",
            )
            // Failures while closing reach remux, which decides whether to report them.
            muxer.close()
        }
    }

    // One per audio or video track in the stream. Sample bytes are gathered in a growing
    // buffer; samples completed before the muxer starts are held in a list until it does.
    private class MuxTrack(private val session: Session, val isVideo: Boolean) : TrackOutput {
        var format: Format? = null
            private set
        var token: Int? = null
        var written = 0
        var dropped = 0
        var lastUs = 0L
        private var buffer = ByteArray(256 * 1024)
        private var length = 0
        private val waiting = ArrayList<Waiting>()
        private val info = MediaCodec.BufferInfo()

        override fun format(format: Format) {
            this.format = format
        }

        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
            ensureRoom(this.length + length)
            val read = input.read(buffer, this.length, length)
            if (read == C.RESULT_END_OF_INPUT) {
                if (!allowEndOfInput) throw EOFException()
                return C.RESULT_END_OF_INPUT
            }
            this.length += read
            return read
        }

        override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
            ensureRoom(this.length + length)
            data.readBytes(buffer, this.length, length)
            this.length += length
        }

        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
            // The sample ends offset bytes before the end of the buffered data. For example, with
            // length 1000, size 300 and offset 100 the sample is bytes 600 to 899, and bytes 900
            // to 999 already belong to the next sample.
            val start = length - offset - size
            // The second test is true only when offset is negative.
            if (start < 0 || length - offset > length) {
                // The sample does not lie within the buffered bytes: discard them.
                dropped++
                length = 0
                return
            }
            // A separate buffer per sample, because held samples must outlive the reused gather
            // buffer.
            val payload = ByteBuffer.allocate(size)
            payload.put(buffer, start, size)
            payload.flip()
            // Moves the bytes after this sample to the front of the buffer, so the payload must be
            // copied out before this call. In the example above, 100 bytes remain and length
            // becomes 100.
            keepFrom(length - offset)
            session.maybeStart(force = false)
            if (session.started()) send(payload, timeUs, flags)
            else waiting.add(Waiting(payload, timeUs, flags))
        }

        /** Writes what was held back while the muxer was still being set up. */
        fun flush() {
            for (sample in waiting) send(sample.data, sample.timeUs, sample.flags)
            waiting.clear()
        }

        /** Counts the sample and hands it to the muxer; only the key-frame flag is passed on. */
        private fun send(sample: ByteBuffer, timeUs: Long, flags: Int) {
            // Counts every sample handed over, including those of tracks with no token, so the
            // logged count can exceed what reached the muxer.
            written++
            lastUs = timeUs
            if (token == null) return
            info.set(0, sample.remaining(), timeUs, flags and C.BUFFER_FLAG_KEY_FRAME)
            session.write(this, sample, info)
        }

        private fun keepFrom(from: Int) {
            if (from <= 0) return
            val remaining = length - from
            if (remaining > 0) System.arraycopy(buffer, from, buffer, 0, remaining)
            length = maxOf(remaining, 0)
        }

        private fun ensureRoom(needed: Int) {
            if (needed <= buffer.size) return
            var size = buffer.size
            // Doubles until the need fits. For example, 600 KiB needed from 256 KiB gives 1 MiB.
            while (size < needed) size *= 2
            buffer = buffer.copyOf(size)
        }
    }

    // Drains tracks that are not muxed. Their data is read into a reused scratch buffer and
    // discarded.
    private class DroppedTrack : TrackOutput {
        private val scratch = ByteArray(4096)

        override fun format(format: Format) {}

        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
            // Reads at most one scratch buffer per call. The extractor calls again for the rest,
            // since a short read is allowed.
            val read = input.read(scratch, 0, minOf(length, scratch.size))
            if (read == C.RESULT_END_OF_INPUT && !allowEndOfInput) throw EOFException()
            return read
        }

        override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
            data.skipBytes(length)
        }

        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {}
    }

    /** A sample that arrived before the muxer was started. */
    private class Waiting(val data: ByteBuffer, val timeUs: Long, val flags: Int)

    private const val TAG = "CastRemux"
}
