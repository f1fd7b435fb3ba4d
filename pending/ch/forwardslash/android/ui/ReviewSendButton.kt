/*
 * Renders the button that sends a pending task review through write, with a label that reads as
 * either a recovery resend or a single field change. The click handler is remembered against the
 * token, state, scope, API, expiry callback, workspace and board ids and command, so a new handler
 * is built only when one of those changes; a change in the delegates or in valid alone does not
 * rebuild it. The held review is read from reviewDelegate each time the button is clicked, so a
 * review replaced or cleared since it was drawn is caught by the currentness check.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardTaskCommand
import ch.forwardslash.android.data.NativeBoardTaskReview
import ch.forwardslash.android.data.NativeBoardTaskSnapshot
import ch.forwardslash.android.data.currentNativeBoardTaskReview
import kotlinx.coroutines.CoroutineScope

internal class ReviewSendButton(
    private val token: NativeBoardTaskReview,
    private val state: NativeTaskBoardItemState,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
    private val boardId: String,
    private val command: NativeBoardTaskCommand,
    private val valid: Boolean,
    private val reviewDelegate: androidx.compose.runtime.MutableState<NativeBoardTaskReview?>,
    private val releaseDelegate: androidx.compose.runtime.MutableState<Pair<NativeBoardTaskReview, NativeBoardTaskSnapshot?>?>,
    private val editorRevisionDelegate: androidx.compose.runtime.MutableState<Long?>,
    private val editorKeyDelegate: androidx.compose.runtime.MutableState<String?>,
) {
    @Composable
    operator fun invoke() { TextButton(onClick = remember(this.token, this.state, this.scope, this.api, this.onSessionExpired, this.workspaceId, this.boardId, this.command) {
                                                        {
                                                            // Only send while this review is still the one on screen.
                                                            if (currentNativeBoardTaskReview(token, reviewDelegate.value, state.visible, state.generation, state.accessGeneration)) {
                                                                // The token's recovering flag is forwarded to write;
                                                                // the same flag switches the button label below.
                                                                write(state, scope, reviewDelegate, releaseDelegate, editorRevisionDelegate, editorKeyDelegate, api, onSessionExpired, workspaceId, boardId, command, token.recovering)
                                                            }
                                                        }
                                                    }, enabled = valid) { Text(if (token.recovering) "Recover exact original request" else "Send one field change") } }
}
