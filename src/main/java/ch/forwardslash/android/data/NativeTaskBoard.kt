/*
 * Holds one task board as an immutable value: its statuses and tasks as lists, timestamps as
 * strings, and access flags.
 */
package ch.forwardslash.android.data

data class NativeTaskBoard(
    val id: String,
    val publicId: String,
    val title: String,
    val privacy: String,
    val permission: String,
    val itemCount: Int,
    val archivedAt: String?,
    val createdAt: String,
    val updatedAt: String,
    val statuses: List<NativeBoardStatus>,
    val items: List<NativeBoardTask>,
    val canWrite: Boolean,
    val canManage: Boolean
)
