/*
 * Shows a Compose dialog for viewing and changing the members of a saved list, using the
 * SavedListMembersState held on the parent definition state. The composable picks which list to
 * show, loads it when it enters composition, on lifecycle start and whenever the list id or retry
 * counter changes, and hides it on stop or disposal. A change takes two steps: reviewMembership
 * records a review stamped with the current visibility generation, and writeMembership checks that
 * review before launching the write. Every helper returns early while the state is hidden, loading
 * or busy, and each launched task gets the generation captured at launch, which hideMembers bumps
 * on every hide.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.findViewTreeLifecycleOwner
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeSavedViewDefinition
import ch.forwardslash.android.data.SavedListHeldCommand
import ch.forwardslash.android.data.SavedListMemberCommand
import ch.forwardslash.android.data.SavedListMemberReview
import ch.forwardslash.android.data.canConfirmSavedListMemberWrite
import ch.forwardslash.android.data.canStartSavedListMemberWrite
import ch.forwardslash.android.data.savedListAddCommand
import ch.forwardslash.android.data.savedListUndoCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Up to three dialogs can show at once: the members dialog, a review confirmation while review is
 * set, and a result dialog while afterWrite is set and a write is pending. The helpers are plain
 * functions, so they read and set review and afterWrite through getter and setter lambdas.
 */
@Composable
internal fun SavedListMembersDialog(
    requestedId: String,
    workspaceId: String,
    api: ForwardslashApi,
    parent: SavedViewDefinitionState,
    onSessionExpired: () -> Unit,
    onPending: (Boolean) -> Unit,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
) {
    val state = parent.members
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    val owner = view.findViewTreeLifecycleOwner()
    var review by remember { mutableStateOf<SavedListMemberReview?>(null) }
    val afterWriteState = remember { mutableStateOf(false) }
    var afterWrite by afterWriteState
    // Key of the LaunchedEffect below: incrementing it forces a fresh load even when listId is
    // unchanged.
    val retryState = remember { mutableStateOf(0) }
    var retryRefreshes by retryState
    // A pending or held write pins its list; otherwise an unsaved selection keeps the current list.
    val listId = state.pending?.list?.id
        ?: (parent.requiredRead?.command as? SavedListHeldCommand.Members)?.command?.list?.id
        ?: state.listId.takeIf {
            // For example, with state.listId "a" and one selected row, requestedId "b" still shows
            // "a"; with nothing selected and no addition, it shows "b".
            it != null && (state.selected.isNotEmpty() || state.addition != null)
        } ?: requestedId
    val currentListId by rememberUpdatedState(listId)

    // Marks the state visible on entering composition, because loadMembers returns early while
    // state.visible is false. Keyed on owner and state, so a new owner or state object gets a new
    // observer.
    DisposableEffect(owner, state) {
        state.visible = true
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    state.visible = true
                    // Coming back to the foreground reloads, because hideMembers cleared freshness
                    // and the actor on stop.
                    loadMembers(state, parent, currentListId, onPending, scope, { review = it }, afterWriteState, onSessionExpired, workspaceId, api)
                }
                Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY -> hideMembers(state, { review = it }, { afterWrite = it })
                else -> Unit
            }
        }
        owner?.lifecycle?.addObserver(observer)
        // Hides again on leaving composition, so review, result flag and search results are
        // dropped even without a stop event.
        onDispose {
            hideMembers(state, { review = it }, { afterWrite = it })
            owner?.lifecycle?.removeObserver(observer)
        }
    }

    // Only this trigger passes retry = true.
    LaunchedEffect(api, listId, retryRefreshes) {
        loadMembers(state, parent, listId, onPending, scope, { review = it }, afterWriteState, onSessionExpired, workspaceId, api, retry = true)
    }

    // Stays null until the loaded evidence has a row for listId; the title then falls back to the
    // raw id and editing is off.
    val definition = state.evidence?.rows?.firstOrNull { it.id == listId }
    val idle = !state.loading && !state.busy
    // Editing needs an idle, visible state with fresh evidence, a known actor, no list hold on the
    // parent and a row the user can manage; adding also needs a manual list of companies or
    // contacts.
    val canEdit = idle && state.visible && state.fresh && state.actorId != null &&
        !parent.hasListHold && definition != null &&
        definition.canManage
    val canAdd = canEdit && definition != null && definition.manual &&
        definition.entity in setOf("company", "contact")

    // Dismissal is ignored while loading or busy, so the dialog cannot close mid-request.
    AlertDialog(
        onDismissRequest = {
            if (idle) onDismiss()
        },
        title = { Text(definition?.label ?: listId) },
        text = {
            SavedListMembersBody(
                idle,
                state,
                parent,
                listId,
                definition,
                canEdit,
                canAdd,
                { loadMembers(state, parent, listId, onPending, scope, { review = it }, afterWriteState, onSessionExpired, workspaceId, api) },
                { search(state, parent, onPending, scope, listId, onSessionExpired, api) },
                { command -> writeMembership(state, parent, onPending, scope, { review }, { review = it }, { afterWrite = it }, onSessionExpired, workspaceId, onChanged, api, retryState, command) },
                { retryRefreshes += 1 },
            )
        },
        confirmButton = {
            SavedListMembersActions(
                state,
                definition,
                workspaceId,
                canAdd,
            ) { command -> reviewMembership(state, parent, { review = it }, command) }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = idle,
            ) {
                Text("Close")
            }
        },
    )

    // Local copy lets the smart cast hold and fixes the review captured by the Continue handler.
    val writeReview = review
    if (writeReview != null) {
        AlertDialog(
            onDismissRequest = { if (idle) review = null },
            title = { Text("Review list membership change") },
            text = {
                Text(buildSavedListMemberReviewText(writeReview.command))
            },
            confirmButton = {
                FsTextButton(
                    "Continue",
                    enabled = canEdit,
                    onClick = {
                        // Passes the shown review as confirmed, so canConfirmSavedListMemberWrite gets
                        // both it and the current review.
                        writeMembership(state, parent, onPending, scope, { review }, { review = it }, { afterWrite = it }, onSessionExpired, workspaceId, onChanged, api, retryState, writeReview.command, writeReview)
                    },
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { review = null },
                    enabled = idle,
                ) { Text("Back") }
            },
        )
    }
    // The result dialog needs a pending command as well as the flag.
    if (afterWrite && state.pending != null) {
        AlertDialog(
            onDismissRequest = { if (idle) afterWrite = false },
            title = { Text("Saved list written") },
            text = {
                Text(buildSavedListMemberResultText(state, definition))
            },
            confirmButton = {
                FsTextButton("Done", enabled = idle, onClick = {
                    afterWrite = false
                    // Done also bumps the retry key, which reloads the list.
                    retryRefreshes += 1
                })
            },
            dismissButton = {
                TextButton(
                    onClick = { afterWrite = false },
                    enabled = idle,
                ) { Text("Close") }
            },
        )
    }

}

