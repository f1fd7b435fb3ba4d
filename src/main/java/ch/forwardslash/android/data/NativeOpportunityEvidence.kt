/*
 * Immutable value tying a command to an actor and integer status; detail and candidates default to
 * null, moreCandidates to false.
 */
package ch.forwardslash.android.data

internal data class NativeOpportunityEvidence(
    val command: NativeOpportunityCommand,
    val actorId: String,
    val receiptId: String?,
    val status: Int,
    val detail: NativeOpportunityDetail? = null,
    val candidates: List<NativeOpportunityRef>? = null,
    val moreCandidates: Boolean = false
)
