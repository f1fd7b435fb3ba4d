/*
 * A text button that releases local tracking for a board share. The click must pass several guards
 * first. When they pass, it clears the pending release pair, posts a notice, and reloads the list
 * through load using the same shared states.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardShareEvidence
import ch.forwardslash.android.data.NativeBoardSharePresentation
import ch.forwardslash.android.data.NativeBoardShareRenderGate
import ch.forwardslash.android.data.NativeBoardShareReview
import ch.forwardslash.android.data.currentNativeBoardShareReview

import kotlinx.coroutines.CoroutineScope

@Composable
private fun ReleaseTrackingButton(renderGate: NativeBoardShareRenderGate, render: NativeBoardSharePresentation, state: NativeBoardSharesState, valid: Boolean, token: NativeBoardShareReview, evidence: NativeBoardShareEvidence, scope: CoroutineScope, api: ForwardslashApi, onSessionExpired: () -> Unit, workspaceId: String, boardId: String, mounted: MutableState<Boolean>, release: MutableState<Pair<NativeBoardShareReview, NativeBoardShareEvidence>?>, queued: MutableState<Boolean>, confirmation: MutableState<NativeBoardShareReview?>) {
    TextButton(
        onClick = {
            if (rendered(renderGate, render, state, mounted) && valid) {
                // This is the review stored with a pending release, or null when none is pending.
                // The check below compares it with token.
                val current = release.value?.first
                // Because && short-circuits, state.release(evidence) runs only after the review
                // check passes.
                if (currentNativeBoardShareReview(token, current, mounted.value, state.visible, state.generation, state.access) && state.release(evidence)) {
                    release.value = null
                    state.notice = "Local tracking released. A separate original-source read is still required."
                    // The reload runs after release is cleared, so load gets a release state that
                    // holds null.
                    load(state, scope, queued, confirmation, release, boardId, api, mounted, onSessionExpired, workspaceId)
                }
            }
        },
        enabled = valid,
    ) {
        Text(NativeBoardReceiptReleaseActionSeam)
    }
}
