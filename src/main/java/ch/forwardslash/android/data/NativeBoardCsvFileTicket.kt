/*
 * Ties a source snapshot to optional CSV text under a random instance id.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativeBoardCsvFileTicket(
    val source: NativeBoardTaskSnapshot,
    val csv: String? = null,
    val instance: String = UUID.randomUUID().toString(),
)
