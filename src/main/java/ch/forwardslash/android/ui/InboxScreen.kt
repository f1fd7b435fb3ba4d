/*
 * Shows a paged, filterable inbox work queue and, when an item is opened, its detail: an email
 * thread with a reply row, a form, or a generic row. A pair of chips switches to potential
 * contacts, whose saveable state a state holder keeps while it is hidden. Filters live in saveable
 * state, and every filter change bumps reloadKey, which restarts the effect that calls loadPage
 * for the first page. Paging keeps a stack of earlier cursors, and pageGeneration drops responses
 * that a newer request has overtaken. Triage goes through triageItem, which saves the encoded
 * command in pendingTriage before runTriage sends it, so only one update is in flight and an
 * unresolved one holds all other actions until a retry succeeds.
 */
package ch.forwardslash.android.ui

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.InboxCampaignOption
import ch.forwardslash.android.data.InboxEmailMessage
import ch.forwardslash.android.data.InboxItem
import ch.forwardslash.android.data.InboxThreadResult
import ch.forwardslash.android.data.InboxThreadSummary
import ch.forwardslash.android.data.InboxTriageCommand
import ch.forwardslash.android.data.parseInboxThread
import ch.forwardslash.android.data.parseInboxTriageCommand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.inboxDateRange
import ch.forwardslash.android.data.parseInboxPage
import ch.forwardslash.android.data.InboxPageResult
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.unit.sp

/**
 * The callbacks pass navigation and follow-up requests to the caller. canAct gates triage and
 * retry here and is passed down to the child views.
 */
