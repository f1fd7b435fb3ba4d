/*
 * Holds per-key caps and usage alongside suppression and do-not-call counts.
 */
package ch.forwardslash.android.data

data class SafetySettings(
    val caps: Map<String, SafetyCap>,
    val usage: Map<String, Long>,
    val suppressionCount: Long,
    val dncCount: Long,
)
