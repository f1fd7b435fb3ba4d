/*
 * Holds one batch of index rows with a nullable next string.
 */
package ch.forwardslash.android.data

data class NativeBoardIndexPage(
    val rows: List<NativeBoardIndexRow>,
    val next: String?
)
