/*
 * Holds a workspace option's id, name and role as plain strings.
 */
package ch.forwardslash.android.data

data class WorkspaceOption(
    val id: String,
    val name: String,
    val role: String,
)
