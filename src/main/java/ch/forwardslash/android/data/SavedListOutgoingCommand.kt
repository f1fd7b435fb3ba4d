/*
 * Immutable value bundling one outgoing saved-list action: workspace, actor, list, payload, key,
 * optional agent and preview.
 */
package ch.forwardslash.android.data

data class SavedListOutgoingCommand(
    val action: String,
    val workspaceId: String,
    val actorId: String,
    val list: NativeSavedViewDefinition,
    val agent: SavedListAgent?,
    val preview: ListEnrollmentPreview?,
    val payload: String,
    val key: String
)
