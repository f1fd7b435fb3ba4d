/*
 * Writes download bytes straight into a stream opened when the sink is built, so the file is
 * created or truncated at once.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.auth.HostedDownloadSink
import java.io.File

// Streams the hosted download into a file; discard closes the stream and deletes the file.
internal class FileSink(private val file: File) : HostedDownloadSink {
    private val stream = file.outputStream()
    override fun write(bytes: ByteArray) { stream.write(bytes) }
    override fun close() { stream.close() }
    override fun discard() {
        // runCatching keeps a failing close from skipping the delete below.
        runCatching { stream.close() }
        file.delete()
    }
}
