/*
 * Zero-argument click handler that forwards its stored string to onOpenContact.
 */
package ch.forwardslash.android.ui

private class OpenContactAction(
    private val onOpenContact: (String) -> Unit,
    val value: String,
) : () -> Unit {
    override fun invoke() {
        onOpenContact(value)
    }
}
