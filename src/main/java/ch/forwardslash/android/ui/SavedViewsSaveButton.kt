/*
 * Renders a Save button that calls savedViewsScreenSaveDraft through a remembered
 * SaveDraftReference.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ch.forwardslash.android.data.SavedViewWriteReview

internal class SavedViewsSaveButton(
    private val state: SavedViewDefinitionState,
    private val workspaceId: String,
    private val enabled: Boolean,
    private val draft: SavedViewDefinitionDraft,
    private val confirmationState: MutableState<SavedViewWriteReview?>
) {
    @Composable
    operator fun invoke() {
        // The same handler object is reused across recompositions until state or workspaceId
        // change. confirmationState is not a key.
        val onClick = remember(state, workspaceId) {
            SaveDraftReference(state, workspaceId, confirmationState)
        }
        // A name of only spaces counts as blank, so the button stays disabled even when enabled is
        // true.
        TextButton(
            onClick = onClick,
            enabled = enabled && draft.name.isNotBlank(),
            content = { Text("Save") }
        )
    }
}
