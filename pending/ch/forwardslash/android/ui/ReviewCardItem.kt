/*
 * Renders a card for one unresolved lifecycle command with two buttons that do no work themselves:
 * each click only stores a request in a MutableState owned by the caller, for other code to act
 * on. The audit button stores a review marked audited, stamped with the generation and access
 * generation of the state given to this item. The release button appears only when that state
 * holds evidence, and stores a review (audited left at its default) paired with that evidence
 * snapshot. A click that writes again replaces any request still pending.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.NativeBoardLifecycleCommand
import ch.forwardslash.android.data.NativeBoardLifecycleReview
import ch.forwardslash.android.data.NativeBoardTaskSnapshot
import ch.forwardslash.android.data.matchesNativeBoardLifecycleSource

private class ReviewCardItem(
    private val command: NativeBoardLifecycleCommand,
    private val state: NativeBoardLifecycleState,
    private val review: MutableState<NativeBoardLifecycleReview?>,
    private val release: MutableState<Pair<NativeBoardLifecycleReview, NativeBoardTaskSnapshot>?>,
) {
    @Composable
    fun LazyItemScope.Emit() {
        FsCard {
            Column {
                Text("Original ${command.action} request remains unresolved: ${command.source.boardId}")
                Text(command.payload ?: "No body")

                // Audit needs write permission, and no loading, busy or other activity; a visible
                // but busy state keeps the button disabled.
                val current = state.visible &&
                    state.writeAllowed &&
                    !state.loading &&
                    !state.busy &&
                    !state.other

                TextButton(
                    onClick = {
                        review.value = NativeBoardLifecycleReview(
                            command = command,
                            expectedGeneration = state.generation,
                            expectedAccessGeneration = state.accessGeneration,
                            audited = true,
                        )
                    },
                    enabled = current,
                ) {
                    Text("Audit only")
                }

                // Copying to a local lets the compiler smart-cast evidence to non-null in the
                // click lambda and the enabled check.
                val evidence = state.evidence
                if (evidence != null) {
                    // Release uses its own gate: it needs fresh rather than writeAllowed, ignores
                    // other, and also needs the evidence to match the command's source.
                    TextButton(
                        onClick = {
                            release.value = NativeBoardLifecycleReview(
                                command = command,
                                expectedGeneration = state.generation,
                                expectedAccessGeneration = state.accessGeneration,
                            ) to evidence
                        },
                        enabled = state.visible &&
                            state.fresh &&
                            !state.loading &&
                            !state.busy &&
                            matchesNativeBoardLifecycleSource(command, evidence),
                    ) {
                        Text("Release from current evidence")
                    }
                }
            }
        }
    }
}