/**
 * Snapshots pending, the generation and the parent's required read, then resets freshness, actor,
 * review, results and the result flag, so nothing from the previous load can be confirmed while
 * the new one runs.
 */
private fun loadMembers(
    state: SavedListMembersState,
    parent: SavedViewDefinitionState,
    listId: String,
    onPending: (Boolean) -> Unit,
    scope: CoroutineScope,
    setReview: (SavedListMemberReview?) -> Unit,
    afterWrite: MutableState<Boolean>,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    api: ForwardslashApi,
    retry: Boolean = false,
) {
    // When ON_START and the LaunchedEffect both fire, the second call sees loading already true
    // and returns, so only one load starts.
    if (!state.visible || state.loading || state.busy) return
    val pending = state.pending
    val generation = state.visibilityGeneration
    val required = parent.requiredRead
    state.listId = listId
    state.loading = true
    state.fresh = false
    state.actorId = null
    state.reviewed = null
    state.results = emptyList()
    setReview(null)
    afterWrite.value = false
    state.error = null
    onPending(true)
    scope.launch {
        loadSavedListMembers(onSessionExpired, state, generation, workspaceId, parent, required, listId, retry && pending != null, pending, onPending, api, afterWrite)
    }
}

/**
 * Records a review only and makes no request; the command is written later by writeMembership.
 */
private fun reviewMembership(
    state: SavedListMembersState,
    parent: SavedViewDefinitionState,
    setReview: (SavedListMemberReview?) -> Unit,
    command: SavedListMemberCommand,
) {
    // actorId is null after a load starts or a hide, so every command fails here until a load has
    // set it again.
    if (!state.visible || state.actorId != command.actorId ||
        state.loading || state.busy || parent.hasListHold ||
        !canStartSavedListMemberWrite(command, state.evidence, state.fresh, false)
    ) {
        state.error = "Refresh and review current membership before changing it."
        return
    }
    // Stamping the generation lets a later confirmation be matched against the current one.
    setReview(SavedListMemberReview(command, state.visibilityGeneration))
    state.error = null
}

