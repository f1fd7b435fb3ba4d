/*
 * Value bundling a NativeMeetingCommand with two Long values, generation and accessGeneration.
 */
package ch.forwardslash.android.data

data class NativeMeetingReview(
    val command: NativeMeetingCommand,
    val generation: Long,
    val accessGeneration: Long
)
