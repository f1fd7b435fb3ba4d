/*
 * Click handler that resets the ignore-reason field and sets a pending ignore command for the
 * sender.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.InboxPotentialCommand
import ch.forwardslash.android.data.InboxPotentialSender

/**
 * Clears the ignore reason and asks for confirmation of ignoring [sender].
 */
internal class IgnoreAction(
    val sender: InboxPotentialSender,
    val ignoreReason: MutableState<String>,
    val confirmation: MutableState<InboxPotentialCommand?>,
) : () -> Unit {
    override fun invoke() {
        // Clearing the field stops a reason typed for an earlier sender from carrying over to this
        // one.
        ignoreReason.value = ""
        confirmation.value = InboxPotentialCommand(sender.id, "ignore")
    }
}
