/*
 * Sends a JSON byte payload once as an OkHttp request body, asking admit before each write and
 * zeroing the bytes after writing or on discard. A refused, repeated or discarded write throws
 * ProtocolException.
 */
package ch.forwardslash.android.auth

import java.net.ProtocolException
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

internal class HostedMfaBody(
    bytes: ByteArray?,
    private val admit: () -> Boolean,
) : RequestBody() {
    private var bytes: ByteArray? = bytes
    /**
     * The length is fixed at construction, and a null array throws here.
     */
    private val length: Long = bytes!!.size.toLong()
    private val written = AtomicBoolean()

    override fun contentType() = "application/json; charset=utf-8".toMediaType()

    override fun contentLength(): Long = length

    override fun isOneShot(): Boolean = true

    override fun writeTo(sink: BufferedSink) {
        // Checked before the one-use flag, so a refused attempt does not use up the body.
        if (!admit()) throw ProtocolException("MFA operation retired")
        // compareAndSet makes a second or concurrent writeTo fail, matching isOneShot.
        if (!written.compareAndSet(false, true)) throw ProtocolException("MFA body is one-use")
        // A body already discarded cannot be written.
        val payload = bytes ?: throw ProtocolException("MFA body retired")
        try {
            sink.write(payload)
        } finally {
            // Wipe the payload once it has been handed to the sink.
            payload.fill(0)
            bytes = null
        }
    }

    /**
     * contentLength still reports the original size after discard.
     */
    fun discard() {
        bytes?.fill(0)
        bytes = null
    }

    /**
     * Keeps payload bytes out of logs.
     */
    override fun toString(): String = "HostedMfaBody(redacted)"
}
