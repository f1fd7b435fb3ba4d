/*
 * Click handler that records a pending attach command for the sender and company id in the
 * confirmation state; it sends nothing itself.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.InboxPotentialCommand
import ch.forwardslash.android.data.InboxPotentialSender

/**
 * Asks for confirmation of attaching [sender] to the company [id].
 */
internal class AttachConfirmAction(
    val sender: InboxPotentialSender,
    val id: String,
    val confirmation: MutableState<InboxPotentialCommand?>,
) : () -> Unit {
    override fun invoke() {
        // This replaces any pending command, so only the latest choice awaits confirmation.
        confirmation.value = InboxPotentialCommand(sender.id, "attach", companyId = id)
    }
}
