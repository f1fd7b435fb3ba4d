/*
 * Shows the inbox and lets the user triage its items, with filters, paging cursors and triage
 * progress all held in Compose state. A triage action runs triage → executeTriage. That path
 * stores the command as pending JSON, marks the item busy and sends the request on the IO
 * dispatcher. Once the change is confirmed, it reloads the current page through loadPage. The date
 * pickers write ISO date strings into the from/to filters and bump pageGeneration. Only one triage
 * runs at a time, because busyItemId and pendingTriage both block new requests.
 */
package ch.forwardslash.android.ui

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import ch.forwardslash.android.data.AccountInfoResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxCampaignOption
import ch.forwardslash.android.data.InboxItem
import ch.forwardslash.android.data.InboxTriageCommand
import ch.forwardslash.android.data.inboxTriageConfirmed
import ch.forwardslash.android.data.retainTargetCommand
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun InboxScreen(api: ForwardslashApi, account: AccountInfoResponse, initialFilters: InboxFilterSnapshot?, onInitialFiltersConsumed: () -> Unit, onSessionExpired: () -> Unit, contentPadding: PaddingValues) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<InboxItem>>(emptyList()) }
    val campaigns = remember { mutableStateOf<List<InboxCampaignOption>>(emptyList()) }
    val view = remember { mutableStateOf(InboxView.DEFAULT) }
    val type = remember { mutableStateOf(INBOX_ALL_TYPES) }
    val status = remember { mutableStateOf(INBOX_ACTIVE_STATUS) }
    val campaignId = remember { mutableStateOf(INBOX_ALL_CAMPAIGNS) }
    val fromDate = remember { mutableStateOf("") }
    val toDate = remember { mutableStateOf("") }
    val sort = remember { mutableStateOf(INBOX_ATTENTION_SORT) }
    val tab = remember { mutableStateOf(INBOX_TAB_TRIAGE) }
    val selectedItem = remember { mutableStateOf<InboxItem?>(null) }
    val loading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val busyItemId = remember { mutableStateOf<String?>(null) }
    val pendingTriage = remember { mutableStateOf<String?>(null) }
    val nextCursor = remember { mutableStateOf<String?>(null) }
    val currentCursor = remember { mutableStateOf<String?>(null) }
    // Only cursorHistory uses rememberSaveable, so only it is restored after a configuration
    // change; the other states go back to their defaults.
    val cursorHistory = rememberSaveable { mutableStateOf<List<String>>(emptyList()) }
    val pageGeneration = remember { mutableStateOf(0) }
    val appliedQuery = remember { mutableStateOf<String?>(null) }
    // This is worked out again on every recomposition from the selected tab, so switching tabs
    // turns triage on or off at once.
    val canTriage = inboxAllowed(tab.value)

    fun executeTriage(command: InboxTriageCommand) {
        // A call made while another item is busy, or on a tab that forbids triage, is dropped
        // without any message.
        if (busyItemId.value != null || !canTriage) return
        // A command that is still pending is being retried after a restart or failure.
        val recoveringPersistedCommand = pendingTriage.value != null
        // The command is saved before the request goes out, so it stays recorded if the request
        // fails or the coroutine is cancelled.
        pendingTriage.value = command.toJson()
        busyItemId.value = command.queueId
        errorMessage.value = null
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    runCatching { api.triage(command.toRequest()) }
                        .getOrElse { failure -> inboxTransportFailureResponse(failure.javaClass.name) }
                }
                // After a 401 the caller is told the session expired, and the code still goes on
                // to the confirmation check below.
                if (response.status == 401) onSessionExpired()
                if (inboxTriageConfirmed(response)) {
                    pendingTriage.value = null
                    if (command.closeSelection) selectedItem.value = null
                    // Passing currentCursor and the current history reloads the same page rather
                    // than the first one, so the user keeps their place.
                    loadPage(
                        scope, pageGeneration, view, type, status, appliedQuery, sort, campaignId, fromDate, toDate,
                        onSessionExpired, loading, errorMessage, api, items, campaigns, nextCursor, currentCursor, cursorHistory,
                        currentCursor.value, cursorHistory.value
                    )
                } else {
                    // retainTargetCommand decides from the status and error code whether the
                    // pending JSON is kept; if it is cleared, triage accepts a new command.
                    if (!retainTargetCommand(response.status, response.errorCode, false, recoveringPersistedCommand)) pendingTriage.value = null
                    errorMessage.value = response.message ?: "The inbox change could not be verified. Retry the same request."
                }
            } finally {
                // This runs on success, failure and cancellation, which frees the busy guard;
                // pendingTriage is left to the branches above.
                busyItemId.value = null
            }
        }
    }

    fun triage(item: InboxItem, action: String, closeSelection: Boolean, confirm: Boolean) {
        // While a command is pending, new triage actions are ignored until a confirmation or
        // retainTargetCommand clears it.
        if (pendingTriage.value != null) return
        // Each call gets a new random requestId, so two separate taps build two distinct commands.
        executeTriage(
            InboxTriageCommand(
                queueId = item.id,
                type = item.type,
                itemId = item.itemId,
                action = action,
                closeSelection = closeSelection,
                requestId = UUID.randomUUID().toString(),
                confirm = confirm,
            )
        )
    }

    fun openFromDatePicker() {
        // A blank or unparsable filter opens the picker on today's date.
        val current = fromDate.value.takeIf { it.isNotBlank() }?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: LocalDate.now()
        // DatePickerDialog counts months from 0, so 0 means January; hence monthValue - 1 when
        // opening and month + 1 in the callback. LocalDate.toString stores the result as
        // yyyy-MM-dd.
        DatePickerDialog(
            context,
            { _, year, month, day ->
                fromDate.value = LocalDate.of(year, month + 1, day).toString()
                // The counter goes up after each date choice; it is the same pageGeneration that
                // loadPage receives.
                pageGeneration.value += 1
            },
            current.year, current.monthValue - 1, current.dayOfMonth
        ).show()
    }

    // Works like openFromDatePicker for toDate; neither picker checks the chosen date against the
    // other bound.
    fun openToDatePicker() {
        val current = toDate.value.takeIf { it.isNotBlank() }?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: LocalDate.now()
        DatePickerDialog(
            context,
            { _, year, month, day ->
                toDate.value = LocalDate.of(year, month + 1, day).toString()
                pageGeneration.value += 1
            },
            current.year, current.monthValue - 1, current.dayOfMonth
        ).show()
    }

}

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
