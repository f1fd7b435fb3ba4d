/*
 * Immutable value pairing a command with two separate long generation counters.
 */
package ch.forwardslash.android.data

data class NativeCallReview(
    val command: NativeCallCommand,
    val generation: Long,
    val accessGeneration: Long,
)
