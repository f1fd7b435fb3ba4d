/*
 * Bundles the inbox screen's triage actions and a dropdown picker. The two inline helpers take the
 * screen's many MutableState holders as separate parameters and pass them on unchanged to
 * executeTriage or triage, which share and update that screen state. InboxPicker keeps only its
 * own open or closed flag and reports each choice through onSelect, leaving the stored selection
 * to the caller.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxItem
import ch.forwardslash.android.data.InboxTriageCommand
import kotlinx.coroutines.CoroutineScope

private inline fun triageCommandAction(
  command: InboxTriageCommand,
  isBusy: Boolean,
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  lastError: MutableState<String?>,
  lastCommand: MutableState<String?>,
  onDone: () -> Unit,
  api: ForwardslashApi,
  pending: MutableState<Int>,
  selected: MutableState<Set<String>>,
  items: MutableState<List<InboxItem>>,
  total: MutableState<Int?>,
  cursor: MutableState<Int?>,
  filter: MutableState<String>,
  sort: MutableState<String>,
  expanded: MutableState<String?>,
  toast: MutableState<String?>,
  undo: MutableState<String?>,
  history: MutableState<List<TriageHistoryEntry>>,
  refreshing: MutableState<Boolean>,
  dialog: MutableState<InboxConfirmation?>,
  retries: MutableState<List<InboxTriageRetry>>,
  hasMore: MutableState<Boolean>,
  loading: MutableState<Boolean>
) {
  // Arguments are positional and the command goes last, so any change to the parameter order here
  // or in executeTriage must be mirrored in this call.
  executeTriage(isBusy, scope, busy, lastError, lastCommand, onDone, api, pending, selected, items, total, cursor, filter, sort, expanded, toast, undo, history, refreshing, dialog, retries, hasMore, loading, command)
}

private inline fun triageStatusAction(
  item: InboxItem,
  busy: MutableState<Boolean>,
  isBusy: Boolean,
  scope: CoroutineScope,
  lastError: MutableState<String?>,
  lastCommand: MutableState<String?>,
  onDone: () -> Unit,
  api: ForwardslashApi,
  pending: MutableState<Int>,
  selected: MutableState<Set<String>>,
  items: MutableState<List<InboxItem>>,
  total: MutableState<Int?>,
  cursor: MutableState<Int?>,
  filter: MutableState<String>,
  sort: MutableState<String>,
  expanded: MutableState<String?>,
  toast: MutableState<String?>,
  undo: MutableState<String?>,
  history: MutableState<List<TriageHistoryEntry>>,
  refreshing: MutableState<Boolean>,
  dialog: MutableState<InboxConfirmation?>,
  retries: MutableState<List<InboxTriageRetry>>,
  hasMore: MutableState<Boolean>,
  loading: MutableState<Boolean>,
  targetStatus: String,
  isArchived: Boolean
) {
  // This helper takes busy before isBusy, the reverse of triageCommandAction. The item,
  // targetStatus and isArchived are appended, and undoable is always true, so every status change
  // made through this helper is requested as undoable.
  triage(busy, isBusy, scope, lastError, lastCommand, onDone, api, pending, selected, items, total, cursor, filter, sort, expanded, toast, undo, history, refreshing, dialog, retries, hasMore, loading, item, targetStatus, isArchived, undoable = true)
}

@Composable
private fun InboxPicker(label: String, selected: String, options: List<String>, onSelect: (String) -> Unit) {
  // Keyed on label, so the menu starts closed again when the picker is reused with a different
  // label.
  var menuOpen by remember(label) { mutableStateOf(false) }
  Box {
    // Shows the label, then ": ", then the display text that inboxFilterLabel gives for the
    // current selection.
    TextButton(onClick = { menuOpen = true }) { Text(label + ": " + inboxFilterLabel(label, selected)) }
    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
      // Closes the menu before calling onSelect, so it is already dismissed whatever the callback
      // does.
      options.forEach { o -> DropdownMenuItem(text = { Text(inboxFilterLabel(label, o)) }, onClick = { menuOpen = false; onSelect(o) }) }
    }
  }
}
