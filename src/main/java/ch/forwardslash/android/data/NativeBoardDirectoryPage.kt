/*
 * Holds one batch of directory rows with a nullable next string.
 */
package ch.forwardslash.android.data

data class NativeBoardDirectoryPage(
    val rows: List<NativeBoardDirectoryRow>,
    val next: String?
)
