/*
 * Runs the read-then-review flow for a screen of saved lists, keeping its data in
 * SavedViewDefinitionState and two Compose MutableState holders. loadSavedViews first clears any
 * open review and editors. It then reads membership and definitions one after the other on the IO
 * dispatcher, and discards either response if the screen's visibility changed in the meantime.
 * Rows are stored and marked fresh only after both reads succeed. reviewSavedView opens a review
 * only when an idle, visible screen with fresh rows matches the command's actor.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SavedViewWriteCommand
import ch.forwardslash.android.data.SavedViewWriteReview
import ch.forwardslash.android.data.canStartSavedViewWrite
import ch.forwardslash.android.data.isCurrentSavedListOrderResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun readReview(
    state: MutableState<SavedViewWriteReview?>
): SavedViewWriteReview? = state.value

private fun readReleaseOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setReleaseOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCount(state: MutableState<Int>): Int = state.value

private fun setCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun loadSavedViews(
    state: SavedViewDefinitionState,
    scope: CoroutineScope,
    reviewState: MutableState<SavedViewWriteReview?>,
    releaseOpenState: MutableState<Boolean>,
    onSessionExpired: () -> Unit,
    activeSessionWorkspaceId: String,
    api: ForwardslashApi,
    reviewAfterRead: Boolean = false
) {
    // A read already in flight or a busy write makes this call a no-op, so two loads never
    // overlap.
    if (!state.visible || state.loading || state.busy) return
    // These values are captured before the launch so that later checks can tell whether the
    // pending hold or the visibility generation changed while the reads ran.
    val restoration = state.pending
    val visibility = state.visibilityGeneration
    val initialRequest = state.requiredRead
    state.apply {
        loading = true
        fresh = false
        actorId = null
        reviewed = null
        error = null
    }
    // The old review is cleared before the reads start, so it cannot stay open against rows that
    // are about to be replaced.
    setReview(reviewState, null)
    setReleaseOpen(releaseOpenState, false)
    state.apply {
        editorOpen = false
        filterEditorOpen = false
        filterPreview = null
    }
    scope.launch {
        try {
            val membership = withContext(Dispatchers.IO) { fetchProfile(api) }
            // Drop responses that arrive after the screen was hidden or shown again.
            if (!isCurrentSavedListOrderResponse(
                    state.visible,
                    state.visibilityGeneration,
                    visibility
                )
            ) return@launch
            // A 401 reports the expired session but does not stop execution, so the result is
            // still applied below.
            if (membership.status == 401) onSessionExpired()
            state.actorId = state.applyMembershipRead(
                result = membership,
                activeSessionWorkspaceId = activeSessionWorkspaceId
            )
            if (state.actorId == null) {
                state.error = membership.message
                    ?: "Current workspace membership could not be confirmed. Previous lists remain read-only."
                return@launch
            }
            val result = withContext(Dispatchers.IO) { fetchResponse(api) }
            if (!isCurrentSavedListOrderResponse(
                    state.visible,
                    state.visibilityGeneration,
                    visibility
                )
            ) return@launch
            if (result.status == 401) onSessionExpired()
            val loaded = state.applyDefinitionRead(
                result = result,
                activeSessionWorkspaceId = activeSessionWorkspaceId
            ) ?: run {
                // Only 403 and 404 discard the previous rows. Any other failure keeps them and
                // sets only the error.
                if (result.status in setOf(403, 404)) state.rows = null
                state.error = result.message
                    ?: "Lists could not be refreshed. Previous values remain read-only."
                return@launch
            }
            state.rows = loaded
            state.fresh = true
            state.completeDefinitionRead(initialRequest, state.actorId, loaded)
            state.completeOrderRead(initialRequest, state.actorId, loaded)
            // For example, if hold H for actor A was pending at the start, and state.pending is
            // still H and the fresh actorId is A, then H is reviewed with the generation captured
            // at the start. Otherwise an error is set.
            if (reviewAfterRead && restoration != null && restoration == state.pending &&
                state.actorId == restoration.actorId
            ) {
                state.reviewed = SavedViewWriteReview(restoration, visibility)
                setReleaseOpen(releaseOpenState, true)
            } else if (reviewAfterRead) {
                state.error =
                    "A complete fresh list read and the original workspace member are required to review the local hold."
            }
        } finally {
            // Loading is cleared on every exit path, including early returns and exceptions, so
            // the guard at the top does not block later loads.
            state.loading = false
        }
    }
}

internal fun reviewSavedView(
    state: SavedViewDefinitionState,
    reviewState: MutableState<SavedViewWriteReview?>,
    command: SavedViewWriteCommand
) {
    // The hold check and the actor match keep a review from starting for another member or while a
    // list hold exists.
    if (state.visible && !state.loading && !state.busy && !state.hasListHold &&
        state.actorId == command.actorId &&
        canStartSavedViewWrite(command, state.rows, state.fresh, false)
    ) {
        state.editorOpen = false
        state.filterEditorOpen = false
        state.error = null
        setReview(reviewState, SavedViewWriteReview(command, state.visibilityGeneration))
        return
    }
    // If any condition fails, the existing review is left as it was and only the error message
    // changes.
    state.error = "Refresh and review the current list before changing it."
}
