/*
 * Describes one board: id, title, optional project, version, item count, privacy, permission and
 * timestamps kept as strings.
 */
package ch.forwardslash.android.data

data class NativeBoardDirectoryRow(
    val id: String,
    val title: String,
    val projectId: String?,
    val version: Int,
    val itemCount: Int,
    val privacy: String,
    val permission: String,
    val archivedAt: String?,
    val createdAt: String,
    val updatedAt: String
)
