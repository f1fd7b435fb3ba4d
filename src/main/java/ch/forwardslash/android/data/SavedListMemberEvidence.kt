/*
 * Pairs saved-view rows with optional members and an integer status.
 */
package ch.forwardslash.android.data

data class SavedListMemberEvidence(
    val rows: List<NativeSavedViewDefinition>,
    val members: NativeSavedListMembers?,
    val memberStatus: Int,
)
