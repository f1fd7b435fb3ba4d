/*
 * Names a CSV; building one without a revision assigns a fresh random one.
 */
package ch.forwardslash.android.data

import java.util.UUID

data class NativeBoardCsvFile(
    val name: String,
    val csv: NativeBoardCsv,
    val revision: String = UUID.randomUUID().toString(),
)
