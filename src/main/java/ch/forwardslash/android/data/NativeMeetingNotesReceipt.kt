/*
 * Holds an action string, with no proposal and no task ids by default.
 */
package ch.forwardslash.android.data

data class NativeMeetingNotesReceipt(
    val action: String,
    val proposal: NativeMeetingProposal? = null,
    val taskIds: List<String> = emptyList(),
)
