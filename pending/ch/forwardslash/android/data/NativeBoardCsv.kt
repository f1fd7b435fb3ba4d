/*
 * Holds CSV text, its parsed rows and an omitted-row count.
 */
package ch.forwardslash.android.data

internal data class NativeBoardCsv(
    val text: String,
    val rows: List<NativeBoardCsvRow>,
    val omitted: Int
)
