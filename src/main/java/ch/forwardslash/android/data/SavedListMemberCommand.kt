/*
 * Bundles an action on a saved list's members with its actor, payload and key.
 */
package ch.forwardslash.android.data

data class SavedListMemberCommand(
    val action: String,
    val workspaceId: String,
    val actorId: String,
    val list: NativeSavedViewDefinition,
    val payload: String,
    val key: String,
)
