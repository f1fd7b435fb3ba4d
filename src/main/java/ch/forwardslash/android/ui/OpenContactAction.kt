/*
 * Binds one contact to the open callback, giving a lambda that takes no arguments.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.CrmContact

internal class OpenContactAction(
    private val onOpenContact: (CrmContact) -> Unit,
    private val contact: CrmContact,
) : () -> Unit {
    override fun invoke() {
        onOpenContact(contact)
    }
}
