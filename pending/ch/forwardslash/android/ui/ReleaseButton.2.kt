/*
 * Renders the Release button, which gives up a held review and then reloads the board. A click
 * passes three checks in order: the token must still be current against the review held in
 * releaseDelegate, the item state's evidence must still equal the snapshot this button was built
 * with, and state.release must accept the token's command with that snapshot. Because the checks
 * are joined with &&, release is attempted only after the first two pass, so a stale review or
 * changed evidence never reaches it. Only when all three succeed is the held release cleared and
 * load started.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardTaskReview
import ch.forwardslash.android.data.NativeBoardTaskSnapshot
import ch.forwardslash.android.data.currentNativeBoardTaskReview
import kotlinx.coroutines.CoroutineScope

/**
 * actual is the snapshot the release applies to; if state.evidence has since changed, a click does
 * nothing.
 */
internal class ReleaseButton(
    private val token: NativeBoardTaskReview,
    private val state: NativeTaskBoardItemState,
    private val actual: NativeBoardTaskSnapshot,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
    private val boardId: String,
    private val valid: Boolean,
    private val releaseDelegate: androidx.compose.runtime.MutableState<Pair<NativeBoardTaskReview, NativeBoardTaskSnapshot?>?>,
    private val queuedDelegate: androidx.compose.runtime.MutableState<Boolean?>,
    private val reviewDelegate: androidx.compose.runtime.MutableState<NativeBoardTaskReview?>,
    private val editorRevisionDelegate: androidx.compose.runtime.MutableState<Long?>,
    private val editorKeyDelegate: androidx.compose.runtime.MutableState<String?>,
) {
    @Composable
    operator fun invoke() { TextButton(onClick = remember(this.token, this.state, this.actual, this.scope, this.api, this.onSessionExpired, this.workspaceId, this.boardId) {
                                                        {
                                                            // Release only if the held review and its evidence are still current.
                                                            if (currentNativeBoardTaskReview(token, releaseDelegate.value?.first, state.visible, state.generation, state.accessGeneration) &&
                                                                state.evidence == actual &&
                                                                state.release(token.command, actual)
                                                            ) {
                                                                // The held release is cleared before reloading, so
                                                                // load starts with no release pending.
                                                                releaseDelegate.value = null
                                                                // load gets the queued, review, release and editor
                                                                // delegates along with the ids, API and expiry
                                                                // callback, and it runs only after a successful
                                                                // release.
                                                                load(state, scope, queuedDelegate, reviewDelegate, releaseDelegate, editorRevisionDelegate, editorKeyDelegate, boardId, api, onSessionExpired, workspaceId)
                                                            }
                                                        }
                                                    }, enabled = valid) { Text("Release") } }
}
