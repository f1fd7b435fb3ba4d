/*
 * Renders the top item of a lazy list: a heading, a guidance line, an error banner, a notice,
 * links to a just-confirmed contact or company, and controls for one unresolved command. All state
 * comes in as MutableState holders owned by the caller. Each recomposition reads their current
 * values, and the click handlers pass the command to onCheckOutcome and onExecute, which update
 * them. An instance is invoked with the LazyItemScope of the item it draws.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxPotentialCommand
import ch.forwardslash.android.data.InboxPotentialSender
import ch.forwardslash.android.data.ProviderPotentialContact


// Header, status lines and pending-command actions at the top of the potential contacts list.
@Suppress("LongMethod")
internal class PendingCommandItem(
  private val pending: InboxPotentialCommand?,
  private val errorState: MutableState<String?>,
  private val noticeState: MutableState<String?>,
  private val confirmedContactState: MutableState<String?>,
  private val onOpenContact: (String) -> Unit,
  private val confirmedCompanyState: MutableState<String?>,
  private val onOpenCompany: (String) -> Unit,
  private val busyState: MutableState<Boolean>,
  private val providerLoadingState: MutableState<Boolean>,
  private val providerErrorState: MutableState<String?>,
  private val onCheckOutcome: (InboxPotentialCommand) -> Unit,
  private val api: ForwardslashApi,
  private val onSessionExpired: () -> Unit,
  private val providersState: MutableState<List<ProviderPotentialContact>?>,
  private val pendingJsonState: MutableState<String?>,
  private val inboundLoadingState: MutableState<Boolean>,
  private val inboundErrorState: MutableState<String?>,
  private val inboundState: MutableState<List<InboxPotentialSender>?>,
  private val canWrite: Boolean,
  private val confirmationState: MutableState<InboxPotentialCommand?>,
  private val onExecute: (InboxPotentialCommand) -> Unit,
) {
  @Composable
  operator fun invoke(receiver: LazyItemScope) {
    Text("Potential contacts", style = MaterialTheme.typography.headlineSmall)
    Text(
      "Review suggestions before creating records. Adding a person does not authorize outreach.",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // The banner appears only while errorState is non-null, and the message text is passed
    // straight through.
    errorState.value?.let { FsBanner(it, true) }
    noticeState.value?.let { Text(it, color = MaterialTheme.colorScheme.tertiary) }
    // These buttons appear only while their state holds a value, and the click passes the value
    // captured at composition.
    confirmedContactState.value?.let { handle ->
      TextButton(onClick = { onOpenContact(handle) }) { Text("Open contact") }
    }
    confirmedCompanyState.value?.let { key ->
      TextButton(onClick = { onOpenCompany(key) }) { Text("Open company") }
    }
    // With no pending command, the item ends after the status lines, and neither action button is
    // shown.
    pending?.let { command ->
      Text(
        "An action for ${command.id} is unresolved. " +
          "Other actions are held until its outcome is checked.",
        style = MaterialTheme.typography.bodySmall,
      )
      // The check is disabled while busyState or providerLoadingState is true, so no check starts
      // while either flag is set.
      TextButton(
        onClick = {
          onCheckOutcome(command)
        },
        enabled = !busyState.value && !providerLoadingState.value,
      ) { Text("Check result") }
      // Approve & run is offered only for provider commands, and canExecute decides whether it is
      // enabled from mostly the same holders that execute receives.
      if (command.provider) {
        TextButton(
          onClick =
            {
              onExecute(command)
            },
          enabled =
            canExecuteAction(
              canWrite, pendingJsonState, busyState, providersState, inboundState,
              providerLoadingState, inboundLoadingState, providerErrorState, inboundErrorState,
              command,
            ),
        ) { Text("Approve & run") }
      }
    }
  }
}
