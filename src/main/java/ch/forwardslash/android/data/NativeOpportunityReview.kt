/*
 * Value pairing a command with a generation; accessGeneration defaults to zero.
 */
package ch.forwardslash.android.data

internal data class NativeOpportunityReview(
    val command: NativeOpportunityCommand,
    val generation: Long,
    val accessGeneration: Long = 0L
)
