/*
 * Wraps a directory row with its public id and an optional owner id.
 */
package ch.forwardslash.android.data

data class NativeBoardIndexRow(
    val board: NativeBoardDirectoryRow,
    val publicId: String,
    val ownerId: String?
)
