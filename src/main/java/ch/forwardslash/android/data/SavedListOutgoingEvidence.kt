/*
 * Collects saved-list rows plus optional agents, an enrollment preview and its numeric status.
 */
package ch.forwardslash.android.data

data class SavedListOutgoingEvidence(
    val rows: List<NativeSavedViewDefinition>,
    val agents: List<SavedListAgent>?,
    val preview: ListEnrollmentPreview?,
    val previewStatus: Int?
)
