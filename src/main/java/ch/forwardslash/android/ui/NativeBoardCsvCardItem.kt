/*
 * Shows one card in a lazy list for a captured CSV board import, then turns button clicks into
 * values written to shared mutable states that other code observes. The card lists the source
 * board, row counts and actor, and adds warnings when a pending import or a required read exists.
 * Each button has an `enabled` condition and also rechecks live state inside its click handler,
 * because state can change between composition and the click.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeBoardCsvCommand
import ch.forwardslash.android.data.NativeBoardCsvEvidence
import ch.forwardslash.android.data.NativeBoardCsvPresentation
import ch.forwardslash.android.data.NativeBoardCsvRenderGate
import ch.forwardslash.android.data.NativeBoardCsvReview

/**
 * Bundles the command this card shows with the shared screen state; confirmation and release are
 * outputs only, since clicks set them and nothing here reads them back.
 */
private class NativeBoardCsvCardItem(
    private val command: NativeBoardCsvCommand,
    private val state: NativeBoardCsvState,
    private val renderGate: NativeBoardCsvRenderGate,
    private val render: NativeBoardCsvPresentation,
    private val mounted: MutableState<Boolean>,
    private val confirmation: MutableState<NativeBoardCsvReview?>,
    private val release: MutableState<Pair<NativeBoardCsvReview, NativeBoardCsvEvidence>?>,
) {
    @Composable
    fun LazyItemScope.Item() {
        FsCard {
            Column {
                // Falls back to boardId when the source board or its title is null.
                Text("Original CSV import: ${command.source.board?.title ?: command.source.boardId}")
                Text("${command.file.csv.rows.size} captured rows; ${command.file.csv.omitted} additional rows ignored. Actor ${command.source.actorId}.")
                if (state.pending != null) {
                    Text("The original import is unconfirmed and will not be replayed. Partial row or field writes may exist.")
                }
                if (state.requiredRead != null) {
                    Text("A separately begun read of the original board is required. An acknowledged count is not proof of individual task creation; missing/replaced boards do not satisfy an acknowledged read.")
                }
                // The action row appears only when this command is the current draft and neither a
                // pending import nor a required read exists, so it never shows alongside either
                // warning above.
                if (state.draft == command && state.pending == null && state.requiredRead == null) {
                    Row {
                        // `enabled` checks visible and other, while the click checks rendered(),
                        // blocked and the draft match, so a click takes effect only if both sets
                        // hold at their own moments.
                        TextButton(
                            onClick = {
                                val current = rendered(renderGate, render, state, mounted)
                                if (
                                    current &&
                                    state.writeAllowed &&
                                    state.fresh &&
                                    !state.busy &&
                                    !state.loading &&
                                    !state.blocked &&
                                    state.draft == command
                                ) {
                                    // Reads generation and access at click time, not at
                                    // composition.
                                    val captured = NativeBoardCsvReview(command, state.generation, state.access)
                                    confirmation.value = captured
                                }
                            },
                            enabled = state.visible && state.writeAllowed && state.fresh && !state.busy && !state.loading && !state.other,
                        ) { Text("Review and import again") }
                        TextButton(
                            onClick = {
                                val current = rendered(renderGate, render, state, mounted)
                                if (current && !state.busy && !state.loading) {
                                    // Unlike review, discard skips the writeAllowed and fresh
                                    // checks and needs only a rendered, idle card.
                                    state.discard(command)
                                }
                            },
                            enabled = state.visible && !state.busy && !state.loading,
                        ) { Text("Discard") }
                    }
                }
                // The local copy lets the click handler compare it with state.evidence later, so
                // the click does nothing if the evidence changed since composition.
                val currentEvidence = state.evidence
                if (currentEvidence != null) {
                    TextButton(
                        onClick = {
                            val current = rendered(renderGate, render, state, mounted)
                            if (
                                current &&
                                state.evidence == currentEvidence &&
                                state.original == command &&
                                state.fresh &&
                                !state.loading &&
                                !state.busy
                            ) {
                                val captured = NativeBoardCsvReview(command, state.generation, state.access)
                                // Pairs the review with the evidence shown on screen, which the
                                // check above proved still equals state.evidence.
                                release.value = captured to currentEvidence
                            }
                        },
                        enabled = state.visible && state.fresh && !state.loading && !state.busy,
                    ) { Text("Release original import status") }
                }
            }
        }
    }
}
