/*
 * Renders one card for an MCP channel command that remains unconfirmed, showing its tool and then
 * either its private arguments or a notice, depending on which actor is verified. The card never
 * sends anything itself: its two buttons only write to MutableState holders that the caller owns.
 * One holds a replay review and the other holds a release review paired with a contact snapshot.
 * Every review records the workflow state's generation and access generation at the moment of the
 * click, and all gating is read again from that state on each recomposition.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.NativeContactChannelSnapshot
import ch.forwardslash.android.data.NativeMcpChannelCommand
import ch.forwardslash.android.data.NativeMcpReview
import ch.forwardslash.android.data.matchesNativeContactChannelSource

/**
 * Setting review or releaseReview is the only way this item hands an action back to the caller.
 */
private class McpConnectionCommandItem(
    private val command: NativeMcpChannelCommand,
    private val state: NativeMcpWorkflowState,
    private val idle: Boolean,
    private val review: MutableState<NativeMcpReview?>,
    private val releaseReview: MutableState<Pair<NativeMcpReview, NativeContactChannelSnapshot>?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        FsCard {
            Column {
                // Private arguments are only shown to the actor that created the original command.
                val argumentsAvailable = state.authorized &&
                    state.verification?.identity?.actorId == command.identity.actorId
                Text("Original ${command.tool} remains unconfirmed")
                if (argumentsAvailable) {
                    Text(
                        "Contact ${command.source.contactId} · actor " +
                            command.identity.actorId,
                    )
                    Text(command.arguments)
                } else {
                    Text(
                        "Original private arguments remain in local memory. Confirm " +
                            "access again before displaying or reviewing them.",
                    )
                }
                // A null key means the command cannot be replayed, so the hold text and the review
                // button below both depend on that same null check.
                Text(
                    if (command.key == null) {
                        "This original has no supported replay key and will not be resent."
                    } else {
                        "Only the exact original tool, arguments, key and credential " +
                            "can recover within the local six-day age limit. Every refused " +
                            "replay retains this hold."
                    },
                )
                // Enabling the button requires the whole verified identity to equal the command's
                // identity, which is a stricter test than the actor-id match that decides whether
                // arguments are shown; it also requires the workflow to be idle and not other.
                if (command.key != null) {
                    TextButton(
                        onClick = {
                            review.value = NativeMcpReview(command, state.generation, state.accessGeneration)
                        },
                        enabled = idle && !state.other && state.verification?.identity == command.identity,
                    ) { Text("Review recovery before sending") }
                }
                // The release button appears only when evidence exists and matches the command's
                // channel source. If the evidence is null or belongs to a different channel, the
                // button is hidden.
                val firstContact = state.evidence
                    ?.takeIf { matchesNativeContactChannelSource(command.channel, it) }
                if (firstContact != null) {
                    TextButton(
                        onClick = {
                            releaseReview.value =
                                NativeMcpReview(command, state.generation, state.accessGeneration) to
                                    firstContact
                        },
                        enabled = idle,
                    ) {
                        Text("Release unacknowledged outcome from first contact")
                    }
                }
            }
        }
    }
}
