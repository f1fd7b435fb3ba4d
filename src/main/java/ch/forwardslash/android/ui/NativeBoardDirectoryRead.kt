/*
 * Identifies one directory page request by generation, access, archive filter and cursor.
 */
package ch.forwardslash.android.ui

internal data class NativeBoardDirectoryRead(
    val generation: Long,
    val access: Long,
    val includeArchived: Boolean,
    val cursor: String?,
)
