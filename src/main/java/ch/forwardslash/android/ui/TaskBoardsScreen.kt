/*
 * Two screens for task boards. TaskBoardsScreen hands board creation to NativeBoardCreationScreen.
 * TaskBoardDetailScreen loads one board as a "Lists" module record on the IO dispatcher, parses it
 * into a TaskBoard, and shows its title, sharing line and tasks. Reload increments a nonce that
 * restarts the loading effect, while Summary fetches aggregate metrics in a coroutine and sets a
 * busy flag that disables the action buttons until it finishes. A 401 from either request calls
 * onSessionExpired.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ch.forwardslash.android.data.CrmModuleItem
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.TaskBoard
import ch.forwardslash.android.data.formatTaskDueAt
import ch.forwardslash.android.data.isSensitiveCrmFieldKey
import ch.forwardslash.android.data.parseTaskBoard

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the board-creation flow under this screen's name, and once a board is created the new item
 * goes to onOpenBoard, so the caller can open it straight away.
 */
@Composable
fun TaskBoardsScreen(
    api: ForwardslashApi,
    workspaceId: String,
    onSessionExpired: () -> Unit,
    state: NativeBoardCreationState,
    onOpenBoard: (CrmModuleItem) -> Unit,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
) {
    NativeBoardCreationScreen(
        api = api,
        workspaceId = workspaceId,
        state = state,
        onSessionExpired = onSessionExpired,
        onBack = onBack,
        onOpenBoard = onOpenBoard,
        modifier = modifier,
    )
}

