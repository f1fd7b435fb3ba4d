/*
 * Click handler that builds an accept command for one provider suggestion and passes it, with the
 * confirmation state, to setConfirmation.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.InboxPotentialCommand
import ch.forwardslash.android.data.ProviderPotentialContact
import java.util.UUID

private class AcceptCandidateAction(
    val value: ProviderPotentialContact,
    private val confirmation: MutableState<InboxPotentialCommand?>,
) : () -> Unit {
    override fun invoke() {
        // Each click gets a fresh random UUID as the command's idempotency key.
        setConfirmation(confirmation, InboxPotentialCommand(value.id, "accept", idempotencyKey = UUID.randomUUID().toString()))
    }
}
