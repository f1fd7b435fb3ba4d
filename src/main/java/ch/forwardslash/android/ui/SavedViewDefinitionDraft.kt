/*
 * Holds an edit in progress: the entered name and entity, plus a baseline definition that may be
 * null.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.NativeSavedViewDefinition

internal data class SavedViewDefinitionDraft(
    val baseline: NativeSavedViewDefinition?,
    val name: String,
    val entity: String
)