private fun search(
    state: SavedListMembersState,
    parent: SavedViewDefinitionState,
    onPending: (Boolean) -> Unit,
    scope: CoroutineScope,
    listId: String,
    onSessionExpired: () -> Unit,
    api: ForwardslashApi,
) {
    // Returns silently if the list row has not been loaded.
    val list = state.evidence?.rows?.firstOrNull { it.id == listId } ?: return
    // Searching is limited to manual lists the user can manage, with a non-blank query and fresh
    // evidence.
    if (!state.visible || !state.fresh || state.loading || state.busy ||
        parent.hasListHold || !list.canManage || !list.manual || state.query.isBlank()
    ) return
    // Captured so edits to state.query while the search runs do not change it.
    val query = state.query
    val generation = state.visibilityGeneration
    // busy blocks loading, reviewing and writing until the search task changes it.
    state.busy = true
    state.error = null
    state.results = emptyList()
    onPending(true)
    scope.launch {
        searchSavedListMembers(list, api, query, generation, state, onSessionExpired, onPending)
    }
}

/**
 * Two paths: a new write (no pending command) must pass the actor and review checks, while a
 * repeat of the pending write must pass the identical command.
 */
private fun writeMembership(
    state: SavedListMembersState,
    parent: SavedViewDefinitionState,
    onPending: (Boolean) -> Unit,
    scope: CoroutineScope,
    review: () -> SavedListMemberReview?,
    setReview: (SavedListMemberReview?) -> Unit,
    setAfterWrite: (Boolean) -> Unit,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    onChanged: () -> Unit,
    api: ForwardslashApi,
    onRefresh: MutableState<Int>,
    command: SavedListMemberCommand,
    confirmed: SavedListMemberReview? = null,
) {
    val pending = state.pending
    // If command A is pending and B is submitted, this returns silently; a parent list hold blocks
    // only new writes.
    if (!state.visible || state.loading || state.busy || (parent.hasListHold && pending == null) ||
        (pending != null && pending != command)
    ) return
    // A confirmed review that is missing or out of date clears the review and asks for a refresh.
    if (pending == null && (state.actorId != command.actorId ||
            !canConfirmSavedListMemberWrite(confirmed, review(), state.evidence, state.fresh, parent.pending != null, state.visible, state.visibilityGeneration))
    ) {
        setReview(null)
        state.error = "Refresh and review this membership change again."
        return
    }
    val generation = state.visibilityGeneration
    // Pending is set and freshness cleared on both states before launching, so canEdit stays false
    // until the next load.
    state.pending = command
    state.reviewed = null
    state.busy = true
    state.fresh = false
    parent.fresh = false
    setReview(null)
    setAfterWrite(false)
    state.error = null
    state.notice = null
    onPending(true)
    scope.launch {
        // Passes the pending value read before this call, which is null for a new write.
        writeSavedListMember(api, state, workspaceId, command, parent, pending, generation, onPending, onChanged, onSessionExpired, onRefresh)
    }
}

private fun hideMembers(
    state: SavedListMembersState,
    setReview: (SavedListMemberReview?) -> Unit,
    setAfterWrite: (Boolean) -> Unit,
) {
    // Every hide bumps the generation, so reviews and tasks stamped before it no longer match.
    state.visibilityGeneration += 1
    // loading, busy and pending are left alone, so a request already running keeps going.
    state.visible = false
    state.fresh = false
    state.actorId = null
    state.reviewed = null
    setReview(null)
    setAfterWrite(false)
    state.results = emptyList()
}

/**
 * The dialog's body: holds of other list requests, the held membership request (sent again
 * unchanged or read again), the last addition receipt, and the record search with its selection.
 */
