/*
 * Rewrites a fragmented MP4 byte stream into an output stream as it arrives, reading one top-level
 * box at a time. Movie fragments (moof) are buffered and passed to patchFragment, which rebuilds
 * each track fragment through patchTrack and then shiftDataOffsets; every other box is streamed
 * through a 64 KiB buffer. Across the whole call the per-track decode-time map and the running
 * count of inserted bytes carry state from one fragment to the next. Copying stops without an
 * error at end of input, after a long stall, or at a box size that cannot be parsed.
 */
package com.evnenix.tv

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Copies a growing fragmented MP4 stream, inserting a version-1 `tfdt` box
 * after every `tfhd`. Each `tfdt` carries the running decode time of its
 * track, summed from the sample durations of the earlier `trun` boxes. Base
 * data offsets in `tfhd` are moved by the bytes inserted before them, and moof-relative `trun`
 * data offsets by the bytes inserted into their moof.
 * All other boxes are copied unchanged.
 */
object CastMp4Timeline {
    /**
     * A compact box header: a 32-bit size followed by a 4-byte type.
     */
    private const val HEADER = 8
    /**
     * 20 bytes in all: the header, version and flags, then a 64-bit decode time.
     */
    private const val TFDT_SIZE = 8 + 4 + 8

    /**
     * The hasMore callback lets reads wait on a source that is still being written, instead of
     * treating an empty read as the end.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun copyAddingDecodeTimes(
        source: InputStream,
        out: OutputStream,
        hasMore: () -> Boolean,
    ) {
        // Maps a track ID to the summed sample durations seen so far; a track seen for the first
        // time starts at 0.
        val decodeTimeByTrack = LinkedHashMap<Long, Long>()
        // Counts the bytes added to the output before the current moof, which absolute base data
        // offsets must move by.
        var droppedBeforeThisFragment = 0L
        val header = ByteArray(HEADER)
        val buffer = ByteArray(65536)
        while (readFully(source, header, HEADER, hasMore)) {
            var size = readUInt32(header, 0)
            val headerSize: Long
            // A size of 1 means a 64-bit largesize follows the type field.
            val largesize = if (size == 1L) {
                headerSize = 16
                ByteArray(8).also { if (!readFully(source, it, 8, hasMore)) return }
            } else {
                headerSize = 8
                null
            }
            if (size == 1L) size = readUInt64(largesize!!, 0)
            // Size 0 (box runs to end of file) and sizes below their own header end the copy; the
            // output written so far stays.
            if (size == 0L || size < headerSize) return
            val type = String(header, 4, 4, Charsets.ISO_8859_1)
            val body = size - headerSize
            // Only moofs with bodies from 1 byte to 4 MiB are buffered and rewritten; any other
            // moof passes through unchanged.
            if (type == "moof" && body in 1..4194304) {
                val moof = ByteArray(body.toInt())
                if (!readFully(source, moof, moof.size, hasMore)) return
                val retimed = patchFragment(moof, droppedBeforeThisFragment, decodeTimeByTrack)
                // For example, a 1000-byte moof body with two trafs grows by 40 bytes, so the
                // written size is 8 + 1040 = 1048.
                writeUInt32(out, HEADER + retimed.size)
                out.write(header, 4, 4)
                out.write(retimed)
                // Everything after this moof now sits this many bytes later.
                droppedBeforeThisFragment += retimed.size - body
            } else {
                // The header is written as read, including any largesize, and the body is streamed
                // so a large mdat is never held in memory.
                out.write(header)
                if (largesize != null) out.write(largesize)
                var remaining = body
                while (remaining > 0) {
                    val chunk = minOf(remaining, buffer.size.toLong()).toInt()
                    if (!readFully(source, buffer, chunk, hasMore)) return
                    out.write(buffer, 0, chunk)
                    remaining -= chunk
                }
            }
            // Flushing after each box hands complete boxes to the reader without waiting for more
            // input.
            out.flush()
        }
    }

    private fun patchFragment(
        body: ByteArray,
        droppedBeforeThisFragment: Long,
        decodeTimeByTrack: MutableMap<Long, Long>,
    ): ByteArray {
        // Trafs are counted first because the shift covers every tfdt in this moof; e.g. 40
        // earlier bytes and two trafs give a shift of 80.
        val traf = boxesOf(body, 0, body.size).count { it.type == "traf" }
        if (traf == 0) return body
        // Base data offsets move by the bytes added so far plus one tfdt per
        // traf in this moof.
        val shift = droppedBeforeThisFragment + TFDT_SIZE * traf

        val out = ByteArrayOutputStream(body.size + TFDT_SIZE * traf)
        var first = true
        for (box in boxesOf(body, 0, body.size)) {
            if (box.type != "traf") {
                out.write(body, box.start, box.end - box.start)
                continue
            }
            // The first traf is flagged because shiftDataOffsets treats later trafs differently.
            out.write(shiftDataOffsets(patchTrack(body, box, shift, decodeTimeByTrack), TFDT_SIZE.toLong() * traf, first))
            first = false
        }
        return out.toByteArray()
    }

    /** Moves moof-relative trun data offsets in a rebuilt traf by the bytes added to its moof. */
    private fun shiftDataOffsets(traf: ByteArray, by: Long, first: Boolean): ByteArray {
        // Children start after the 8-byte header, which patchTrack always writes in compact form.
        val boxes = boxesOf(traf, HEADER, traf.size)
        val tfhd = boxes.firstOrNull { it.type == "tfhd" } ?: return traf
        val flags = readUInt32(traf, tfhd.contentStart)
        // Trun offsets are left alone when tfhd carries an explicit base data offset (already
        // moved in patchTrack), and in later trafs unless default-base-is-moof (0x020000) is set.
        if (flags and 0x000001L != 0L || (!first && flags and 0x020000L == 0L)) return traf
        for (trun in boxes) {
            // Flag 0x1 means a data offset follows the version, flags and sample count; only its
            // low 32 bits are written back.
            if (trun.type == "trun" && readUInt32(traf, trun.contentStart) and 0x000001L != 0L)
                writeUInt32(traf, trun.contentStart + 8, readUInt32(traf, trun.contentStart + 8) + by)
        }
        return traf
    }

