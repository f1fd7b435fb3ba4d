/*
 * Renders a scrollable panel for one saved list-order request, which is either a held, unconfirmed
 * request or a retained draft. The chosen command is turned into a plan, and each planned entry is
 * listed beside its baseline row. A held request offers two actions: resend it through write, or
 * check its hold through readHold. A draft offers two other actions: open a confirmation review,
 * or discard it. Results are passed back through shared state: confirmation, state.draft and
 * parent.error.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SavedListOrderCommand
import ch.forwardslash.android.data.SavedListOrderReview
import ch.forwardslash.android.data.canStartSavedListOrder
import ch.forwardslash.android.data.savedListOrderPlan
import kotlinx.coroutines.CoroutineScope

/**
 * Callers must pass a non-null held or a non-null draft, because requireNotNull throws when both
 * are null. The idle and parent.visible flags gate every action button.
 */
@Composable
internal fun ColumnScope.SavedListOrderPanelContent(
    held: SavedListOrderCommand?,
    draft: SavedListOrderCommand?,
    state: SavedListOrderState,
    parent: SavedViewDefinitionState,
    workspaceId: String,
    confirmation: MutableState<SavedListOrderReview?>,
    reviewed: MutableState<SavedListOrderReview?>,
    releaseOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    onRefresh: () -> Unit,
    idle: Boolean,
) {
    // The height is capped at 240dp and the content scrolls, so a long entry list cannot push the
    // buttons out of reach.
    Column(
        modifier = Modifier
            .heightIn(max = 240.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The heading is chosen by the same held-versus-draft test that later picks which buttons
        // to show.
        Text(
            text = if (held != null) "Unconfirmed original list order" else "Retained list-order review",
            style = MaterialTheme.typography.titleMedium,
        )
        // An unconfirmed held request takes precedence over the retained draft.
        val command = held ?: requireNotNull(draft)
        // The plan is built from the command's ids and its baseline rows. A null plan shows no
        // entry rows, while the explanatory text and buttons still appear.
        val plan = savedListOrderPlan(
            command.ids,
            command.baseline,
        )
        // Every plan entry id must appear in command.baseline, because first throws
        // NoSuchElementException when no row matches.
        plan?.entries?.forEach { entry ->
            val row = command.baseline
                .first { it.id == entry.id }
            Text(
                text = "${row.label} · ${entry.id} · rank ${entry.sort} · original revision ${entry.version}",
            )
        }
        // This notice appears for both the held case and the draft case.
        Text(
            text = "Shared read-only rows retain their positions. The complete-list comparison is local; the server checks versions only for the submitted rows.",
        )
        if (held != null) {
            Text(
                text = "Original order, versions, body and key stay frozen across navigation. A refreshed order never acknowledges this request.",
            )
            // The click handler is remembered under all of its captured values, so a change to any
            // of them builds a fresh lambda instead of keeping stale state or a stale held
            // command.
            TextButton(
                onClick = remember(state, parent, workspaceId, scope, confirmation, reviewed, releaseOpen, onSessionExpired, onRefresh, api, held) {
                    {
                        write(
                            state,
                            parent,
                            workspaceId,
                            scope,
                            confirmation,
                            reviewed,
                            releaseOpen,
                            onSessionExpired,
                            onRefresh,
                            api,
                            held,
                        )
                    }
                },
                enabled = idle && parent.visible,
                content = { Text("Send original order again") },
            )
            // This follows the same remember pattern as the resend button, calling readHold with
            // the workspace id and API.
            TextButton(
                onClick = remember(state, parent, workspaceId, scope, confirmation, reviewed, releaseOpen, onSessionExpired, api) {
                    {
                        readHold(
                            state,
                            parent,
                            scope,
                            confirmation,
                            reviewed,
                            releaseOpen,
                            onSessionExpired,
                            workspaceId,
                            api,
                        )
                    }
                },
                enabled = idle && parent.visible,
                content = { Text("Check hold") },
            )
        } else {
            // The button is disabled while the list holds a lock, and the click re-checks its
            // conditions, since state may have changed between composition and the click.
            TextButton(
                onClick = remember(command, parent, idle, confirmation) {
                    {
                        // Starting a review needs all of these to pass: canStartSavedListOrder,
                        // using the parent's rows, freshness, actor and hold flag, plus current
                        // visibility and idleness.
                        if (canStartSavedListOrder(
                                command,
                                parent.rows,
                                parent.fresh,
                                parent.actorId,
                                parent.hasListHold,
                            ) && parent.visible && idle
                        ) {
                            // The review records parent.visibilityGeneration alongside the
                            // command, tying the confirmation to the visibility state at the
                            // moment it was opened.
                            confirmation.value = SavedListOrderReview(
                                command,
                                parent.visibilityGeneration,
                            )
                        } else {
                            // On failure, no confirmation opens, and the message is surfaced
                            // through parent.error.
                            parent.error = "Refresh the complete list before reviewing the captured order. Discard this review if the original definitions changed."
                        }
                    }
                },
                enabled = idle && parent.visible && !parent.hasListHold,
                content = { Text("Review original order") },
            )
            TextButton(
                onClick = remember(idle, parent, state, confirmation) {
                    {
                        // While state.pending is non-null, the click does nothing, even though the
                        // button may still appear enabled.
                        if (idle && parent.visible && state.pending == null) {
                            // The draft and any open confirmation are cleared together, so no
                            // review is left pointing at a discarded draft.
                            state.draft = null
                            confirmation.value = null
                        }
                    }
                },
                enabled = idle && parent.visible,
                content = { Text("Discard review") },
            )
        }
    }
}
