/*
 * Bundles a task snapshot, a CSV file and a payload under a random default id.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativeBoardCsvCommand(
    val source: NativeBoardTaskSnapshot,
    val file: NativeBoardCsvFile,
    val payload: String,
    val id: String = UUID.randomUUID().toString(),
)
