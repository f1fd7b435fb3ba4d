/*
 * Groups a summary with decision strings and action items, none of them optional.
 */
package ch.forwardslash.android.data

data class NativeMeetingProposal(
    val summary: String,
    val decisions: List<String>,
    val actions: List<NativeMeetingAction>,
)
