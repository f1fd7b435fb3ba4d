/*
 * Bundles a TargetWriteCommand with a Long generation; equality compares both fields.
 */
package ch.forwardslash.android.data

data class TargetWriteReview(
    val command: TargetWriteCommand,
    val generation: Long,
)
