/*
 * Bundles a notes command with two separate, required generation counters.
 */
package ch.forwardslash.android.data

data class NativeMeetingNotesReview(
    val command: NativeMeetingNotesCommand,
    val generation: Long,
    val accessGeneration: Long,
)
