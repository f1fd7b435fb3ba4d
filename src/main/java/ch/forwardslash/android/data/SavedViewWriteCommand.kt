/*
 * Holds one saved-view write request; baseline and payload may be null, filterSchema defaults
 * empty.
 */
package ch.forwardslash.android.data

data class SavedViewWriteCommand(
    val action: String,
    val workspaceId: String,
    val actorId: String,
    val baseline: NativeSavedViewDefinition?,
    val payload: String?,
    val key: String,
    val filterSchema: List<CrmReportField> = emptyList(),
)
