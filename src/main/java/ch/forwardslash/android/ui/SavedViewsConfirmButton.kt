/*
 * Renders the Confirm button for a pending write review. Clicking sends review.command together
 * with the review through savedViewsScreenWrite. The button is enabled only when the caller's flag
 * is true and canConfirmSavedViewWrite accepts the review against the current confirmation value
 * and the state's rows, freshness, visibility and visibility generation.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SavedViewWriteReview
import ch.forwardslash.android.data.canConfirmSavedViewWrite

import kotlinx.coroutines.CoroutineScope

/**
 * The review is fixed per instance, while confirmationState.value and the state properties are
 * read at each composition.
 */
internal class SavedViewsConfirmButton(
    private val state: SavedViewDefinitionState,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
    private val review: SavedViewWriteReview,
    private val enabled: Boolean,
    private val confirmationState: MutableState<SavedViewWriteReview?>,
    private val releaseOpenState: MutableState<Boolean>,
    private val reloadState: MutableState<Int>
) {
    /**
     * Both the command and its review are passed, so the write call receives what was checked.
     */
    @Composable
    operator fun invoke(): Unit = TextButton(
        onClick = {
            savedViewsScreenWrite(
                state,
                scope,
                confirmationState,
                releaseOpenState,
                onSessionExpired,
                workspaceId,
                api,
                reloadState,
                review.command,
                review
            )
        },
        enabled = enabled && canConfirmSavedViewWrite(
            review,
            confirmationState.value,
            state.rows,
            state.fresh,
            state.visible,
            state.visibilityGeneration
        ),
        content = { Text("Confirm") })
}
