/*
 * Renders one create command as a card showing its actor and payload, a warning while a create is
 * pending, and the acknowledged public ID once a receipt has been read. The buttons never act
 * directly: they write a NativeBoardCreateReview, alone or paired with evidence, into hoisted
 * MutableState holders passed in by the caller. Each click handler calls rendered again, because
 * the enabled flag was computed at composition and may be stale by click time.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.NativeBoardCreateCommand
import ch.forwardslash.android.data.NativeBoardCreateEvidence
import ch.forwardslash.android.data.NativeBoardCreatePresentation
import ch.forwardslash.android.data.NativeBoardCreateRenderGate
import ch.forwardslash.android.data.NativeBoardCreateReview

import kotlin.Pair

/** Card for one create command with its Review/Discard/Reissue buttons; every action is gated on the current render. */
@Suppress("FunctionName")
@Composable
internal fun LazyItemScope.NativeBoardCreationItem(
    command: NativeBoardCreateCommand,
    state: NativeBoardCreationState,
    renderGate: NativeBoardCreateRenderGate,
    render: NativeBoardCreatePresentation,
    mounted: MutableState<Boolean>,
    review: MutableState<NativeBoardCreateReview?>,
    release: MutableState<Pair<NativeBoardCreateReview, NativeBoardCreateEvidence>?>,
) {
    FsCard {
    Column {
        Text("Original actor: ${command.actorId}")
        Text(command.payload)
        // Any non-null pending value shows the warning; its contents are not read.
        state.pending?.let {
            Text("No resend is available. A timeout or error does not prove that creation failed.")
        }
        state.requiredRead?.receipt?.let {
            Text("Acknowledged public ID: ${it.publicId} · created ${it.createdAt}. This is not an internal Board ID.")
        }
        // Review and Discard appear only while this command is the current draft and nothing is
        // pending or awaiting a read, so they vanish once a send is in flight.
        if (
            state.draft == command &&
            state.pending == null &&
            state.requiredRead == null
        ) {
            Row {
                TextButton(onClick = {
                    if (rendered(renderGate, render, state, mounted)) {
                        // Generation and access are read at click time, so the review records the
                        // state as it was when the user tapped.
                        review.value = NativeBoardCreateReview(command, state.generation, state.access)
                    }
                }, enabled = rendered(renderGate, render, state, mounted) && state.fresh && !state.loading && !state.busy && !state.other) {
                    Text("Review")
                }
                TextButton(onClick = {
                    if (rendered(renderGate, render, state, mounted) && state.discard(command)) {
                        review.value = null
                    }
                }, enabled = rendered(renderGate, render, state, mounted) && !state.loading && !state.busy && !state.other) {
                    Text("Discard")
                }
            }
        }
        // Reissue depends only on evidence being present, not on the draft check above, and is
        // enabled only when state.accepts(evidence.read).
        state.evidence?.let { evidence ->
            TextButton(onClick = {
                if (rendered(renderGate, render, state, mounted)) {
                    // The evidence paired here is the value captured at composition, not one
                    // re-read at click time.
                    release.value = NativeBoardCreateReview(command, state.generation, state.access) to evidence
                }
            }, enabled = rendered(renderGate, render, state, mounted) && state.fresh && !state.loading && !state.busy && state.accepts(evidence.read)) {
                Text("Reissue as separate create command")
            }
        }
    }
    }
}
