/*
 * Holds an in-progress saved list filter edit: the stored view it starts from, the acting user,
 * the available report fields and a filter tree that may be null.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.CrmReportField
import ch.forwardslash.android.data.NativeListFilterNode
import ch.forwardslash.android.data.NativeSavedViewDefinition

internal data class SavedListFilterDraft(
    val baseline: NativeSavedViewDefinition,
    val actorId: String,
    val fields: List<CrmReportField>,
    val node: NativeListFilterNode?,
    val replaceStored: Boolean = false,
    val manual: Boolean = false
)