@Composable
private fun SavedListMembersBody(
    idle: Boolean,
    state: SavedListMembersState,
    parent: SavedViewDefinitionState,
    listId: String,
    definition: NativeSavedViewDefinition?,
    canEdit: Boolean,
    canAdd: Boolean,
    onRefresh: () -> Unit,
    onSearch: () -> Unit,
    onWrite: (SavedListMemberCommand) -> Unit,
    onRetry: () -> Unit,
) {
    Column(
        Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (!idle) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        state.error?.let { FsBanner(it, isError = true) }
        state.notice?.let { FsBanner(it) }
        TextButton(onClick = onRefresh, enabled = idle) { Text("Refresh membership") }
        if (parent.pending != null) {
            Text("Another list definition request is held. Resolve it from Lists before another list change.")
        }
        if (parent.outgoing.pending != null) {
            Text("Another list enrollment or export is held. Resolve it from its saved list before another list change.")
        }
        if (parent.reports.pending != null) {
            Text("An original Reports export or filtered list request is held. Resolve it in Reports before another list change.")
        }
        if (parent.order.pending != null) {
            Text("An original list-order request is held. Resolve it in Lists before another list change.")
        }
        if (parent.requiredRead != null) {
            Text("A read of the original affected list is required before another list change. Other list reads cannot clear that requirement.")
        }
        state.pending?.let { membership ->
            Text("Unconfirmed ${membership.action} \u00b7 ${membership.list.label}", style = MaterialTheme.typography.titleMedium)
            Text(membership.payload, style = MaterialTheme.typography.bodySmall)
            Text("Original values and key are held across navigation. Refreshing membership does not acknowledge the request.")
            TextButton(onClick = { onWrite(membership) }, enabled = idle && parent.pending == null) { Text("Send original request again") }
            TextButton(onClick = onRetry, enabled = idle) { Text("Read original membership") }
        }
        state.addition?.let { addition ->
            Text("${addition.added} rows in the captured addition receipt.")
        }
        Text(
            "These reads are current-state evidence. Add/Undo has no server version precondition; management and exact Undo row guards remain server controlled.",
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedTextField(
            state.query,
            { value: String -> if (canAdd) state.query = value.take(300) },
            label = { Text(if (definition?.entity == "company") "Search companies" else "Search contacts") },
            enabled = canAdd,
            singleLine = true,
        )
        TextButton(onClick = onSearch, enabled = canAdd && state.query.isNotBlank()) { Text("Search") }
        Text("${state.selected.size} selected")
        LazyColumn(Modifier.heightIn(max = 170.dp)) {
            items(state.results, key = { it.id }) { result ->
                val checked = result.id in state.selected
                FsRecordRow(
                    result.title,
                    result.detail.takeIf { it.isNotBlank() },
                    onClick = if (canAdd) {
                        { state.selected = if (checked) state.selected - result.id else state.selected + (result.id to result.title) }
                    } else null,
                    status = if (checked) "Selected" else null,
                )
            }
        }
        if (state.selected.isNotEmpty()) {
            Text(state.selected.values.joinToString(", ").take(500), style = MaterialTheme.typography.bodySmall)
        }
        // Clear is offered only when no command is held, so a pending command cannot lose its
        // context this way.
        if (state.pending == null) {
            TextButton(
                onClick = {
                    if (idle) {
                        state.selected = emptyMap()
                        state.addition = null
                        state.additionActorId = null
                        state.results = emptyList()
                    }
                },
                enabled = idle && !parent.hasListHold,
            ) { Text("Clear selection") }
        }
    }
}

/**
 * Reviews adding the selected records, or undoing the last addition receipt of the current actor;
 * a builder's refusal becomes the error.
 */
@Composable
private fun SavedListMembersActions(
    state: SavedListMembersState,
    definition: NativeSavedViewDefinition?,
    workspaceId: String,
    canAdd: Boolean,
    onReview: (SavedListMemberCommand) -> Unit,
) {
    Row {
        val addition = state.addition
        if (addition != null && addition.additions.isNotEmpty()) {
            TextButton(
                onClick = {
                    val actorId = state.actorId
                    if (definition != null && actorId != null) {
                        runCatching { savedListUndoCommand(workspaceId, actorId, definition, addition.additions) }
                            .onSuccess(onReview).onFailure { state.error = it.message }
                    }
                },
                enabled = canAdd && state.additionActorId == state.actorId,
            ) { Text("Undo addition") }
        }
        TextButton(
            onClick = {
                val actorId = state.actorId
                if (definition != null && actorId != null) {
                    runCatching { savedListAddCommand(workspaceId, actorId, definition, state.selected.keys.toList()) }
                        .onSuccess(onReview).onFailure { state.error = it.message }
                }
            },
            enabled = canAdd && state.selected.isNotEmpty(),
        ) { Text("Add selected") }
    }
}

private fun buildSavedListMemberReviewText(command: SavedListMemberCommand): String {
    val payload = JSONObject(command.payload)
    return if (command.action == "add") {
        "Add ${payload.getJSONArray("entityIds").length()} records to ${command.list.label}?"
    } else {
        "Remove the ${payload.getJSONArray("additions").length()} records of the original addition from ${command.list.label}?"
    }
}

private fun buildSavedListMemberResultText(state: SavedListMembersState, definition: NativeSavedViewDefinition?): String {
    val pending = state.pending ?: return ""
    val members = state.evidence?.members
    return "Held ${pending.action} \u00b7 ${pending.list.label} \u00b7 revision ${pending.list.version}. " +
        (definition?.let { "Fresh list revision ${it.version}" } ?: "The list is absent from the fresh read") +
        (members?.let { "; ${it.ids.size} members." } ?: ".")
}
