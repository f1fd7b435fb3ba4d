/*
 * Picks the dismiss text from the receipt: "Close" when a create receipt exists, "Cancel" while
 * none does.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.ContactCreateReceipt

/** Label of the create-contact dialog's dismiss button. */
internal class DismissLabel(
    private val receipt: ContactCreateReceipt?,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (receipt != null) "Close" else "Cancel")
    }
}
