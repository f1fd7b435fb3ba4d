/*
 * Checks that a save ticket still matches the live actor, revision and original, and writes a
 * validated UTF-8 document only while that holds.
 */
package ch.forwardslash.android.data

import java.io.OutputStream
import kotlin.text.Charsets

fun currentNativePageDocumentFile(
    ticket: NativePageDocumentFileTicket,
    original: NativePageOriginal?,
    actorId: String,
    revision: Long
): Boolean = ticket.actorId == actorId &&
    ticket.revision == revision && ticket.original == original

fun writeNativePageDocument(stream: OutputStream, json: String, current: () -> Boolean) {
    val bytes = json.toByteArray(Charsets.UTF_8)
    // Documents must be non-empty, at most 128 KiB and parse as a page document.
    require(bytes.size in 1..131072 &&
        parsePageDocumentCandidate(json) != null)
    var offset = 0
    while (offset < bytes.size) {
        // Checked before each chunk so a stale save stops mid-file; 10000 bytes go out as 4096,
        // 4096 and 1808.
        check(current()) {
            "The document save became inactive. A partial local file may remain."
        }
        val count = minOf(4096, bytes.size - offset)
        stream.write(bytes, offset, count)
        offset += count
    }
    // Checked again after the last chunk, before flushing.
    check(current()) {
        "The document save became inactive. A partial local file may remain."
    }
    stream.flush()
}