@Composable
fun InboxScreen(
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    modifier: Modifier = Modifier,
    onContactSelected: (String) -> Unit = {},
    onCompanySelected: (String) -> Unit = {},
    onFormOpened: (String) -> Unit = {},
    onTaskRequested: (String) -> Unit = {},
    onNoteRequested: (String) -> Unit = {},
    onMessageSent: (String) -> Unit = {},
    canAct: Boolean = true,
    onOpenCampaign: (String) -> Unit = {},
    onOpenDeal: (String) -> Unit = {},
    onOpenPage: (String) -> Unit = {},
    onOpenMeeting: (String) -> Unit = {},
) {
    // Only the current page is held here. Because it uses remember, not rememberSaveable, it is
    // lost on recreation and fetched again by the load effect.
    val itemsState = remember { mutableStateOf(emptyList<InboxItem>()) }
    var items by itemsState
    // A non-null value switches the screen to the detail view and starts the thread-loading
    // effect.
    var selectedItem by remember { mutableStateOf<InboxItem?>(null) }
    // Saveable, so the chosen tab survives recreation.
    var showPotential by rememberSaveable { mutableStateOf(false) }
    var messages by remember { mutableStateOf(emptyList<InboxEmailMessage>()) }
    val threadSummaryState = remember { mutableStateOf<InboxThreadSummary?>(null) }
    var threadSummary by threadSummaryState
    // Records which thread the messages belong to. A reload of the same thread can then keep the
    // old messages on screen until the new response arrives.
    var loadedThreadId by remember { mutableStateOf<String?>(null) }
    // Cursor for the page after the one shown. Null means there is no next page.
    val nextCursorState = remember { mutableStateOf<String?>(null) }
    var nextCursor by nextCursorState
    // Stack of cursors for the pages before the current one. Page 1 is stored as "".
    val cursorHistoryState = remember { mutableStateOf(emptyList<String>()) }
    var cursorHistory by cursorHistoryState
    // Cursor that loaded the shown page. It is null for the first page and is pushed onto the
    // history when moving forward.
    val currentCursorState = remember { mutableStateOf<String?>(null) }
    var currentCursor by currentCursorState
    // The text the user is editing. Only appliedQuery is sent, after the search button is pressed.
    var searchDraft by rememberSaveable { mutableStateOf("") }
    val appliedQueryState = rememberSaveable { mutableStateOf("") }
    var appliedQuery by appliedQueryState
    val viewState = rememberSaveable { mutableStateOf("inbox") }
    var view by viewState
    // For type, state, campaign and the dates, an empty string means the filter is unset.
    val typeState = rememberSaveable { mutableStateOf("") }
    var type by typeState
    val stateState = rememberSaveable { mutableStateOf("") }
    var state by stateState
    val sortState = rememberSaveable { mutableStateOf("newest") }
    var sort by sortState
    val campaignIdState = rememberSaveable { mutableStateOf("") }
    var campaignId by campaignIdState
    // Dates are kept as year-month-day text with zero-padded month and day, as written by the date
    // picker listeners.
    val fromDateState = rememberSaveable { mutableStateOf("") }
    var fromDate by fromDateState
    val toDateState = rememberSaveable { mutableStateOf("") }
    var toDate by toDateState
    val campaignsState = remember { mutableStateOf(emptyList<InboxCampaignOption>()) }
    var campaigns by campaignsState
    var campaignMenuOpen by remember { mutableStateOf(false) }
    // Starts true so the empty-list message does not show before the first response.
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val threadLoadingState = remember { mutableStateOf(false) }
    var threadLoading by threadLoadingState
    // Item id of the triage request in flight. While it is non-null, every action button is
    // disabled and runTriage rejects new calls.
    var activeAction by remember { mutableStateOf<String?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var threadError by remember { mutableStateOf<String?>(null) }
    // Counters whose only job is to restart effects: reloadKey reloads the list and
    // threadReloadKey reloads the open thread.
    var reloadKey by remember { mutableStateOf(0) }
    val threadReloadKeyState = remember { mutableStateOf(0) }
    var threadReloadKey by threadReloadKeyState
    // Incremented for each page request. A response is applied only if its captured number still
    // matches.
    val pageGenerationState = remember { mutableStateOf(0) }
    var pageGeneration by pageGenerationState
    // Encoded triage command that has not been confirmed yet. It is saveable, so an unresolved
    // update survives recreation and can be retried.
    var pendingTriage by rememberSaveable { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keeps the potential contacts content's saveable state while the work queue tab is shown.
    val stateHolder = rememberSaveableStateHolder()

    // Loads one page. A null cursor means the first page, and history is the stack to install if
    // the request succeeds. The generation is claimed synchronously, before launching, so the
    // latest call always wins.
    fun loadPage(cursor: String? = null, history: List<String> = emptyList()) {
        loadPage(
            scope, pageGenerationState, viewState, typeState, stateState, appliedQueryState, sortState, campaignIdState,
            fromDateState, toDateState, onSessionExpired, loadingState, errorState, api, itemsState, campaignsState,
            nextCursorState, currentCursorState, cursorHistoryState, cursor, history,
        )
    }

    // Sends a triage command, one at a time. pendingTriage is not checked here, so the Retry
    // button can resend the saved command. activeAction is set before launching, so a second tap
    // in the same frame is rejected.
    fun runTriage(command: InboxTriageCommand) {
        if (!canAct || activeAction != null) return
        activeAction = command.itemId
        scope.launch {
            val response = withContext(Dispatchers.IO) { api.inboxTriageResponse(command) }
            // Cleared before the status checks, so the buttons are enabled again on every outcome.
            activeAction = null
            if (response.status == 401) {
                onSessionExpired()
                return@launch
            }
            // On failure pendingTriage is kept. The retry notice therefore stays and other actions
            // stay held.
            if (response.status !in 200..299) {
                error = "Inbox update failed"
                return@launch
            }
            // The saved command is dropped only after the server accepted it.
            pendingTriage = null
            // If the triaged item is open, the detail view closes, because the reloaded page may
            // no longer contain it.
            if (selectedItem?.id == command.queueId) selectedItem = null
            // Stay on the page the user is reading.
            loadPage(currentCursor, cursorHistory)
        }
    }

    // Entry point for the list and detail action buttons. It refuses a new command while an
    // earlier one is unresolved.
    fun triageItem(item: InboxItem, action: String, done: Boolean) {
        if (pendingTriage != null) return
        val command = InboxTriageCommand(item.id, item.type, item.itemId, action, done, UUID.randomUUID().toString(), true)
        // Saved first so an interrupted update can be retried.
        pendingTriage = command.toJson()
        // The command is saved before it is sent, so a failure or recreation during the request
        // still leaves it available for Retry.
        runTriage(command)
    }

    // Restarts whenever reloadKey changes and always loads the first page with an empty history.
    // For example, changing the sort order while on page 3 returns to page 1.
    LaunchedEffect(api, reloadKey) {
        loadPage()
    }

    // Keyed on the thread id and type rather than the item. Opening another item of the same
    // thread and type does not refetch. When the keys change, Compose cancels the running
    // coroutine, so an old thread response is not applied.
    LaunchedEffect(
        api,
        selectedItem?.threadId,
        selectedItem?.type,
        threadReloadKey,
    ) {
        // A local snapshot, so the checks and the fetch all see the same item.
        val item = selectedItem
        // Only drop the previously loaded messages when switching to a
        // different thread.
        if (loadedThreadId != item?.threadId) {
            // When the detail closes, item is null, so the messages are cleared and loadedThreadId
            // becomes null.
            messages = emptyList()
            threadSummary = null
            loadedThreadId = item?.threadId
        }
        // Cleared on every run, so a Try again starts without the old error.
        threadError = null
        // Only email items have a thread to fetch. Other types, or no selection, just stop the
        // spinner.
        if (item?.type != "email") {
            threadLoading = false
            return@LaunchedEffect
        }
        val threadId = item.threadId
        if (threadId.isNullOrBlank()) {
            threadLoading = false
            return@LaunchedEffect
        }

        // Set only once a fetch will really happen.
        threadLoading = true
        // The request runs on the IO dispatcher so the main thread is not blocked.
        val response = withContext(Dispatchers.IO) { api.getInboxThread(threadId) }

        // The session callback fires, yet the response is still passed to parseInboxThread below.
        if (response.status == 401) onSessionExpired()
        // Ready replaces both the messages and the summary. Failed sets only the error, so a
        // failed reload of the same thread keeps its earlier messages.
        when (val result = parseInboxThread(response, item.threadId)) {
            is InboxThreadResult.Ready -> {
                messages = result.messages
                threadSummary = result.summary
            }
            is InboxThreadResult.Failed -> threadError = result.message
        }
        threadLoading = false
    }

    // Fills the space given by the caller with fixed outer padding. The list or detail takes the
    // remaining height through weight(1f).
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Text("Inbox", style = MaterialTheme.typography.headlineMedium)
        // The two chips are mutually exclusive and only flip showPotential. No request is made
        // here.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FsFilterChip(
                label = "Work queue",
                selected = !showPotential,
                onClick = { showPotential = false },
            )
            FsFilterChip(
                label = "Potential contacts",
                selected = showPotential,
                onClick = { showPotential = true },
            )
        }
        // The potential contacts branch replaces the whole work queue UI. The queue's own state
        // stays in this composable, so switching back shows the same page and filters.
        if (showPotential) {
            stateHolder.SaveableStateProvider("potential") {
                InboxPotentialContactsScreen(
                    api = api,
                    onSessionExpired = onSessionExpired,
                    enabled = canAct,
                    onOpenCompany = onCompanySelected,
                    onOpenContact = onContactSelected,
                    modifier = Modifier.weight(1f),
                )
            }
        } else {
            // Shown during any page request, including paging and the reload after a triage.
            if (loading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Each picker writes its value and bumps reloadKey, which reloads from page 1.
                InboxPicker("View", view, listOf("inbox", "done", "future")) {
                    view = it
                    reloadKey += 1
                }
                // "all" stands for an unset filter.
                InboxPicker(
                    "Type", type.ifBlank { "all" },
                    listOf(
                        "all", "email", "call", "sms", "chat", "social", "form", "task",
                        "meeting", "note", "messages",
                    ),
                ) {
                    // Maps the "all" entry back to the empty unset value that is sent to the API.
                    type = if (it == "all") "" else it
                    reloadKey += 1
                }
                InboxPicker(
                    "State", state.ifBlank { "all" },
                    listOf("all", "new", "viewed", "awaiting_response", "completed", "scheduled"),
                ) {
                    state = if (it == "all") "" else it
                    reloadKey += 1
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Input is capped at 200 characters. Typing alone triggers no request.
                OutlinedTextField(
                    value = searchDraft,
                    onValueChange = { searchDraft = it.take(200) },
                    modifier = Modifier.weight(1f),
                    label = { Text("Search inbox") },
                    singleLine = true,
                )
                // Applies the trimmed draft. A blank result is sent as no query, because loadPage
                // passes null for blank text.
                TextButton(
                    onClick = {
                        appliedQuery = searchDraft.trim()
                        reloadKey += 1
                    },
                    content = { Icon(Icons.Outlined.Search, contentDescription = "Search") },
                )
                // The order changes the request, so it also restarts from page 1.
                InboxPicker("Order", sort, listOf("newest", "oldest")) {
                    sort = it
                    reloadKey += 1
                }
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The Box anchors the dropdown menu to the campaign button.
                Box {
                    // Shows the selected campaign's name from the list returned with the current
                    // page. If the id is not in that list, it shows "All campaigns" even while the
                    // filter is set.
                    TextButton(
                        onClick = { campaignMenuOpen = true },
                        content = {
                            Text(campaigns.firstOrNull { it.id == campaignId }?.name ?: "All campaigns")
                        },
                    )
                    DropdownMenu(
                        expanded = campaignMenuOpen,
                        onDismissRequest = { campaignMenuOpen = false },
                    ) {
                        // Clears the campaign filter and reloads.
                        DropdownMenuItem(
                            text = { Text("All campaigns") },
                            onClick = {
                                campaignId = ""
                                campaignMenuOpen = false
                                reloadKey += 1
                            },
                        )
                        // One entry per campaign from the latest page response. Choosing one
                        // stores its id and reloads.
                        campaigns.forEach { campaign ->
                            DropdownMenuItem(
                                text = { Text(campaign.name) },
                                onClick = {
                                    campaignId = campaign.id
                                    campaignMenuOpen = false
                                    reloadKey += 1
                                },
                            )
                        }
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The context is captured during composition for use in the click handler,
                    // where composition locals cannot be read.
                    val localContext = context
                    // Opens a date picker that starts on the stored from date if it parses,
                    // otherwise on today.
                    TextButton(
                        onClick = {
                            val calendar = java.util.Calendar.getInstance()
                            fun pickerDate(value: String): java.util.Calendar? {
                                // Turns stored text back into a Calendar at midnight. A wrong
                                // number of dash-separated parts gives null, and text that is not
                                // a number throws, which runCatching also turns into null.
                                return runCatching {
                                    val parts = value.split("-")
                                    // The stored month is 1-based and Calendar's is 0-based, so a
                                    // stored month of 3 becomes Calendar month 2.
                                    if (parts.size == 3) {
                                        java.util.Calendar.getInstance().apply {
                                            set(java.util.Calendar.YEAR, parts[0].toInt())
                                            set(java.util.Calendar.MONTH, parts[1].toInt() - 1)
                                            set(java.util.Calendar.DAY_OF_MONTH, parts[2].toInt())
                                            set(java.util.Calendar.HOUR_OF_DAY, 0)
                                            set(java.util.Calendar.MINUTE, 0)
                                            set(java.util.Calendar.SECOND, 0)
                                            set(java.util.Calendar.MILLISECOND, 0)
                                        }
                                    } else {
                                        null
                                    }
                                }.getOrNull()
                            }
                            pickerDate(fromDate)?.let { calendar.timeInMillis = it.timeInMillis }
                            DatePickerDialog(
                                localContext,
                                {
                                    // The listener receives a 0-based month. Adding 1 and padding
                                    // gives zero-padded fields, so month index 0 and day 5 are
                                    // written as "-01-05".
                                    _, y, m, d ->
                                    fromDate = "$y-${(m + 1).toString().padStart(2, '0')}-${d.toString().padStart(2, '0')}"
                                    // Picking a date applies the filter at once and reloads from
                                    // page 1.
                                    reloadKey += 1
                                },
                                pickerDate(fromDate)?.get(java.util.Calendar.YEAR)
                                    ?: calendar.get(java.util.Calendar.YEAR),
                                pickerDate(fromDate)?.get(java.util.Calendar.MONTH)
                                    ?: calendar.get(java.util.Calendar.MONTH),
                                pickerDate(fromDate)?.get(java.util.Calendar.DAY_OF_MONTH)
                                    ?: calendar.get(java.util.Calendar.DAY_OF_MONTH),
                            ).show()
                        },
                        content = {
                            Text(
                                if (fromDate.isBlank()) "From date" else "From: $fromDate",
                            )
                        },
                    )
                    // Same as the from button, but reads and writes toDate. The two dates are not
                    // checked against each other.
                    TextButton(
                        onClick = {
                            val calendar = java.util.Calendar.getInstance()
                            fun pickerDate(value: String): java.util.Calendar? {
                                return runCatching {
                                    val parts = value.split("-")
                                    if (parts.size == 3) {
                                        java.util.Calendar.getInstance().apply {
                                            set(java.util.Calendar.YEAR, parts[0].toInt())
                                            set(java.util.Calendar.MONTH, parts[1].toInt() - 1)
                                            set(java.util.Calendar.DAY_OF_MONTH, parts[2].toInt())
                                            set(java.util.Calendar.HOUR_OF_DAY, 0)
                                            set(java.util.Calendar.MINUTE, 0)
                                            set(java.util.Calendar.SECOND, 0)
                                            set(java.util.Calendar.MILLISECOND, 0)
                                        }
                                    } else {
                                        null
                                    }
                                }.getOrNull()
                            }
                            pickerDate(toDate)?.let { calendar.timeInMillis = it.timeInMillis }
                            DatePickerDialog(
                                localContext,
                                {
                                    _, y, m, d ->
                                    toDate = "$y-${(m + 1).toString().padStart(2, '0')}-${d.toString().padStart(2, '0')}"
                                    reloadKey += 1
                                },
                                pickerDate(toDate)?.get(java.util.Calendar.YEAR)
                                    ?: calendar.get(java.util.Calendar.YEAR),
                                pickerDate(toDate)?.get(java.util.Calendar.MONTH)
                                    ?: calendar.get(java.util.Calendar.MONTH),
                                pickerDate(toDate)?.get(java.util.Calendar.DAY_OF_MONTH)
                                    ?: calendar.get(java.util.Calendar.DAY_OF_MONTH),
                            ).show()
                        },
                        content = { Text(if (toDate.isBlank()) "To date" else "To: $toDate") },
                    )
                    // The clear button appears only while at least one date is set. It removes
                    // both dates in one reload.
                    if (fromDate.isNotBlank() || toDate.isNotBlank()) {
                        TextButton(
                            onClick = {
                                fromDate = ""
                                toDate = ""
                                reloadKey += 1
                            },
                            content = { Icon(Icons.Default.Close, contentDescription = "Clear date filter") },
                        )
                    }
                }
            }
            // The retry bumps reloadKey, so it reloads from page 1 rather than the page that
            // failed.
            error?.let { message ->
                FsBanner(message, isError = true)
                TextButton(
                    onClick = { reloadKey += 1 },
                    content = { Text("Try again") },
                )
            }
            // Decodes the saved command on each composition. While one is decodable, the notice
            // and Retry button stay visible.
            parseInboxTriageCommand(pendingTriage)?.let { command ->
                Text(
                    "An inbox update is unresolved. Other inbox actions are held.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Resends the saved command itself, not a new one. It is disabled while a request
                // is in flight or actions are not allowed.
                TextButton(
                    onClick = { runTriage(command) },
                    content = { Text("Retry update") },
                    enabled = activeAction == null && canAct,
                )
            }

            // With an item selected, the detail replaces the list. The elvis branch runs only when
            // selectedItem is null, because the let block returns Unit, not null.
            selectedItem?.let { seed ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // Leaving the detail nulls the selection, which makes the thread effect clear
                    // the loaded messages.
                    TextButton(
                        onClick = { selectedItem = null },
                        content = { Text("Back to inbox") },
                    )
                    // Uses the same gate as the list rows: nothing in flight, nothing unresolved,
                    // and actions allowed.
                    InboxItemActions(
                        item = seed,
                        enabled = activeAction == null && pendingTriage == null && canAct,
                    ) { action, done ->
                        triageItem(seed, action, done)
                    }
                }
                // Takes the remaining height, so the thread scrolls below the fixed header rows.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The header is always the first entry, whatever the item type.
                    item { InboxItemDetails(seed, onCompanySelected, onContactSelected, onOpenCampaign)(this) }
                    // An email without a thread id gets a notice, and return@LazyColumn stops any
                    // further entries from being added.
                    if (seed.type == "email" && seed.threadId.isNullOrBlank()) {
                        item {
                            Text("This email has no thread to load.", style = FsType.Detail)
                        }
                        return@LazyColumn
                    }
                    if (seed.type == "email") {
                        // The thread view appears only after a summary has loaded. The child can
                        // replace the summary through onSummaryChanged or ask for a refetch
                        // through onReload.
                        threadSummary?.let { summary ->
                            item(key = "thread:" + summary.threadId) {
                                InboxThreadControlsContent(
                                    api = api,
                                    summary = summary,
                                    onSessionExpired = onSessionExpired,
                                    canWriteThread = canAct,
                                    onOpenCompany = onCompanySelected,
                                    onOpenContact = onContactSelected,
                                    onOpenOpportunity = onOpenDeal,
                                    threadReload = threadReloadKeyState,
                                    threadSummary = threadSummaryState,
                                )(this)
                            }
                        }
                        // Shown alongside any messages already loaded, so a reload does not blank
                        // the thread.
                        if (threadLoading) item {
                            Text("Loading thread", style = FsType.Detail)
                        }
                        // The error appears above the messages, which may still hold the last good
                        // load of this thread.
                        threadError?.let { threadFailure ->
                            item { InboxMessageBanner(threadFailure)(this) }
                        }
                        // Messages are keyed by id, so each row keeps its own state across
                        // reloads.
                        items(messages.size, key = { messages[it].id }) { index -> EmailItemContent(messages, index, api, onSessionExpired) }
                        // Bumps threadReloadKey to rerun the thread effect for the same item.
                        if (threadError != null) item {
                            TextButton(
                                onClick = { threadReloadKey += 1 },
                                content = { Text("Try again") },
                            )
                        }
                        // Reply to the latest inbound message, else to the latest one.
                        val latestInbound = messages.lastOrNull { message ->
                            message.direction.lowercase(java.util.Locale.ROOT) in setOf(
                                "in", "inbound", "received",
                            )
                        } ?: messages.lastOrNull()
                        // Keyed on the target message id, so a new reply target gets fresh row
                        // state. The direction check is lowercased with the root locale so it does
                        // not depend on the device language.
                        if (latestInbound != null) item(key = "reply:" + latestInbound.id) {
                            ReplyPanelItem(api, latestInbound, onSessionExpired, threadLoadingState)
                        } else item { NoReplyableEmailText() }
                    } else if (seed.type == "form") {
                        // Form items get their own row, which can open companies or request notes.
                        item { FormDetailItem(api, seed, onSessionExpired, onContactSelected, onOpenPage) }
                    } else {
                        item {
                            // Every type other than email and form falls through to the generic
                            // row.
                            RecordDetailItem(
                                seed, onOpenMeeting, api, onSessionExpired,
                                onCompanySelected, onContactSelected, onOpenCampaign,
                            )
                        }
                    }
                }
            } ?: LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The empty message shows only after a successful load returned nothing, never
                // while loading or after an error.
                if (items.isEmpty() && !loading && error == null) item {
                    Text(
                        "No inbox work matches these filters.",
                        style = FsType.Detail,
                    )
                }
                // Opening a row sets selectedItem, which switches to the detail view and starts
                // the thread effect.
                items(items, key = { it.id }) { item ->
                    InboxListRow(
                        item = item,
                        enabled = activeAction == null && pendingTriage == null && canAct,
                        onOpen = { selectedItem = item },
                        onAction = { action, done -> triageItem(item, action, done) },
                    )
                }
                // The pager row appears when either direction is possible and disables its buttons
                // while a page is loading.
                if (nextCursor != null || cursorHistory.isNotEmpty()) item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        // Pops the last history entry. For example, on page 3 the history is ["",
                        // A], so Previous loads cursor A with history [""]. Pressing it again
                        // loads null, which is page 1, with an empty history.
                        TextButton(
                            onClick = {
                                // Page 1 is stored as an empty cursor.
                                loadPage(
                                    cursorHistory.last().ifEmpty { null },
                                    cursorHistory.dropLast(1),
                                )
                            },
                            enabled = cursorHistory.isNotEmpty() && !loading,
                            content = { Text("Previous") },
                        )
                        // Pushes the current cursor, with null stored as "", and loads the next
                        // page. From page 1 with next cursor A, this calls loadPage(A, [""]).
                        TextButton(
                            onClick = {
                                nextCursor?.let { next ->
                                    loadPage(next, cursorHistory + (currentCursor ?: ""))
                                }
                            },
                            enabled = nextCursor != null && !loading,
                            content = { Text("Next") },
                        )
                    }
                }
            }
        }
    }
}

