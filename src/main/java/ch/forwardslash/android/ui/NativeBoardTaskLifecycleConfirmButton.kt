/*
 * Renders the confirm button for a reviewed lifecycle command, handing the command, shared states
 * and API to write when pressed. The same valid check controls both whether the button is enabled
 * and whether a press performs the write. The label reflects whether the review token is
 * recovering, otherwise the command action.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardTaskLifecycleCommand
import ch.forwardslash.android.data.NativeBoardTaskLifecycleReview
import ch.forwardslash.android.data.NativeBoardTaskSnapshot

import kotlin.Pair
import kotlin.Unit

import kotlinx.coroutines.CoroutineScope

internal class NativeBoardTaskLifecycleConfirmButton(
    private val token: NativeBoardTaskLifecycleReview,
    private val state: NativeBoardTaskLifecycleState,
    private val command: NativeBoardTaskLifecycleCommand,
    private val scope: CoroutineScope,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val workspaceId: String,
    private val reviewDelegate: MutableState<NativeBoardTaskLifecycleReview?>,
    private val releaseDelegate: MutableState<Pair<NativeBoardTaskLifecycleReview, NativeBoardTaskSnapshot>?>,
    private val editorRevisionDelegate: MutableState<Long>,
    private val editorOpenDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            {
                // valid is checked again at click time because the enabled flag was computed at
                // the last composition, and the shared states may have changed since then.
                if (valid(token, state, command, reviewDelegate)) {
                    // token.recovering is passed through, so write can distinguish a recovery from
                    // a normal create or delete.
                    write(state, scope, reviewDelegate, releaseDelegate, editorRevisionDelegate, editorOpenDelegate, api, onSessionExpired, workspaceId, command, token.recovering)
                }
            },
            enabled = valid(token, state, command, reviewDelegate),
        ) {
            Text(
                if (token.recovering) {
                    "Recover unchanged original"
                } else {
                    // Any action other than "delete" gets the create label, for example "update"
                    // would read "Create reviewed task".
                    if (command.action == "delete") {
                        "Delete task"
                    } else {
                        "Create reviewed task"
                    }
                }
            )
        }
    }
}
