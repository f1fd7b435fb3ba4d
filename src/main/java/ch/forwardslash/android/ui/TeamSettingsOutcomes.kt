/*
 * Lists the result of each created invitation: its email, whether the email was sent, its expiry
 * and a copy-link action. The receipts, error and busy flags are MutableState objects shared with
 * the caller. Copying and dismissing both stay disabled while busy is true.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import ch.forwardslash.android.data.TeamInvitationReceipt

import java.time.Instant

@Composable
internal fun ColumnScope.TeamSettingsOutcomes(
    invitationReceipts: MutableState<List<TeamInvitationReceipt>>,
    clipboard: ClipboardManager,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    Text("Invitation outcomes", style = MaterialTheme.typography.titleMedium)
    Text("Share invitation links only with their intended invitees.")
    invitationReceipts.value.forEach { receipt ->
        Text("${receipt.email} · ${if (receipt.sent) "Email sent" else "Email not sent"}")
        Text("Expires ${teamDateLabel(receipt.expiresAt)}", style = MaterialTheme.typography.bodySmall)
        // A receipt with a null link shows the unavailable notice in place of the copy button.
        receipt.link?.also { link ->
            TextButton(onClick = {
                if (Instant.parse(receipt.expiresAt).isAfter(Instant.now())) {
                    clipboard.setText(AnnotatedString(link))
                } else {
                    error.value = "This invitation link has expired. Renew the invitation to generate another."
                }
            }, enabled = !busy.value) { Text("Copy link") }
        } ?: Text("The invitation link is unavailable.")
    }
    // Clearing the shared list removes every outcome at once, including any links not yet copied.
    TextButton(onClick = { invitationReceipts.value = emptyList() }, enabled = !busy.value) {
        Text("Dismiss")
    }
}