    private fun patchTrack(
        body: ByteArray,
        traf: Box,
        shift: Long,
        decodeTimeByTrack: MutableMap<Long, Long>,
    ): ByteArray {
        // A traf without a tfhd is counted under track 0.
        var trackId = 0L
        var duration = 0L
        for (box in boxesOf(body, traf.contentStart, traf.end)) {
            when (box.type) {
                "tfhd" -> trackId = readUInt32(body, box.contentStart + 4)
                "trun" -> duration += durationOf(body, box)
            }
        }
        // The tfdt gets the time before this fragment; e.g. two 1024-tick samples give 0 here and
        // 2048 for that track's next fragment.
        val decodeTime = decodeTimeByTrack[trackId] ?: 0L
        decodeTimeByTrack[trackId] = decodeTime + duration

        val rebuilt = ByteArrayOutputStream(traf.end - traf.start + TFDT_SIZE)
        // A size placeholder, filled in once the rebuilt length is known.
        writeUInt32(rebuilt, 0)
        rebuilt.write("traf".toByteArray(Charsets.ISO_8859_1))
        for (box in boxesOf(body, traf.contentStart, traf.end)) {
            if (box.type != "tfhd") {
                rebuilt.write(body, box.start, box.end - box.start)
                continue
            }
            // Work on a copy so `body` stays untouched.
            val tfhd = body.copyOfRange(box.start, box.end)
            // base-data-offset-present: move the offset by the inserted bytes.
            if ((readUInt32(tfhd, 8) and 0x000001L) != 0L && tfhd.size >= 24)
                // The base data offset sits after the 8-byte header, version/flags and track ID;
                // the size check guards short boxes.
                writeUInt64(tfhd, 16, readUInt64(tfhd, 16) + shift)
            rebuilt.write(tfhd)
            // The track's decode time before this fragment.
            rebuilt.write(tfdtBox(decodeTime))
        }
        val result = rebuilt.toByteArray()
        writeUInt32(result, 0, result.size.toLong())
        return result
    }

    private fun durationOf(body: ByteArray, trun: Box): Long {
        val flags = readUInt32(body, trun.contentStart)
        // A trun without per-sample durations adds nothing to the track's decode time.
        if (flags and 0x000100L == 0L) return 0  // no per-sample durations
        // After the count come the optional data offset and first-sample flags, then per-sample
        // records whose width depends on flags 0x100, 0x200, 0x400 and 0x800.
        val samples = readUInt32(body, trun.contentStart + 4).toInt()
        var at = trun.contentStart + 8
        if (flags and 0x000001L != 0L) at += 4  // data-offset
        if (flags and 0x000004L != 0L) at += 4  // first-sample-flags
        var duration = 0L
        repeat(samples) {
            // With flags 0x301, for example, records start at contentStart + 12 and are 8 bytes
            // each.
            if (at + 4 > trun.end) return duration  // malformed; keep what we have
            duration += readUInt32(body, at)
            at += 4
            if (flags and 0x000200L != 0L) at += 4  // sample-size
            if (flags and 0x000400L != 0L) at += 4  // sample-flags
            if (flags and 0x000800L != 0L) at += 4  // composition-time-offset
        }
        return duration
    }

