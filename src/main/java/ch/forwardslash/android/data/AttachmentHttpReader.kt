/*
 * Reads an HTTP-style response from a stream. Headers come as CRLF-terminated printable ASCII
 * lines, and a body of known length is then copied into a byte buffer. Every read is gated by
 * caller-supplied predicates: current() before each single byte, and checkpoint() before each line
 * and around each body chunk, so the caller can stop reading by making either return false.
 * headerBytes keeps counting across calls to line().
 */
package ch.forwardslash.android.data

import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.math.min

internal class AttachmentHttpReader(
    private val input: InputStream,
    private val current: () -> Boolean,
    private val checkpoint: () -> Boolean,
) {
    var headerBytes = 0

    fun byte(): Int {
        check(current())
        return input.read()
    }

    /**
     * Fails on end of stream, a CR not followed by LF, a byte outside printable ASCII, or more
     * than max characters. When header is true, the CR and LF also count toward the 32 KiB total,
     * so a 10-character line adds 12.
     */
    fun line(max: Int = 8 * 1024, header: Boolean = true): String {
        check(checkpoint())
        val output = ByteArrayOutputStream()
        while (true) {
            val value = byte()
            require(value >= 0)
            if (header) {
                headerBytes += 1
                require(headerBytes <= 32 * 1024)
            }
            if (value == 0x0d) {
                require(byte() == 0x0a)
                if (header) {
                    headerBytes += 1
                    require(headerBytes <= 32 * 1024)
                }
                return output.toString(Charsets.US_ASCII.name())
            }
            require(value in 0x20..0x7e && output.size() < max)
            output.write(value)
        }
    }

    fun copy(output: ByteArrayOutputStream, count: Long) {
        // The cap applies to the buffer's size after the copy, so an output already holding 1 MiB
        // accepts a count of at most 24 MiB.
        require(count >= 0 && output.size() + count <= 25L * 1024 * 1024)
        var remaining = count
        val buffer = ByteArray(8192)
        while (remaining > 0) {
            check(checkpoint())
            val read = input.read(buffer, 0, min(buffer.size.toLong(), remaining).toInt())
            require(read > 0)
            check(checkpoint())
            output.write(buffer, 0, read)
            remaining -= read
        }
        buffer.fill(0)
    }
}
