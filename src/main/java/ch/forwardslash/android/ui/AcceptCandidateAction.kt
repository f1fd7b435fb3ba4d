/*
 * Click handler that builds an accept command for one provider suggestion and puts it in the
 * confirmation state.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.InboxPotentialCommand
import ch.forwardslash.android.data.ProviderPotentialContact
import java.util.UUID

internal class AcceptCandidateAction(
    val value: ProviderPotentialContact,
    private val confirmation: MutableState<InboxPotentialCommand?>,
) : () -> Unit {
    override fun invoke() {
        // Each click gets a fresh random UUID as the command's idempotency key.
        confirmation.value = InboxPotentialCommand(value.id, "accept", key = UUID.randomUUID().toString())
    }
}
