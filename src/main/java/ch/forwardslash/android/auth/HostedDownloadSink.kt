package ch.forwardslash.android.auth

import java.io.IOException

/**
 * Where a streamed download's bytes land, behind an interface so the assembly logic
 * stays free of any storage API. The assembler writes each decoded chunk, then either
 * [close]s the sink on success or [discard]s it on abort. A failed write or close throws
 * [java.io.IOException] so [HostedDownloadAssembler] can abort the transfer.
 */
internal interface HostedDownloadSink {
    /** Append [bytes] to the sink. Throws IOException on storage error. */
    @Throws(IOException::class)
    fun write(bytes: ByteArray)

    /** Finish the download. Throws IOException on failure. */
    @Throws(IOException::class)
    fun close()

    /** Abandon a partial transfer. */
    fun discard()
}
