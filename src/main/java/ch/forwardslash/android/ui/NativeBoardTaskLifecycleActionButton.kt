/*
 * Renders the Release queue button for one reviewed lifecycle command. On click, it releases the
 * command against its snapshot and then reloads the board. Validity is checked twice: once during
 * composition to set the enabled flag, and again inside the click handler, because state can
 * change between drawing and clicking. The shared MutableState delegates carry review, release,
 * queue and editor state between this button and load.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardTaskLifecycleReview
import ch.forwardslash.android.data.NativeBoardTaskSnapshot

    /**
     * Releases the reviewed command only for the exact snapshot it was reviewed against, then reloads.
     */
    internal class NativeBoardTaskLifecycleActionButton(
        private val review: NativeBoardTaskLifecycleReview,
        private val state: NativeBoardTaskLifecycleState,
        private val snapshot: NativeBoardTaskSnapshot,
        private val scope: kotlinx.coroutines.CoroutineScope,
        private val api: ForwardslashApi,
        private val onSessionExpired: () -> Unit,
        private val workspaceId: String,
        private val boardId: String,
        private val releaseDelegate: MutableState<Pair<NativeBoardTaskLifecycleReview, NativeBoardTaskSnapshot>?>,
        private val queuedDelegate: MutableState<Boolean>,
        private val reviewDelegate: MutableState<NativeBoardTaskLifecycleReview?>,
        private val editorRevisionDelegate: MutableState<Long>,
        private val editorOpenDelegate: MutableState<Boolean>,
    ) : @Composable () -> Unit {

        @Composable
        override fun invoke() {
            val enabled = isReleaseValid(review, state, snapshot, releaseDelegate)
            // The click handler is cached across recompositions and rebuilt only when one of these
            // keys changes. The delegate states are not keys, so a cached handler keeps the
            // MutableState instances it captured when it was built.
            val release =
                remember(
                    review,
                    state,
                    snapshot,
                    scope,
                    api,
                    onSessionExpired,
                    workspaceId,
                    boardId,
                ) {
                    {
                        releaseAndReload(
                            state,
                            review,
                            snapshot,
                            releaseDelegate,
                            scope,
                            queuedDelegate,
                            reviewDelegate,
                            editorRevisionDelegate,
                            editorOpenDelegate,
                            boardId,
                            api,
                            onSessionExpired,
                            workspaceId,
                        )
                    }
                }
            // The enabled flag reflects validity at the last composition only. A click on a button
            // drawn from older state still passes through the same check inside releaseAndReload.
            TextButton(enabled = enabled, onClick = release) { Text("Release queue") }
        }

        private companion object {
            /**
             * Checks validity, asks state to release the reviewed command for this snapshot, and
             * reloads only when that release reports success.
             */
            private fun releaseAndReload(
                state: NativeBoardTaskLifecycleState,
                review: NativeBoardTaskLifecycleReview,
                snapshot: NativeBoardTaskSnapshot,
                releaseDelegate: MutableState<Pair<NativeBoardTaskLifecycleReview, NativeBoardTaskSnapshot>?>,
                scope: kotlinx.coroutines.CoroutineScope,
                queuedDelegate: MutableState<Boolean>,
                reviewDelegate: MutableState<NativeBoardTaskLifecycleReview?>,
                editorRevisionDelegate: MutableState<Long>,
                editorOpenDelegate: MutableState<Boolean>,
                boardId: String,
                api: ForwardslashApi,
                onSessionExpired: () -> Unit,
                workspaceId: String,
            ) {
                // The order of the short-circuit matters. state.release is never called when the
                // check fails, and nothing below runs if release returns false, so a refused
                // release leaves the stored pair and the board untouched.
                if (
                    isReleaseValid(review, state, snapshot, releaseDelegate) &&
                    state.release(review.command, snapshot)
                ) {
                    // Clears the stored review/snapshot pair before reloading, so load starts with
                    // no pending release.
                    setRelease(releaseDelegate, null)
                    load(
                        state,
                        scope,
                        queuedDelegate,
                        reviewDelegate,
                        releaseDelegate,
                        editorRevisionDelegate,
                        editorOpenDelegate,
                        boardId,
                        api,
                        onSessionExpired,
                        workspaceId,
                    )
                }
            }
        }
    }
