/*
 * Holds one board status as an id, a display title and an optional synonym.
 */
package ch.forwardslash.android.data

data class NativeBoardStatus(
    val id: String,
    val title: String,
    val synonym: String?
)