// One queue row: the record row, then its triage actions.
@Composable
private fun InboxListRow(item: InboxItem, enabled: Boolean, onOpen: () -> Unit, onAction: (String, Boolean) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        FsRecordRow(title = item.title, subtitle = item.preview, onClick = onOpen)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            InboxItemActions(item = item, enabled = enabled, onAction = onAction)
        }
    }
}

/**
 * Each helper below only returns or assigns the value of the state it is given and adds no logic
 * of its own.
 */
private fun readItems(state: MutableState<List<InboxItem>>): List<InboxItem> {
    return state.value
}

private fun readSelectedItem(state: MutableState<InboxItem>): InboxItem {
    return state.value
}

private fun readThreadLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeThreadLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readThreadMessages(state: MutableState<List<InboxEmailMessage>>): List<InboxEmailMessage> {
    return state.value
}

private fun readThreadSummary(state: MutableState<InboxThreadSummary>): InboxThreadSummary {
    return state.value
}

private fun readReplyDraft(state: MutableState<String>): String {
    return state.value
}

internal fun readNextCursor(state: MutableState<String?>): String? {
    return state.value
}

internal fun readCursorHistory(state: MutableState<List<String>>): List<String> {
    return state.value
}

internal fun readCurrentCursor(state: MutableState<String?>): String? {
    return state.value
}