@Composable
fun TaskBoardDetailScreen(
    api: ForwardslashApi,
    fallback: CrmModuleItem,
    onSessionExpired: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onManageFields: () -> Unit,
    onManageBoard: () -> Unit,
    onManageTasks: () -> Unit,
    onCsv: () -> Unit,
    onShares: () -> Unit,
    onDiscussion: () -> Unit,
    onAttachments: () -> Unit,
    boardChangesBlocked: Boolean = false,
    canManage: () -> Boolean = { true },
) {
    // Keyed on fallback.id, so switching to another board drops the previous board and starts
    // loading again, while busy, error and summary below are not keyed and carry over between
    // boards.
    var current by remember(fallback.id) { mutableStateOf<TaskBoard?>(null) }
    var loading by remember(fallback.id) { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var summary by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Bumping the nonce re-runs the keyed effect and reloads the board.
    var mutationNonce by remember(fallback.id) { mutableStateOf(0) }
    // Re-runs whenever the board id or nonce changes, and a restart cancels any load still in
    // flight. On failure, current is left as it was, so an earlier board stays visible under the
    // error banner.
    LaunchedEffect(fallback.id, mutationNonce) {
        loading = true
        val res = withContext(Dispatchers.IO) { api.getModuleRecord("Lists", fallback.id) }
        // This call does not return early, so a 401 still continues into the failure branch and
        // sets the error text.
        if (res.status == 401) onSessionExpired()
        if (res.isSuccess) {
            // The fallback item is passed along with the raw body text to parseTaskBoard.
            current = parseTaskBoard(res.body?.toString(), fallback)
            error = null
        } else {
            error = res.message ?: "The board could not be loaded."
        }
        loading = false
    }

    // Going from 0 to 1 changes the effect key, which triggers a fresh fetch without changing the
    // board id.
    fun refreshBoard() {
        mutationNonce += 1
    }

    Column(modifier.fillMaxSize()) {
        TextButton(onClick = onBack) { Text("Back") }
        // These buttons are disabled only while the Summary request runs, because nothing else
        // sets busy.
        TextButton(onClick = onManageFields, enabled = !busy) {
            Text("Review field changes")
        }
        TextButton(onClick = onManageBoard, enabled = !busy) {
            Text("Manage board")
        }
        TextButton(onClick = onManageTasks, enabled = !busy) {
            Text("Manage tasks")
        }
        TextButton(onClick = onCsv, enabled = !busy) { Text("CSV") }
        TextButton(onClick = onShares, enabled = !busy) {
            Text("Shares and exports")
        }
        TextButton(onClick = onDiscussion, enabled = !busy) {
            Text("Discussion")
        }
        TextButton(onClick = onAttachments, enabled = !busy) {
            Text("Attachments")
        }
        // Only a notice appears at the top and the top-level buttons stay enabled, while the
        // per-task edit buttons further down are hidden when this flag is set.
        if (boardChangesBlocked) {
            FsBanner(
                message = "Review the original task-board field request and its affected source before another board/task write.",
            )
        }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { FsBanner(message = it, isError = true) }
        current?.let { board ->
            Text(
                board.title,
                modifier = Modifier.padding(horizontal = 16.dp),
                style = MaterialTheme.typography.headlineSmall,
            )
            // Only the exact value "rw" counts as edit, so any other permission value shows view.
            val perm = if (board.permission == "rw") "Public link: edit" else "Public link: view"
            Text(
                "${board.privacy} · $perm · ${board.items.size} tasks",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                TextButton(onClick = { refreshBoard() }, enabled = !busy) { Text("Reload") }
                FsOutlinedButton(onClick = {
                    busy = true
                    scope.launch {
                        val response = withContext(Dispatchers.IO) { api.getListAggregate(board.id) }
                        if (response.status == 401) onSessionExpired()
                        // Uses data.aggregate when present and otherwise data itself, so
                        // {"data":{"aggregate":{"done":3}}} and {"data":{"done":3}} both give
                        // done: 3.
                        val aggregate = response.body?.optJSONObject("data")
                            ?.let { it.optJSONObject("aggregate") ?: it }
                        // A failed response is checked first, so a server message wins even if a
                        // body came back.
                        summary = when {
                            !response.isSuccess -> response.message ?: "The board summary could not be loaded."
                            // Keys matching isSensitiveCrmFieldKey are dropped and the rest are
                            // sorted, so {"open":2,"count":5} gives "count: 5 · open: 2". If every
                            // key is filtered out, the empty string becomes the no-metrics
                            // message.
                            aggregate != null -> aggregate.keys().asSequence()
                                .filterNot(::isSensitiveCrmFieldKey)
                                .sorted()
                                .joinToString(" · ") { key -> "$key: ${aggregate.opt(key)}" }
                                .ifBlank { "No summary metrics are available." }
                            else -> "No summary metrics are available."
                        }
                        // Cleared only after the request and the summary update finish, which
                        // re-enables every button.
                        busy = false
                    }
                }, enabled = !busy) { Text("Summary") }
            }
            summary?.let { Text(it, modifier = Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall) }
            // Writable boards get an extra Manage tasks shortcut above the list.
            if (board.canWrite) {
                TextButton(onClick = onManageTasks, enabled = !busy) {
                    Text("Manage tasks")
                }
            }
            // weight(1f) gives the list the height left in the Column, so it scrolls instead of
            // pushing content off screen.
            LazyColumn(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                // Compose rejects duplicate item keys, so seq has to be unique within a board.
                items(board.items, key = { it.seq }) { task ->
                    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
                        Text(task.title, style = MaterialTheme.typography.titleMedium)
                        if (task.description.isNotBlank()) {
                            Text(task.description, style = MaterialTheme.typography.bodyMedium)
                        }
                        // Show the board's label for the status id, falling back to the raw id.
                        val statusId = task.status?.takeIf { it.isNotBlank() }
                        // With statuses containing ("s2", "Doing"), status "s2" shows "Doing", an
                        // unknown "s9" shows "s9", and a blank or null status ends up as "No
                        // status".
                        val statusLabel = statusId?.let { id ->
                            board.statuses.firstOrNull { it.first == id }?.second ?: id
                        }
                        // Missing priority or due entries are dropped, but there is always a
                        // status entry. If formatTaskDueAt returns null, the raw due value is
                        // shown.
                        val details = listOfNotNull(
                            task.priority?.takeIf { it.isNotBlank() }?.let { "Priority: $it" },
                            task.due?.let { "Due ${formatTaskDueAt(it) ?: it}" },
                            statusLabel?.let { "Status: $it" } ?: "No status",
                        )
                        Text(
                            details.joinToString(" · "),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // Per-task actions need both write access and no active block.
                        if (board.canWrite && !boardChangesBlocked) {
                            Row {
                                TextButton(
                                    onClick = onManageFields,
                                    enabled = !busy,
                                ) { Text("Review field changes") }
                                TextButton(
                                    onClick = onManageTasks,
                                    enabled = !busy,
                                ) { Text("Manage tasks") }
                            }
                        }
                    }
                }
                // Added after the items inside the lazy list, so the empty-state text scrolls with
                // the list area.
                if (board.items.isEmpty()) item { Text("This board has no visible tasks.", modifier = Modifier.padding(12.dp)) }
            }
        }
    }
}
