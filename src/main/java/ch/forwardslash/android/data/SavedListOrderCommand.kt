/*
 * Immutable value grouping workspace and actor ids, baseline view definitions, ids, payload and
 * key.
 */
package ch.forwardslash.android.data

data class SavedListOrderCommand(
    val workspaceId: String,
    val actorId: String,
    val baseline: List<NativeSavedViewDefinition>,
    val ids: List<String>,
    val payload: String,
    val key: String
)
