/*
 * Click handler that prefills the create-company name field from the sender and sets a pending
 * create_company command for confirmation.
 */
package ch.forwardslash.android.ui

import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.InboxPotentialCommand
import ch.forwardslash.android.data.InboxPotentialSender

/**
 * Prefills the company name with the sender's name and asks for confirmation
 * of creating a company for [sender].
 */
internal class CreateCompanyAction(
    val sender: InboxPotentialSender,
    val createName: MutableState<String>,
    val confirmation: MutableState<InboxPotentialCommand?>,
) : () -> Unit {
    override fun invoke() {
        // A null sender name becomes an empty string, and any name typed for an earlier sender is
        // replaced.
        createName.value = sender.name ?: ""
        confirmation.value = InboxPotentialCommand(sender.id, "create_company")
    }
}
