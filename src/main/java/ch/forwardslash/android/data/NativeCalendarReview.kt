/*
 * Ties a command to two Long counters, generation and accessGeneration, compared independently.
 */
package ch.forwardslash.android.data

data class NativeCalendarReview(val command:NativeCalendarCommand,val generation:Long,val accessGeneration:Long)
