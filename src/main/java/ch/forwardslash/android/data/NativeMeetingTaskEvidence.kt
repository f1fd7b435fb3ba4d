/*
 * Value holding a knownIds flag, two lists that default to empty, and limited defaulting to false.
 */
package ch.forwardslash.android.data

data class NativeMeetingTaskEvidence(
    val knownIds: Boolean,
    val items: List<InboxTaskRecord> = emptyList(),
    val candidates: List<NativeMeetingTaskCandidate> = emptyList(),
    val limited: Boolean = false
)
