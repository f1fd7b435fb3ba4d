/*
 * Holds a command alongside the snapshot actually observed and the read result.
 */
package ch.forwardslash.android.data

data class NativeBoardCsvEvidence(
    val command: NativeBoardCsvCommand,
    val actual: NativeBoardTaskSnapshot,
    val read: NativeBoardCsvRead,
)