    /** A version-1 tfdt with a 64-bit baseMediaDecodeTime. */
    private fun tfdtBox(baseMediaDecodeTime: Long): ByteArray {
        val box = ByteArray(TFDT_SIZE)
        writeUInt32(box, 0, TFDT_SIZE.toLong())
        "tfdt".toByteArray(Charsets.ISO_8859_1).copyInto(box, 4)
        // Version 1 selects the 64-bit time field; the flag bytes stay zero from the array's
        // initial contents.
        box[8] = 1  // version 1, flags 0
        writeUInt64(box, 12, baseMediaDecodeTime)
        return box
    }

    /**
     * Offsets into the parsed array: start is the header, contentStart follows the 8- or 16-byte
     * header, end is exclusive.
     */
    private class Box(val type: String, val start: Int, val contentStart: Int, val end: Int)

    /**
     * Lists consecutive sibling boxes in [startAt, to), stopping at the first box whose size is
     * below its header or runs past `to`.
     */
    private fun boxesOf(data: ByteArray, startAt: Int, to: Int): List<Box> {
        val boxes = ArrayList<Box>()
        var at = startAt
        while (at + HEADER <= to) {
            var size = readUInt32(data, at)
            var headerSize = HEADER
            if (size == 1L) {
                if (at + 16 > to) break
                size = readUInt64(data, at + HEADER)
                headerSize = 16
            }
            if (size < headerSize || at + size > to) break
            boxes += Box(String(data, at + 4, 4, Charsets.ISO_8859_1), at, at + headerSize, (at + size).toInt())
            at += size.toInt()
        }
        return boxes
    }

    /** Reads `count` bytes. While no data arrives and [hasMore] holds, waits
     *  in 100 ms steps, giving up after 600 empty reads in a row. */
    private fun readFully(source: InputStream, target: ByteArray, count: Int, hasMore: () -> Boolean): Boolean {
        // The stall counter resets on any progress, so 600 sleeps of 100 ms allow about a minute
        // of silence between bytes; if hasMore is false, the first empty read fails.
        var read = 0
        var stalled = 0
        while (read < count) {
            val n = source.read(target, read, count - read)
            if (n > 0) {
                read += n
                stalled = 0
            } else if (hasMore() && stalled++ < 600) {
                Thread.sleep(100)
            } else {
                return false
            }
        }
        return true
    }

    /**
     * Big-endian unsigned 32-bit value, widened to Long so values above 2^31 stay positive.
     */
    private fun readUInt32(data: ByteArray, at: Int): Long =
        ((data[at].toLong() and 0xFF) shl 24) or
            ((data[at + 1].toLong() and 0xFF) shl 16) or
            ((data[at + 2].toLong() and 0xFF) shl 8) or
            (data[at + 3].toLong() and 0xFF)

    private fun readUInt64(data: ByteArray, at: Int): Long {
        var value = 0L
        for (i in 0 until 8) value = (value shl 8) or (data[at + i].toLong() and 0xFF)
        return value
    }

    /**
     * Writes only the low 32 bits, big-endian.
     */
    private fun writeUInt32(data: ByteArray, at: Int, value: Long) {
        data[at] = (value ushr 24).toByte()
        data[at + 1] = (value ushr 16).toByte()
        data[at + 2] = (value ushr 8).toByte()
        data[at + 3] = value.toByte()
    }

    private fun writeUInt64(data: ByteArray, at: Int, value: Long) {
        for (i in 0 until 8) data[at + i] = (value ushr (56 - 8 * i)).toByte()
    }

    private fun writeUInt32(out: OutputStream, value: Int) {
        out.write((value ushr 24) and 0xFF)
        out.write((value ushr 16) and 0xFF)
        out.write((value ushr 8) and 0xFF)
        out.write(value and 0xFF)
    }

    private fun writeUInt32(out: ByteArrayOutputStream, value: Int) {
        out.write((value ushr 24) and 0xFF)
        out.write((value ushr 16) and 0xFF)
        out.write((value ushr 8) and 0xFF)
        out.write(value and 0xFF)
    }
}
