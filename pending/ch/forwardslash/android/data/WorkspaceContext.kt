/*
 * Holds a workspace's tenant id, display name and selectable options.
 */
package ch.forwardslash.android.data

data class WorkspaceContext(
    val tenantId: String,
    val name: String,
    val options: List<WorkspaceOption>,
)
