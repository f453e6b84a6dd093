package com.evnenix.tv

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.ReadableByteChannel
import java.nio.channels.WritableByteChannel

/**
 * A bounded byte ring backed by a file of [capacity] bytes.
 *
 * One thread writes through [output] (or its channel) while another reads through [input]. A write
 * blocks while it would overrun bytes the reader has not consumed yet. Only committed bytes are
 * readable: everything up to [writeEnd] once the writer closes, or once it seeks back to the end
 * after seeking behind it. A reader waiting on a silent writer throws after [READ_IDLE_MS].
 */
internal class CastRingFile(
    private val file: File,
    private val capacity: Long,
) : Closeable {
    /**
     * The file is sized to the full capacity up front, so every slot seek from position % capacity
     * lands inside it.
     */
    private val raf = RandomAccessFile(file, "rw").apply { setLength(capacity) }
    private val lock = Object()
    private var writeEnd = 0L   // bytes that exist overall (the furthest write position)
    private var committed = 0L  // bytes that may be read
    private var position = 0L   // the writer's cursor — may sit behind writeEnd after a seek
    private var readPosition = 0L
    private var readerClosed = false
    private var writerClosed = false

    /** Write-only channel over the ring; seeking back to the end commits everything written. */
    private val channel: FileChannel = object : FileChannel() {
        // This is the writer's cursor, which may sit behind size() after a seek back.
        override fun position() = synchronized(lock) { position }

        override fun position(newPosition: Long): FileChannel {
            seekTo(newPosition)
            return this
        }

        override fun size() = synchronized(lock) { writeEnd }

        override fun write(src: ByteBuffer): Int {
            val length = src.remaining()
            if (length <= 0) return 0
            if (src.hasArray()) {
                // This writes straight from the backing array. The start is arrayOffset plus
                // position, because the buffer may be a slice of a larger array.
                writeBytes(src.array(), src.arrayOffset() + src.position(), length)
                // writeBytes does not touch the buffer, so the consumed bytes are marked here to
                // honour the channel contract.
                src.position(src.position() + length)
            } else {
                val bytes = ByteArray(length)
                src.get(bytes)
                writeBytes(bytes, 0, length)
            }
            return length
        }

        override fun write(srcs: Array<ByteBuffer>, offset: Int, length: Int): Long {
            var written = 0L
            // Each write blocks until its whole buffer is in the ring, so the total always equals
            // the bytes remaining across the range.
            for (i in offset until offset + length) written += write(srcs[i])
            return written
        }

        // Only sequential writes and seeks are supported.
        override fun read(dst: ByteBuffer, position: Long): Int =
            throw UnsupportedOperationException("ring is write-only here")
        override fun read(dst: ByteBuffer): Int =
            throw UnsupportedOperationException("ring is write-only here")
        override fun read(dsts: Array<ByteBuffer>, offset: Int, length: Int): Long =
            throw UnsupportedOperationException("ring is write-only here")
        override fun write(src: ByteBuffer, position: Long): Int =
            throw UnsupportedOperationException("positional write")
        override fun truncate(size: Long): FileChannel =
            throw UnsupportedOperationException("truncate")
        override fun transferTo(position: Long, count: Long, target: WritableByteChannel): Long =
            throw UnsupportedOperationException("transferTo")
        override fun transferFrom(src: ReadableByteChannel, position: Long, count: Long): Long =
            throw UnsupportedOperationException("transferFrom")
        override fun map(mode: FileChannel.MapMode, position: Long, size: Long): MappedByteBuffer =
            throw UnsupportedOperationException("map")
        override fun lock(position: Long, size: Long, shared: Boolean): FileLock =
            throw UnsupportedOperationException("lock")
        override fun tryLock(position: Long, size: Long, shared: Boolean): FileLock =
            throw UnsupportedOperationException("tryLock")
        override fun force(metaData: Boolean) = Unit
        // Closing the channel closes the writer side, the same as closing output.
        override fun implCloseChannel() = closeWriter()
    }

    /** Stream view of the writer side; closing it closes the writer. */
    val output = object : FileOutputStream(file, true) {
        // Only the low 8 bits of b are kept, as OutputStream.write(int) requires.
        override fun write(b: Int) = writeBytes(byteArrayOf(b.toByte()), 0, 1)
        override fun write(b: ByteArray) = writeBytes(b, 0, b.size)
        override fun write(b: ByteArray, off: Int, len: Int) = writeBytes(b, off, len)
        // Callers asking the stream for its channel get the ring channel, not the appended file
        // descriptor.
        override fun getChannel(): FileChannel = channel
        override fun close() {
            closeWriter()
            // This releases the descriptor the stream opened. Append mode matters because opening
            // without it would truncate the file that raf already sized.
            super.close()
        }
    }

    val input = object : InputStream() {
        override fun read(): Int {
            val one = ByteArray(1)
            // The byte is masked to 0..255 so a stored 0xFF is not mistaken for the -1 end marker.
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int) = readBytes(b, off, len)

        // Closing the reader ends pending reads and makes further writes fail.
        override fun close() = closeReader()
    }

    private fun writeBytes(b: ByteArray, off: Int, len: Int) {
        if (len <= 0) return
        synchronized(lock) {
            waitForRoom(len)
            var written = 0
            while (written < len) {
                // The write wraps at the file end. With capacity 100, position 95 and len 10, it
                // writes 5 bytes at slot 95, then 5 at slot 0.
                val slot = position % capacity
                val chunk = minOf((len - written).toLong(), capacity - slot).toInt()
                raf.seek(slot)
                raf.write(b, off + written, chunk)
                position += chunk
                written += chunk
            }
            // writeEnd only ever grows. Plain writes never advance committed, so nothing is
            // readable until a seek back to the end or a close.
            if (position > writeEnd) writeEnd = position
            lock.notifyAll()  // wake any waiting reader
        }
    }

    private fun waitForRoom(len: Int) {
        while (true) {
            if (readerClosed) throw IOException("television gone")
            // The ring must hold everything from the reader up to the furthest byte this write reaches
            if (maxOf(writeEnd, position + len) - readPosition <= capacity) return
            // Writing past the reader would overwrite data never sent; with the reader caught up on
            // everything committed, no room can ever free up
            if (readPosition >= committed) {
                throw IOException("fragment larger than the ring ($capacity bytes)")
            }
            // The timed wait rechecks readerClosed and room even if a notify is missed.
            lock.wait(1_000)
        }
    }

    private fun seekTo(to: Long) {
        synchronized(lock) {
            if (to < 0 || to > writeEnd) throw IOException("seek to $to outside the $writeEnd bytes written")
            // Anything trailing the last capacity bytes has already been overwritten in the file
            if (to < writeEnd - capacity) throw IOException("seek to $to behind the ring")
            // Bytes before readPosition were already sent, so a write there could never be read
            if (to < readPosition) throw IOException("seek to $to behind the $readPosition bytes already read")
            // Returning to the end after seeking back completes everything written so far
            if (to == writeEnd && position < writeEnd) {
                committed = writeEnd
                lock.notifyAll()
            }
            // Any later write lands behind writeEnd and overwrites bytes already in the ring.
            position = to
        }
    }

    private fun readBytes(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        synchronized(lock) {
            // The deadline is fixed once per call, so waking without data does not extend it.
            val deadline = System.currentTimeMillis() + READ_IDLE_MS
            while (!readerClosed) {
                val unread = committed - readPosition
                if (unread > 0) {
                    val slot = readPosition % capacity
                    // A read stops at the file end, so it never crosses the wrap. Callers get at
                    // most capacity - slot bytes per call.
                    val chunk = minOf(len.toLong(), unread, capacity - slot).toInt()
                    raf.seek(slot)
                    raf.readFully(b, off, chunk)
                    readPosition += chunk
                    lock.notifyAll()  // room opened for the writer
                    return chunk
                }
                // Orderly end: the writer closed and everything it wrote has been sent
                if (writerClosed) return -1
                // Give up when the writer has produced nothing readable for READ_IDLE_MS
                if (System.currentTimeMillis() >= deadline) {
                    throw IOException("rewrap produced nothing for ${READ_IDLE_MS / 1000} s")
                }
                lock.wait(500)
            }
            // A closed reader ends its own reads as end of stream rather than as an error.
            return -1
        }
    }

    private fun closeWriter() {
        synchronized(lock) {
            if (!writerClosed) {
                writerClosed = true
                // Closing commits everything, including bytes written while the cursor sat behind
                // writeEnd.
                committed = writeEnd
                lock.notifyAll()
            }
        }
    }

    private fun closeReader() {
        synchronized(lock) {
            readerClosed = true
            lock.notifyAll()
        }
    }

    override fun close() {
        // The reader is closed first so a blocked write throws. Closing the writer then lets
        // output.close() below repeat it harmlessly, because of the writerClosed flag.
        closeReader()
        closeWriter()
        // Each step swallows its failure so the remaining steps still run.
        runCatching { raf.close() }
        runCatching { output.close() }
        runCatching { file.delete() }
    }

    private companion object {
        /**
         * At 60 000 ms, the timeout message reads "60 s".
         */
        const val READ_IDLE_MS = 60_000L
    }
}
