/*
 * Shows the "Confirm" button that runs a pending InboxPotentialCommand. canExecuteAction decides
 * on each recomposition whether the button is enabled, using write access and the shared busy,
 * pending, loading, error and list states. On click, the command is copied with the typed company
 * name or ignore reason, and the caller's executeAction runs it and updates the shared states.
 */
package ch.forwardslash.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxPotentialCommand
import ch.forwardslash.android.data.InboxPotentialSender
import ch.forwardslash.android.data.ProviderPotentialContact
import ch.forwardslash.android.data.canExecuteInboxPotentialCommand
import ch.forwardslash.android.data.parseInboxPotentialCommand

internal class ExecuteButton(
    private val pendingJson: MutableState<String?>,
    private val canWrite: Boolean,
    private val busy: MutableState<Boolean>,
    private val providers: MutableState<List<ProviderPotentialContact>?>,
    private val inbound: MutableState<List<InboxPotentialSender>?>,
    private val providerLoading: MutableState<Boolean>,
    private val inboundLoading: MutableState<Boolean>,
    private val providerError: MutableState<String?>,
    private val inboundError: MutableState<String?>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val executeAction: (InboxPotentialCommand) -> Unit,
    private val api: ForwardslashApi,
    private val onSessionExpired: () -> Unit,
    private val confirmedContact: MutableState<String?>,
    private val confirmedCompany: MutableState<String?>,
    private val command: InboxPotentialCommand,
    private val createName: MutableState<String>,
    private val ignoreReason: MutableState<String>,
    private val confirmation: MutableState<InboxPotentialCommand?>,
) {
  @Composable
  operator fun invoke() {
    // The remember keys are mostly state holders whose identity stays the same, so the lambda is
    // rarely rebuilt. This works because their values are read only when the button is clicked.
    TextButton(onClick = remember(pendingJson, canWrite, busy, providers, inbound, providerLoading, inboundLoading, providerError, inboundError, error, notice, executeAction, api, onSessionExpired, confirmedContact, confirmedCompany, command, createName, ignoreReason) {
      {
        // The text is read at click time, so the latest edit is used.
        val name = createName.value
        // The typed name only applies to "create_company", the reason only to "ignore".
        val companyName = if (command.action == "create_company") name else null
        val reason = ignoreReason.value
        // For any other action, both name and reason are set to null, which replaces whatever the
        // command already carried.
        executeAction(command.copy(name = companyName, reason = if (command.action == "ignore") reason else null))
      }
    }, enabled = canExecuteAction(canWrite, pendingJson, busy, providers, inbound, providerLoading, inboundLoading, providerError, inboundError, command)) {
      Text(text = "Confirm")
    }
  }
}

// Whether command may run now: the held command, write access, busy flag and the state of the list
// the command belongs to (provider suggestions or inbound senders).
internal fun canExecuteAction(
    canWrite: Boolean,
    pendingJson: MutableState<String?>,
    busy: MutableState<Boolean>,
    providers: MutableState<List<ProviderPotentialContact>?>,
    inbound: MutableState<List<InboxPotentialSender>?>,
    providerLoading: MutableState<Boolean>,
    inboundLoading: MutableState<Boolean>,
    providerError: MutableState<String?>,
    inboundError: MutableState<String?>,
    command: InboxPotentialCommand,
): Boolean = canExecuteInboxPotentialCommand(
    command,
    pending = parseInboxPotentialCommand(pendingJson.value),
    canWrite = canWrite,
    busy = busy.value,
    feedLoaded = if (command.provider) providers.value != null else inbound.value != null,
    feedLoading = if (command.provider) providerLoading.value else inboundLoading.value,
    feedError = if (command.provider) providerError.value else inboundError.value,
)
