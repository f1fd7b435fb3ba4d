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

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.findViewTreeLifecycleOwner
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SavedListHeldCommand
import ch.forwardslash.android.data.SavedListMemberCommand
import ch.forwardslash.android.data.SavedListMemberReview
import ch.forwardslash.android.data.canConfirmSavedListMemberWrite
import ch.forwardslash.android.data.canStartSavedListMemberWrite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Up to three dialogs can show at once: the members dialog, a review confirmation while review is
 * set, and a result dialog while afterWrite is set and a write is pending. The helpers are plain
 * functions, so they read and set review and afterWrite through getter and setter lambdas.
 */
@Composable
fun SavedListMembersDialog(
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
    var afterWrite by remember { mutableStateOf(false) }
    // Key of the LaunchedEffect below: incrementing it forces a fresh load even when listId is
    // unchanged.
    var retryRefreshes by remember { mutableStateOf(0) }
    // A pending or held write pins its list; otherwise an unsaved selection keeps the current list.
    val listId = state.pending?.list?.id
        ?: (parent.requiredRead?.command as? SavedListHeldCommand.Members)?.command?.list?.id
        ?: state.listId.takeIf {
            // For example, with state.listId "a" and one selected row, requestedId "b" still shows
            // "a"; with nothing selected and no addition, it shows "b".
            it != null && (state.selected.isNotEmpty() || state.addition != null)
        } ?: requestedId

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
                    loadMembers(state, parent, listId, onPending, scope, { review = it }, { afterWrite }, { afterWrite = it }, onSessionExpired, workspaceId, api)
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
        loadMembers(state, parent, listId, onPending, scope, { review = it }, { afterWrite }, { afterWrite = it }, onSessionExpired, workspaceId, api, retry = true)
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
        title = { Text(definition?.title ?: listId) },
        text = {
            SavedListMembersBody(
                idle,
                state,
                parent,
                listId,
                definition,
                canEdit,
                canAdd,
                { loadMembers(state, parent, listId, onPending, scope, { review = it }, { afterWrite }, { afterWrite = it }, onSessionExpired, workspaceId, api) },
                { search(state, parent, onPending, scope, listId, onSessionExpired, api) },
                { command -> writeMembership(state, parent, onPending, scope, { review }, { review = it }, { afterWrite = it }, onSessionExpired, workspaceId, onChanged, api, { retryRefreshes += 1 }, command) },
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
                BusyButton(
                    "Continue",
                    enabled = canEdit,
                ) {
                    // Passes the shown review as confirmed, so canConfirmSavedListMemberWrite gets
                    // both it and the current review.
                    writeMembership(state, parent, onPending, scope, { review }, { review = it }, { afterWrite = it }, onSessionExpired, workspaceId, onChanged, api, { retryRefreshes += 1 }, writeReview.command, writeReview)
                }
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
                BusyButton("Done", enabled = idle) {
                    afterWrite = false
                    // Done also bumps the retry key, which reloads the list.
                    retryRefreshes += 1
                }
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
    afterWrite: () -> Boolean,
    setAfterWrite: (Boolean) -> Unit,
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
    setAfterWrite(false)
    state.error = null
    onPending(true)
    scope.launch {
        loadMembersTask(state, generation, listId, parent, required, pending, onPending, onSessionExpired, workspaceId, api, afterWrite, setAfterWrite, retry)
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
        searchMembersTask(state, generation, onPending, onSessionExpired, list, api, query)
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
    onRefresh: () -> Unit,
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
        writeMembersTask(state, generation, onPending, onSessionExpired, workspaceId, api, onChanged, onRefresh, command, parent, pending)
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
