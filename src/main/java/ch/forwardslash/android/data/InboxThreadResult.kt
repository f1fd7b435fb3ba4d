/*
 * Represents loading a thread: either its messages with a summary, or a failure message.
 */
package ch.forwardslash.android.data

sealed interface InboxThreadResult {
    data class Ready(
        val messages: List<InboxEmailMessage>,
        val summary: InboxThreadSummary,
    ) : InboxThreadResult

    data class Failed(val message: String) : InboxThreadResult
}
