/*
 * Turns a stream of bridge messages into one file at a time. accept routes each message to begin,
 * chunk or end, which share the single active transfer. begin checks the size, then cleans the
 * name and MIME type, then opens a sink. chunk decodes each piece and writes it in order. end
 * promotes the file only on an exact byte count. Every failure goes through abort, which clears
 * active, discards the sink and reports Rejected with a short reason.
 */
package ch.forwardslash.android.auth

import java.util.Base64

/**
 * Assembles a streamed download from bridge messages: a quota-capped, validated byte
 * assembler. Bytes go straight from the decoded chunk into the caller's
 * [HostedDownloadSink] and are discarded on abort; the transfer ledger holds only
 * ids/names/counters, never the bytes. It enforces the quota cap, strict chunk order,
 * overflow/truncation guards, name sanitization, partial discard and one transfer at
 * a time.
 */
internal class HostedDownloadAssembler(
    // 50 MiB
    private val maxBytes: Long = 52_428_800L,
    private val extensionFor: (String) -> String? = { null },
    private val sinkFor: (String) -> HostedDownloadSink?,
) {
    /** Metadata of a completed transfer. */
    data class Completed(
        val id: String,
        val name: String,
        val mime: String,
        val size: Long,
    )

    // accept returns these, or null when a message was taken without anything to report.
    sealed interface Event {
        data class Started(
            val id: String,
            val name: String,
        ) : Event

        data class Done(
            val completed: Completed,
        ) : Event

        data class Rejected(
            val id: String?,
            val reason: String,
        ) : Event
    }

    // One transfer assembled at a time; bytes stream to the sink and never persist here.
    private class Transfer(
        val id: String,
        val name: String,
        val mime: String,
        val size: Long,
        val sink: HostedDownloadSink,
    ) {
        /**
         * next is the index the next chunk must carry, starting at 0; received is the running byte
         * total checked against the declared size.
         */
        var next = 0
        var received = 0L
    }

    private var active: Transfer? = null
    val busy: Boolean get() = active != null

    // Ready and each accepted chunk yield null.
    fun accept(message: HostedDownloadMessage): Event? = when (message) {
        HostedDownloadMessage.Ready -> null
        is HostedDownloadMessage.Begin -> begin(message)
        is HostedDownloadMessage.Chunk -> chunk(message)
        is HostedDownloadMessage.End -> end(message.id)
        is HostedDownloadMessage.Failed -> {
            val t = active
            // A Failed message aborts only the matching active transfer; one for another id just
            // echoes Rejected and leaves the active transfer running.
            if (t != null && t.id == message.id) abort(t, message.reason.ifEmpty { "failed" })
            else Event.Rejected(message.id, message.reason.ifEmpty { "failed" })
        }
    }

    /** Discards the active partial transfer, if any. */
    fun cancel() {
        active?.let { abort(it, "cancelled") }
    }

    private fun begin(m: HostedDownloadMessage.Begin): Event {
        // A second Begin is refused and the current transfer goes on untouched.
        if (active != null) return Event.Rejected(m.id, "busy")
        // A size of 0 is allowed: Begin followed by End completes an empty file.
        if (m.size < 0 || m.size > maxBytes) return Event.Rejected(m.id, "size")
        val mime = normalizeDownloadMime(m.mime)
        val name = sanitizeDownloadName(m.name, mime, extensionFor)
        // A throwing sinkFor and a null result both map to "storage"; active is still unset, so
        // there is nothing to discard.
        val sink = try {
            sinkFor(m.id)
        } catch (_: Throwable) {
            null
        } ?: return Event.Rejected(m.id, "storage")
        active = Transfer(m.id, name, mime, m.size, sink)
        return Event.Started(m.id, name)
    }

    private fun chunk(m: HostedDownloadMessage.Chunk): Event? {
        val t = active ?: return Event.Rejected(m.id, "unknown")
        // A stray id is refused without aborting the active transfer.
        if (t.id != m.id) return Event.Rejected(m.id, "unknown")
        // Expecting index 2 but getting 3 aborts the whole transfer with "order".
        if (m.index != t.next) return abort(t, "order")
        val bytes = try {
            Base64.getDecoder().decode(m.data)
        } catch (_: Throwable) {
            null
        } ?: return abort(t, "encoding")
        // Bound by the declared size and the quota; never buffer the overflow.
        if (t.received + bytes.size > t.size || t.received + bytes.size > maxBytes)
            // With a declared size of 100, 90 received and a 20-byte chunk, 110 > 100 aborts
            // before anything is written.
            return abort(t, "size")
        try {
            t.sink.write(bytes)
        } catch (_: Throwable) {
            return abort(t, "storage")
        }
        // The counters move only after a successful write.
        t.received += bytes.size
        t.next += 1
        return null
    }

    private fun end(id: String): Event? {
        val t = active ?: return Event.Rejected(id, "unknown")
        if (t.id != id) return Event.Rejected(id, "unknown")
        // Truncation guard: the declared size is authoritative — promote only on an exact match.
        if (t.received != t.size) return abort(t, "size")
        try {
            t.sink.close()
        } catch (_: Throwable) {
            return abort(t, "storage")
        }
        // active is cleared only after close succeeds, so a failed close still reaches abort with
        // this transfer.
        active = null
        return Event.Done(Completed(t.id, t.name, t.mime, t.size))
    }

    private fun abort(
        t: Transfer,
        reason: String,
    ): Event {
        // Clears active only if it is still this transfer, and ignores discard errors so a
        // Rejected is always returned.
        if (active === t) active = null
        try {
            t.sink.discard()
        } catch (_: Throwable) {
        }
        return Event.Rejected(t.id, reason)
    }
}
