/*
 * Pairs a template command with a generation counter stored as Long.
 */
package ch.forwardslash.android.data

data class NativeTemplateReview(
    val command: NativeTemplateCommand,
    val generation: Long,
)
