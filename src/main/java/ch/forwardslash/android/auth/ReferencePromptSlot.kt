/*
 * Keeps at most one prompt pending and invokes its callback at most once. begin() claims the slot
 * with a serially numbered ticket, deliverable() reports whether that ticket can still be
 * answered, and finish() frees the slot and delivers the value, or null once disposed.
 */
package ch.forwardslash.android.auth

internal class ReferencePromptSlot<T : Any> {
    data class Ticket(
        val document: ReferenceDocumentTicket,
        val serial: Long,
    )

    private data class Flight<T : Any>(
        val ticket: Ticket,
        val callback: (T?) -> Unit,
        var completed: Boolean = false,
    )

    private var serial = 0L
    private var flight: Flight<T>? = null
    private var disposed = false

    val inFlight: Ticket? get() = flight?.ticket

    // Only one prompt may be in flight; a rejected request is answered with null right away.
    @Suppress("TooGenericExceptionCaught")
    fun begin(document: ReferenceDocumentTicket, callback: (T?) -> Unit): Ticket? {
        // Rejection also answers the prompt already in flight with null, so neither caller is left
        // waiting.
        if (disposed || flight != null) {
            cancel()
            try {
                callback(null)
            } catch (_: Throwable) {}
            return null
        }
        // The serial keeps tickets for the same document unequal, so a late finish() for an
        // earlier prompt is ignored.
        serial += 1
        val ticket = Ticket(document, serial)
        flight = Flight(ticket, callback)
        return ticket
    }

    /**
     * Turns false after cancel() even though the ticket still matches.
     */
    fun deliverable(ticket: Ticket): Boolean = !disposed && flight?.ticket == ticket && !flight!!.completed

    fun finish(ticket: Ticket, value: T?) {
        val activeFlight = flight ?: return
        if (activeFlight.ticket != ticket) return
        // Cleared before the callback runs, so the callback may begin() a new prompt.
        flight = null
        complete(activeFlight, if (disposed) null else value)
    }

    // Answers the pending callback with null; the slot stays occupied until finish() is called for its ticket.
    fun cancel() {
        flight?.let { complete(it, null) }
    }

    fun dispose() {
        disposed = true
        cancel()
    }

    // Invokes the callback at most once and swallows anything it throws.
    @Suppress("TooGenericExceptionCaught")
    private fun complete(entry: Flight<T>, value: T?) {
        if (entry.completed) return
        entry.completed = true
        try {
            entry.callback(value)
        } catch (_: Throwable) {}
    }
}
