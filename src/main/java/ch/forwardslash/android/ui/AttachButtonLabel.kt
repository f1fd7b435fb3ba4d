/*
 * Composable row content that labels an attach button with the matched company name, falling back
 * to the bare id.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ch.forwardslash.android.data.InboxPotentialSender

internal class AttachButtonLabel(
    val sender: InboxPotentialSender,
    val id: String,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // With matchedCompanyName null and id "c1", the label reads "Attach to c1".
        Text("Attach to ${sender.matchedCompanyName ?: id}")
    }
}
