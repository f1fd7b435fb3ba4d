/*
 * Click handler that stores the sender in the attaching state; it issues no command itself.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.InboxPotentialSender

/** Marks [sender] as the sender being attached to a company. */
internal class AttachingAction(
    val sender: InboxPotentialSender,
    val attaching: MutableState<InboxPotentialSender?>,
) : () -> Unit {
    override fun invoke() {
        // This replaces any sender selected earlier.
        attaching.value = sender
    }
}
