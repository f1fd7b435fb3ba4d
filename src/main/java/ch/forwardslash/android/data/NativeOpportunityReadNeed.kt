/*
 * Value pairing a command with an optional receipt id and a Long epoch.
 */
package ch.forwardslash.android.data

internal data class NativeOpportunityReadNeed(
    val command: NativeOpportunityCommand,
    val receiptId: String?,
    val epoch: Long
)
