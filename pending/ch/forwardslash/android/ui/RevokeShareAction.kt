/*
 * Revokes one existing share on a board. As a () -> Unit, it can be passed directly as a click
 * handler.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.NativeBoardShare
import ch.forwardslash.android.data.NativeBoardSharePresentation
import ch.forwardslash.android.data.NativeBoardShareRenderGate
import ch.forwardslash.android.data.NativeBoardShareReview
import ch.forwardslash.android.data.NativeBoardShareSnapshot
import ch.forwardslash.android.data.captureNativeBoardShareRevoke

internal class RevokeShareAction(
    private val state: NativeBoardSharesState,
    private val boardId: String,
    private val actual: NativeBoardShareSnapshot,
    private val share: NativeBoardShare,
    private val renderGate: NativeBoardShareRenderGate,
    private val render: NativeBoardSharePresentation,
    private val mountedDelegate: MutableState<Boolean>,
    private val confirmationDelegate: MutableState<NativeBoardShareReview?>
): () -> Unit {
    override operator fun invoke() {
      // Both conditions must hold. The stored snapshot for boardId must still equal the one this
      // action was built with, so a click based on an outdated snapshot does nothing.
      if (idle(state, renderGate, render, mountedDelegate) && state.snapshots[boardId] == actual) {
        // The revoke command is captured from this snapshot and share, then handed to stage with
        // the confirmation holder, in the same way as a new invitation.
        stage(state, renderGate, render, mountedDelegate, confirmationDelegate, captureNativeBoardShareRevoke(actual, share))
      }
    }
}
