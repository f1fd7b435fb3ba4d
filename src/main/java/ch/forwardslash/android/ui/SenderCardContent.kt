/*
 * Renders one inbound potential sender as card content: a title, its contact lines, a formatted
 * creation date and a set of action buttons. Every MutableState is passed in by the caller and
 * shared with other UI, so the buttons and their enabled flag follow state that other code
 * changes. The buttons do not run commands themselves. They pass the sender and a shared state
 * holder to AttachConfirmAction, CreateCompanyAction, AttachingAction or IgnoreAction, and
 * those handlers record the next step.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.InboxPotentialCommand
import ch.forwardslash.android.data.InboxPotentialSender
import ch.forwardslash.android.data.formatTaskDueAt

// Content of the FsCard shown for one inbound potential sender.
internal class SenderCardContent(
    private val sender: InboxPotentialSender,
    private val canWrite: Boolean,
    private val busy: MutableState<Boolean>,
    private val pendingJson: MutableState<String?>,
    private val inboundLoading: MutableState<Boolean>,
    private val inboundError: MutableState<String?>,
    private val inbound: MutableState<List<InboxPotentialSender>?>,
    private val confirmation: MutableState<InboxPotentialCommand?>,
    private val createName: MutableState<String>,
    private val ignoreReason: MutableState<String>,
    private val attaching: MutableState<InboxPotentialSender?>,
) {
  @Composable
  operator fun invoke(cardScope: ColumnScope) {
    // The title falls back from name to email to phone, then to a fixed label. A sender with only
    // a phone number shows that number as the title and again as a contact line below it.
    Text(text = sender.name ?: (sender.email ?: (sender.phone ?: "Unknown sender")), style = MaterialTheme.typography.titleMedium)
    // listOfNotNull drops missing fields, so this draws zero, one or two lines.
    for (contact in listOfNotNull(sender.email, sender.phone)) {
      Text(text = contact)
    }
    // formatTaskDueAt returns a nullable string, and a null result is shown as "Date unavailable".
    val dueAt = formatTaskDueAt(sender.createdAt)
    Text(text = dueAt ?: "Date unavailable", style = MaterialTheme.typography.bodySmall)
    // Actions stay disabled while a command runs or awaits confirmation and until the inbound list has loaded without error.
    val actionsEnabled = canWrite && !busy.value && pendingJson.value == null && !inboundLoading.value && inboundError.value == null && inbound.value != null
    val matchedCompanyId = sender.matchedCompanyId
    // The match button appears only when a company was matched. Its label uses the company id when
    // the name is null.
    if (matchedCompanyId != null) {
      // The lambda is remembered per sender and company id, so it is rebuilt when the card is
      // reused for another sender.
      TextButton(onClick = remember(sender, matchedCompanyId) { AttachConfirmAction(sender, matchedCompanyId, confirmation) }, enabled = actionsEnabled) {
        Text(text = "Match confirmed: ${sender.matchedCompanyName ?: matchedCompanyId}", style = MaterialTheme.typography.bodySmall)
      }
    }
    Row {
      // The key and the argument are the createName state object, not its text, so
      // executeSenderAction can read whatever is typed when it runs.
      TextButton(onClick = remember(createName, sender) { CreateCompanyAction(sender, createName, confirmation) }, enabled = actionsEnabled) {
        Text(text = "Create company")
      }
      TextButton(onClick = remember(sender) {
        // Unlike the other actions, this one is handed the attaching state instead of
        // confirmation.
        AttachingAction(sender, attaching)
      }, enabled = actionsEnabled) {
        Text(text = "Attach")
      }
      TextButton(onClick = remember(ignoreReason, sender) { IgnoreAction(sender, ignoreReason, confirmation) }, enabled = actionsEnabled) {
        Text(text = "Ignore")
      }
    }
  }
}