private fun readSearchDraft(state: MutableState<String>): String {
    return state.value
}

private fun readQuery(state: MutableState<String>): String {
    return state.value
}

private fun readView(state: MutableState<String>): String {
    return state.value
}

private fun readType(state: MutableState<String>): String {
    return state.value
}

private fun readStatus(state: MutableState<String>): String {
    return state.value
}

private fun readSort(state: MutableState<String>): String {
    return state.value
}

internal fun readCampaign(state: MutableState<String>): String {
    return state.value
}

private fun readFrom(state: MutableState<String>): String {
    return state.value
}

private fun readTo(state: MutableState<String>): String {
    return state.value
}

internal fun readCampaigns(state: MutableState<List<InboxCampaignOption>>): List<InboxCampaignOption> {
    return state.value
}

private fun readFiltersOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeFiltersOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readSending(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeSending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readNotice(state: MutableState<String>): String {
    return state.value
}

private fun readError(state: MutableState<String?>): String? {
    return state.value
}

private fun readStatusMessage(state: MutableState<String>): String {
    return state.value
}

internal fun readSelectedTab(state: MutableState<Int>): Int {
    return state.value
}

internal fun writeSelectedTab(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readDetailTab(state: MutableState<Int>): Int {
    return state.value
}

internal fun writeDetailTab(state: MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * loadPage uses this counter to tell its newest request from older ones that are still running.
 */
private fun readPageGeneration(state: MutableState<Int>): Int {
    return state.value
}

private fun writePageGeneration(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readActionMessage(state: MutableState<String>): String {
    return state.value
}

/**
 * A null cursor asks for the first page. previous is the cursor history the caller wants in place
 * once this page loads. It is written only on success, so a failed or stale load leaves the old
 * history and cursors untouched.
 */
internal fun loadPage(
    scope: CoroutineScope,
    pageGeneration: MutableState<Int>,
    view: MutableState<String>,
    type: MutableState<String>,
    status: MutableState<String>,
    query: MutableState<String>,
    sort: MutableState<String>,
    campaign: MutableState<String>,
    from: MutableState<String>,
    to: MutableState<String>,
    onSessionExpired: () -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: ForwardslashApi,
    items: MutableState<List<InboxItem>>,
    campaigns: MutableState<List<InboxCampaignOption>>,
    nextCursor: MutableState<String?>,
    currentCursor: MutableState<String?>,
    cursorHistory: MutableState<List<String>>,
    cursor: String? = null,
    previous: List<String> = emptyList()
) {
    // The counter is raised before launch, so any earlier request still running will see a
    // mismatch. For example, two quick calls from 3 give generations 4 and 5; when the first
    // returns it compares 4 against 5 and discards its response.
    writePageGeneration(pageGeneration, readPageGeneration(pageGeneration) + 1)
    val generation = readPageGeneration(pageGeneration)
    // Filters are copied now, outside the coroutine, so the request uses the values from call time
    // even if the user edits them while it runs.
    val requestedView = readView(view)
    val requestedType = readType(type)
    val requestedStatus = readStatus(status)
    val requestedQuery = readQuery(query)
    val requestedSort = readSort(sort)
    val requestedCampaign = readCampaign(campaign)
    val requestedFrom = readFrom(from)
    val requestedTo = readTo(to)
    scope.launch {
        writeLoading(loading, true)
        writeError(error, null)
        // Any exception thrown by inboxDateRange stops the load before the network call. Its
        // message is shown, or the fallback text if the message is null, and loading is turned
        // off.
        val range = runCatching { inboxDateRange(requestedFrom, requestedTo) }.getOrElse {
            writeError(error, it.message ?: "Choose a valid inbox date range.")
            writeLoading(loading, false)
            return@launch
        }
        // The blocking fetch runs on the IO dispatcher, and the rest of the coroutine resumes in
        // the scope's context to write state.
        val response = withContext(Dispatchers.IO) {
            listInboxResponse(
                api,
                requestedView,
                requestedType,
                requestedStatus,
                requestedQuery,
                requestedSort,
                cursor,
                requestedCampaign,
                range
            )
        }
        // A newer load has started since this one; its result wins.
        if (generation != readPageGeneration(pageGeneration)) {
            // The stale path leaves loading as it is; the newer load sets it and clears it itself.
            return@launch
        }
        // A 401 skips parsing entirely, so the items and cursors from the last good page stay in
        // place while the session callback runs.
        if (response.status == 401) {
            writeLoading(loading, false)
            onSessionExpired()
            return@launch
        }
        // On Ready, the cursor used for this request becomes currentCursor, so the same page can
        // be requested again. On Failed, only the error changes and the existing list stays.
        when (val result = parseInboxPage(response)) {
            is InboxPageResult.Ready -> {
                writeItems(items, result.page.items)
                writeCampaigns(campaigns, result.page.campaigns)
                writeNextCursor(nextCursor, result.page.nextCursor)
                writeCurrentCursor(currentCursor, cursor)
                writeCursorHistory(cursorHistory, previous)
            }
            is InboxPageResult.Failed -> writeError(error, result.message)
        }
        // Reached after both Ready and Failed, so a finished load always ends its loading state,
        // whatever the parse outcome.
        writeLoading(loading, false)
    }
}

private fun writeError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeItems(state: MutableState<List<InboxItem>>, value: List<InboxItem>) {
    state.value = value
}

private fun writeCampaigns(state: MutableState<List<InboxCampaignOption>>, value: List<InboxCampaignOption>) {
    state.value = value
}

private fun writeNextCursor(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeCurrentCursor(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeCursorHistory(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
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

// Human-readable label for a filter value; values without a fixed label are prettified.
fun inboxFilterLabel(filter: String, value: String): String {
    // Matching on the pair lets a value like "all" get a different label per filter; the fallback
    // turns "waiting_reply" into "Waiting reply".
    return when (filter to value) {
        "View" to "future" -> "Snoozed"
        "Type" to "all" -> "All types"
        "Type" to "sms" -> "SMS"
        "Type" to "messages" -> "Chat and social"
        "State" to "all" -> "Any status"
        "Order" to "newest" -> "Newest first"
        "Order" to "oldest" -> "Oldest first"
        else -> value.replace('_', ' ').replaceFirstChar { it.uppercase() }
    }
}

@Composable
fun InboxItemActions(item: InboxItem, enabled: Boolean, onAction: (String, Boolean) -> Unit) {
    // Completed or scheduled items get only the move-back button; the early return keeps Done and
    // Snooze from also showing.
    if (item.state == "completed" || item.state == "scheduled") {
        TextButton(onClick = { onAction("inbox", false) }, enabled = enabled) { Text("Move to inbox", fontSize = 12.sp) }
        return
    }
    TextButton(onClick = { onAction("done", false) }, enabled = enabled) { Text("Done", fontSize = 12.sp) }
    // Only Snooze passes true as the second argument.
    TextButton(onClick = { onAction("future", true) }, enabled = enabled) { Text("Snooze", fontSize = 12.sp) }
}
