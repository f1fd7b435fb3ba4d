/*
 * Carries a draft's id, revision, workspace, actor and title.
 */
package ch.forwardslash.android.data

data class NativeFormCreationDraft(
    val id: String,
    val revision: Long,
    val workspaceId: String,
    val actorId: String,
    val title: String,
)
