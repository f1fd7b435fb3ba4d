/*
 * Pairs a sent command with the snapshot actually observed and its read.
 */
package ch.forwardslash.android.data

internal data class NativeBoardShareEvidence(
    val command: NativeBoardShareCommand,
    val actual: NativeBoardShareSnapshot,
    val read: NativeBoardShareRead,
)
