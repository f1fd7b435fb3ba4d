/*
 * Lays out an unresolved board-task lifecycle command as text plus two buttons. The buttons do not
 * act directly: each records a review or release request into MutableState owned by the caller.
 * Both requests copy state.generation and state.accessGeneration at click time, so the stored
 * request stays tied to the state it was made under.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeBoardTaskLifecycleCommand
import ch.forwardslash.android.data.NativeBoardTaskLifecycleReview
import ch.forwardslash.android.data.NativeBoardTaskSnapshot
import ch.forwardslash.android.data.matchesNativeBoardTaskLifecycleSource
import kotlin.Pair

@Composable
internal fun NativeBoardTaskLifecycleCardContent(
    command: NativeBoardTaskLifecycleCommand,
    state: NativeBoardTaskLifecycleState,
    reviewState: MutableState<NativeBoardTaskLifecycleReview?>,
    releaseState: MutableState<Pair<NativeBoardTaskLifecycleReview, NativeBoardTaskSnapshot>?>
) = Column {
    Text("Original task ${command.action} remains unresolved: ${command.source.boardId}")
    // A null payload shows a fixed placeholder instead of an empty line.
    Text(command.payload ?: "No request body")
    // Review requires visibility and write permission, and is blocked while loading, busy or other
    // is set.
    TextButton(
        {
            reviewState.value = NativeBoardTaskLifecycleReview(
                command,
                state.generation,
                state.accessGeneration,
                true
            )
        },
        enabled = state.visible && state.writeAllowed && !state.loading && !state.busy && !state.other
    ) { Text("Review original-source condition") }
    // Release is only offered once fresh evidence matches the command's original source.
    state.evidence?.let { evidence ->
        TextButton(
            {
                // Pairs the review, built without the trailing true flag, with the exact evidence
                // snapshot on screen, so the release request carries what was checked.
                releaseState.value = NativeBoardTaskLifecycleReview(
                    command,
                    state.generation,
                    state.accessGeneration
                ) to evidence
            },
            enabled = state.visible && state.fresh && !state.loading && !state.busy &&
                matchesNativeBoardTaskLifecycleSource(command, evidence)
        ) { Text("Prepare only if condition changed") }
    }
}
