/*
 * Pairs a command with a snapshot, and optionally a task, candidate list and a limited flag that
 * defaults to false.
 */
package ch.forwardslash.android.data

data class NativeMeetingEvidence(
    val command: NativeMeetingCommand,
    val snapshot: NativeMeetingNotesSnapshot,
    val task: InboxTaskRecord? = null,
    val candidates: List<NativeMeetingTaskCandidate>? = null,
    val limited: Boolean = false,
)
