/*
 * Pairs a wall-clock reading with an elapsed-time reading, both in milliseconds.
 */
package ch.forwardslash.android.data

internal data class NativeReplayClockSample(
    val wallMillis: Long,
    val elapsedMillis: Long,
)
