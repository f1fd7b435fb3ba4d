/*
 * Shows a workspace's saved lists and gates every list write behind a fresh read and an explicit
 * confirmation. A lifecycle observer tracks whether the screen is visible and bumps
 * state.visibilityGeneration on each start and stop. On stop it drops rows and freshness, so
 * writes stay disabled until loadSavedViews runs again. The screen keeps three pieces of local
 * state: a review waiting for confirmation, a release-dialog flag and a reload counter. Buttons
 * move through these in order: draft, then review (confirmation), then pending write card, then
 * optional release of the local hold, then reload.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.findViewTreeLifecycleOwner
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.SavedListHeldCommand
import ch.forwardslash.android.data.SavedViewWriteReview
import ch.forwardslash.android.data.canReleaseSavedViewWrite
import ch.forwardslash.android.data.savedViewHoldCurrentRows
import ch.forwardslash.android.data.SavedViewWriteCommand
import ch.forwardslash.android.data.savedViewChangeCommand
import androidx.compose.runtime.MutableState
import ch.forwardslash.android.data.canStartSavedViewWrite
import ch.forwardslash.android.data.isCurrentSavedListOrderResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ch.forwardslash.android.data.NativeSavedViewDefinition
import ch.forwardslash.android.data.nativeListFilterDefault
import ch.forwardslash.android.data.parseNativeListFilter
import ch.forwardslash.android.data.parseNativeReportSchema
import ch.forwardslash.android.data.savedViewFilterCommand
import ch.forwardslash.android.data.captureNativeTreeReportQuery
import ch.forwardslash.android.data.nativeReportQueryPayload
import ch.forwardslash.android.data.parseNativeReportQueryResult
import ch.forwardslash.android.data.sameSavedDefinition
import ch.forwardslash.android.data.moveSavedListOrder

/**
 * state is a shared mutable holder read and written directly here and handed to the helper
 * functions. onOpenList receives a list id, and onCreateList is reused as the entry point to
 * Reports.
 */
@Composable
internal fun SavedViewsScreen(
    api: ForwardslashApi,
    workspaceId: String,
    state: SavedViewDefinitionState,
    onSessionExpired: () -> Unit,
    onOpenList: (String) -> Unit,
    onCreateList: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Loads started from button clicks are launched through this composition-bound scope, so they
    // are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The lookup can return null. Every later use goes through ?., so with no owner no observer is
    // registered and visibility stays whatever state already holds.
    val lifecycleOwner = LocalView.current.findViewTreeLifecycleOwner()
    // A non-null value opens the confirmation dialog further down. Clearing it is the only way
    // that dialog closes.
    val confirmation = remember { mutableStateOf<SavedViewWriteReview?>(null) }
    val releaseConfirmation = remember { mutableStateOf(false) }
    // Only its changes matter. Incrementing it, for example from 0 to 1, restarts the
    // LaunchedEffect below and so triggers a full reload.
    val reloadKey = remember { mutableStateOf(0) }
    // Keyed on owner and state, so a new owner or state disposes the old observer before a new one
    // is attached.
    DisposableEffect(lifecycleOwner, state) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Bumping the generation makes any value captured before this start differ from
                // the current one. The filter editor's stale-edit check relies on this.
                Lifecycle.Event.ON_START -> {
                    state.visible = true
                    state.visibilityGeneration += 1
                }
                // Leaving the screen discards rows and freshness, and closes both dialogs. A write
                // can then never be confirmed against data read before the stop.
                Lifecycle.Event.ON_STOP -> {
                    state.visible = false
                    state.fresh = false
                    state.rows = null
                    state.visibilityGeneration += 1
                    confirmation.value = null
                    releaseConfirmation.value = false
                }
                else -> Unit
            }
        }
        // androidx Lifecycle replays earlier events to a newly added observer. If the owner is
        // already started, ON_START therefore fires right away and marks the screen visible.
        lifecycleOwner?.lifecycle?.addObserver(observer)
        // Repeats the ON_STOP clearing, because leaving composition or changing a key ends
        // visibility just as a stop does. It then detaches the observer.
        onDispose {
            state.visible = false
            state.fresh = false
            state.rows = null
            state.visibilityGeneration += 1
            confirmation.value = null
            releaseConfirmation.value = false
            lifecycleOwner?.lifecycle?.removeObserver(observer)
        }
    }
    // Runs on first composition and again whenever api, workspaceId or reloadKey changes. A change
    // cancels the running block before restarting it.
    LaunchedEffect(api, workspaceId, reloadKey.value) {
        loadSavedViews(
            state, scope, confirmation, releaseConfirmation, onSessionExpired, workspaceId, api,
        )
    }
    val idle = !state.loading && !state.busy
    // Writes need an idle, visible, fresh read by a known actor with no list hold.
    val fresh = idle && state.visible && state.fresh && state.actorId != null && !state.hasListHold
    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Both create buttons also require that no hand-picked, filter or order draft exists,
            // so only one draft of any kind can be open at a time.
            FsOutlinedButton({ beginEdit(state, null) }, enabled = fresh && state.draft == null && state.filterDraft == null && state.order.draft == null) { Text("New hand-picked list") }
            TextButton(onCreateList, enabled = fresh && state.draft == null && state.filterDraft == null && state.order.draft == null) { Text("New filtered list") }
            // Needs only idle, not fresh, because re-reading is how freshness is regained.
            TextButton({ loadSavedViews(state, scope, confirmation, releaseConfirmation, onSessionExpired, workspaceId, api) }, enabled = idle) { Text("Read lists again") }
        }
        Text("Lists", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Move up/down orders manageable lists while shared read-only positions stay fixed. A move is unavailable if its ranks cannot fit between those fixed rows.",
            style = MaterialTheme.typography.bodySmall,
        )
        if (!idle) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Suppressed while either editor is open, since both editors show state.error themselves.
        // This keeps the error from appearing twice.
        if (!state.editorOpen && !state.filterEditorOpen) state.error?.let { FsBanner(it, true) }
        state.notice?.let { FsBanner(it) }
        // The order panel receives a callback that bumps reloadKey, so its completed actions lead
        // to a full reload through the LaunchedEffect.
        SavedListOrderPanel(api, workspaceId, state, onSessionExpired) { reloadKey.value += 1 }
        // Each held-request banner is shown independently of the others. Its button leaves this
        // screen to let the user read the affected list.
        state.members.pending?.let { pending ->
            FsBanner("A hand-picked membership ${pending.action} request is held for ${pending.list.label}. Other list changes are blocked.")
            TextButton({ memberListSelected(onOpenList, pending) }, enabled = idle) { Text("Open original list") }
        }
        state.outgoing.pending?.let { pending ->
            FsBanner("A list ${pending.action} request is held for ${pending.list.label}. Other list changes are blocked.")
            TextButton({ outgoingListSelected(onOpenList, pending) }, enabled = idle) { Text("Open original list") }
        }
        state.reports.pending?.let {
            FsBanner("An original Reports export or filtered list request is held. Other list changes are blocked.")
            TextButton(onCreateList, enabled = idle) { Text("Open Reports for an authoritative read") }
        }
        // The command type picks the recovery path. Definition and Order holds are resolved by
        // re-reading every list here. Members and Outgoing open the original list, and Reports
        // goes through onCreateList.
        state.requiredRead?.let { required ->
            FsBanner("An authoritative read of the original affected list is required before another list change.")
            when (val command = required.command) {
                is SavedListHeldCommand.Definition -> TextButton({ loadSavedViews(state, scope, confirmation, releaseConfirmation, onSessionExpired, workspaceId, api) }, enabled = idle) { Text("Read every list again") }
                is SavedListHeldCommand.Order -> TextButton({ loadSavedViews(state, scope, confirmation, releaseConfirmation, onSessionExpired, workspaceId, api) }, enabled = idle) { Text("Read every list again") }
                is SavedListHeldCommand.Members -> TextButton({ heldMembersSelected(onOpenList, command) }, enabled = idle) { Text("Read original membership · ${command.command.list.label}") }
                is SavedListHeldCommand.Outgoing -> TextButton({ heldOutgoingSelected(onOpenList, command) }, enabled = idle) { Text("Read original list request · ${command.command.list.label}") }
                is SavedListHeldCommand.Reports -> TextButton(onCreateList, enabled = idle) { Text("Open Reports for an authoritative read") }
            }
        }
        // While a write is pending, its card replaces the draft rows below and both editor
        // dialogs, because each of those checks that state.pending is null.
        state.pending?.let { command ->
            FsCard {
                with(SavedViewsUnconfirmedContent(
                    command, state, scope, api, onSessionExpired, workspaceId, idle,
                    confirmation, releaseConfirmation, reloadKey,
                )) { invoke() }
            }
        }
        // Shown only when nothing is pending, the editor is closed and no confirmation is open. A
        // draft therefore never has two entry points on screen at once.
        if (state.pending == null && state.draft != null && !state.editorOpen && confirmation.value == null) {
            Row {
                TextButton({ state.editorOpen = true }, enabled = fresh) { Text("Review draft") }
                TextButton({ state.draft = null }, enabled = idle) { Text("Discard hand-picked draft") }
            }
        }
        if (state.pending == null && state.filterDraft != null && !state.filterEditorOpen && confirmation.value == null) {
            Row {
                // The lambda repeats the enabled condition, so a click handled after state
                // changed, but before recomposition, does nothing.
                TextButton({ if (fresh) state.filterEditorOpen = true }, enabled = fresh) { Text("Review filter draft") }
                TextButton({ if (idle && !state.hasListHold) state.filterDraft = null }, enabled = idle && !state.hasListHold) { Text("Discard filter draft") }
            }
        }
        // Rows are null before the first load and after a stop, so this offers a direct read in
        // that case.
        if (!state.loading && state.rows == null) TextButton({ loadSavedViews(state, scope, confirmation, releaseConfirmation, onSessionExpired, workspaceId, api) }, enabled = idle) { Text("Read") }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Items are keyed by list id, so Compose keeps each card's identity when the rows are
            // reordered or reloaded.
            items(state.rows.orEmpty(), key = { it.id }) { row ->
                Card {
                    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(if (row.manual) "Hand-picked list" else "Filtered list")
                            Button({ onOpenList(row.id) }, enabled = idle) { Text("Open list") }
                        }
                        Text(row.label, style = MaterialTheme.typography.titleSmall)
                        Text("${row.entity} · ${if (row.pinned) "Pinned" else "Not pinned"} · ${if (row.canManage) "Can organize" else "Cannot organize"}", style = MaterialTheme.typography.bodySmall)
                        if (row.canManage) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(if (row.manual) BeginEditAction(row, state) else FilterAction(row, state, scope, onSessionExpired, workspaceId, api), enabled = idle && !state.hasListHold) { Text(if (row.manual) "Rename" else "Edit filter") }
                            // Only hand-picked lists can be queued for deletion here. The command
                            // captures the current actorId and visibilityGeneration and carries no
                            // payload.
                            if (row.manual) TextButton({ state.actorId?.let { confirmation.value = SavedViewWriteReview(savedViewChangeCommand(workspaceId, it, row, delete = true), state.visibilityGeneration) } }, enabled = fresh) { Text("Queue deletion") }
                            TextButton(TogglePinReviewAction(state, workspaceId, row, confirmation), enabled = fresh) { PinButtonLabel(row)(this) }
                        }
                        // A move prepares the order panel's draft; moveSavedListOrder only probes here, so a
                        // move past the manageable ends (the first row up) is disabled.
                        val movable = fresh && state.draft == null && state.filterDraft == null && state.order.draft == null
                        if (row.canManage) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(MoveUpAction(row, fresh, state, workspaceId), enabled = movable && moveSavedListOrder(state.rows.orEmpty(), row.id, -1) != null) { Text("Move up") }
                            TextButton(MoveDownAction(row, fresh, state, workspaceId), enabled = movable && moveSavedListOrder(state.rows.orEmpty(), row.id, 1) != null) { Text("Move down") }
                        }
                    }
                }
            }
            // The empty message needs a finished load with no error, so a failed read is not
            // reported as having no lists.
            if (!state.loading && state.rows?.isEmpty() == true && state.error == null) item { Text("You can see no lists.") }
        }
    }

    // Copied to a local so the null check smart-casts. state.draft is a mutable property and could
    // change between the check and the use.
    val draft = state.draft
    if (state.editorOpen && state.pending == null && draft != null) {
        AlertDialog(
            onDismissRequest = { if (idle) state.editorOpen = false },
            title = { Text(if (draft.baseline == null) "New hand-picked list" else "Rename list") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    state.error?.let { FsBanner(it, true) }
                    if (draft.baseline == null) Text("Choose companies or contacts to add after creation. For rule-based membership, choose New filtered list.")
                    OutlinedTextField(
                        value = draft.name,
                        onValueChange = { if (fresh && state.editorOpen) state.draft = draft.copy(name = it.take(200)) },
                        enabled = fresh,
                        label = { Text("Name") },
                        singleLine = true,
                    )
                    // The record type can be chosen only when creating a list (no baseline). A
                    // rename keeps the existing entity.
                    if (draft.baseline == null) Row {
                        FilterChip(
                            selected = draft.entity == "company",
                            onClick = { if (fresh && state.editorOpen) state.draft = draft.copy(entity = "company") },
                            label = { Text("Companies") },
                            enabled = fresh,
                        )
                        FilterChip(
                            selected = draft.entity == "contact",
                            onClick = { if (fresh && state.editorOpen) state.draft = draft.copy(entity = "contact") },
                            label = { Text("Contacts") },
                            enabled = fresh,
                        )
                    }
                }
            },
            confirmButton = {
                SavedViewsSaveButton(state, workspaceId, fresh, draft, confirmation)()
            },
            dismissButton = { TextButton({ state.editorOpen = false }, enabled = idle) { Text("Back") } },
        )
    }

    val filterDraft = state.filterDraft
    if (state.filterEditorOpen && state.pending == null && filterDraft != null) {
        // Captured at composition. onDraftChange compares it with the current value, so edits
        // arriving after a stop/start cycle are dropped.
        val generation = state.visibilityGeneration
        // The editor is enabled only if the actor who started the filter draft is still the
        // current actor.
        val filterFresh = fresh && state.actorId == filterDraft.actorId
        SavedListFilterEditor(
            draft = filterDraft,
            enabled = filterFresh,
            error = state.error,
            onChange = { updated ->
                if (fresh && state.filterEditorOpen && state.filterDraft == filterDraft && state.visibilityGeneration == generation && state.actorId == filterDraft.actorId) {
                    state.filterDraft = updated
                    // Any preview described the previous filter, so it is discarded together with
                    // the stale error.
                    state.filterPreview = null
                    state.error = null
                }
            },
            onReview = { saveFilterDraft(state, workspaceId, confirmation) },
            onClose = { if (idle) state.filterEditorOpen = false },
            preview = state.filterPreview,
            onPreview = { previewFilter(state, scope, onSessionExpired, workspaceId, api) },
            previewLoading = state.loading,
            previewEnabled = idle && state.visible && !state.hasListHold && state.actorId == filterDraft.actorId,
        )
    }

    confirmation.value?.let { command ->
        AlertDialog(
            onDismissRequest = { if (idle) confirmation.value = null },
            title = { Text("Confirm list ${command.command.action}?") },
            text = {
                Column(modifier = Modifier.heightIn(max = 260.dp).verticalScroll(rememberScrollState())) {
                    command.command.baseline?.let { Text("${it.label} · revision ${it.version}") }
                    command.command.payload?.let { Text(it) }
                    if (command.command.action == "delete") Text("The list will be deleted. Its matching CRM records remain; server checks prevent deletion while referenced by campaigns or dialer history.")
                    if (command.command.action == "filter") Text("Filter replacement changes rule-based membership. Conversion to hand-picked uses the existing manual members; matching filtered records are not copied.")
                    Text("Current membership and the complete list definition will be read again before sending. A filter change also checks current fields and choices. The captured revision is checked by the server; other complete-definition checks are local.")
                }
            },
            confirmButton = {
                SavedViewsConfirmButton(
                    state, scope, api, onSessionExpired, workspaceId, command, fresh,
                    confirmation, releaseConfirmation, reloadKey,
                )()
            },
            dismissButton = { TextButton({ confirmation.value = null }, enabled = idle) { Text("Back") } },
        )
    }

    // Requires a pending write as well as the flag. If the hold clears some other way, the dialog
    // disappears even while the flag is still true.
    if (releaseConfirmation.value && state.pending != null) {
        AlertDialog(
            onDismissRequest = { if (idle) releaseConfirmation.value = false },
            title = { Text("Release local list hold?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.heightIn(max = 340.dp).verticalScroll(rememberScrollState())) {
                    state.pending?.let { captured ->
                        Text("Captured: ${captured.baseline?.label ?: captured.payload.orEmpty()}")
                        captured.baseline?.let { Text("Original ID: ${it.id} · revision ${it.version}") }
                        // Lists the freshly read rows that savedViewHoldCurrentRows relates to the
                        // captured command, so the user can compare them with the captured
                        // revision before releasing.
                        val current = savedViewHoldCurrentRows(captured, state.rows)
                        if (current.isEmpty()) {
                            // The wording depends on whether the command targeted an existing list
                            // by id or was a create, which has no baseline and can only be matched
                            // by name and type.
                            Text(if (captured.baseline != null) "Fresh complete list: the original ID is absent." else "Fresh complete list: no matching captured name and record type.")
                        }
                        current.forEach { row ->
                            Text("Fresh row: ${row.label} · ${row.id} · revision ${row.version}")
                            Text("${row.entity} · ${if (row.manual) "Hand-picked" else "Filtered"} · ${if (row.pinned) "Pinned" else "Unpinned"} · ${if (row.canManage) "Can manage" else "Read-only"}")
                            if (captured.action == "filter") Text("Fresh filter: ${row.filter ?: "Hand-picked (null)"}", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    Text("The complete list and current membership were refreshed. Matching values or absence do not prove the outcome; the original request may still finish. Release clears only local tracking and does not cancel, resend or confirm it. Creating again may duplicate a list. A second read is required before another change.")
                }
            },
            confirmButton = {
                TextButton({
                    // The check is evaluated again at click time with current state, because the
                    // enabled value comes from the last recomposition. The value !idle is passed
                    // as the busy argument.
                    if (canReleaseSavedViewWrite(state.pending, state.reviewed, state.rows, state.fresh, state.actorId, !idle, state.visible, state.visibilityGeneration)) {
                        // Clearing fresh together with the hold keeps writes disabled until the
                        // reload triggered by the reloadKey bump below has completed.
                        state.pending = null
                        state.reviewed = null
                        state.fresh = false
                        releaseConfirmation.value = false
                        state.notice = "Local list hold released. Its original outcome remains unconfirmed."
                        reloadKey.value += 1
                    }
                }, enabled = canReleaseSavedViewWrite(state.pending, state.reviewed, state.rows, state.fresh, state.actorId, !idle, state.visible, state.visibilityGeneration)) { Text("Release hold") }
            },
            dismissButton = { TextButton({ releaseConfirmation.value = false }, enabled = idle) { Text("Back") } },
        )
    }
}

/*
 * Runs the read-then-review flow for a screen of saved lists, keeping its data in
 * SavedViewDefinitionState and two Compose MutableState holders. loadSavedViews first clears any
 * open review and editors. It then reads membership and definitions one after the other on the IO
 * dispatcher, and discards either response if the screen's visibility changed in the meantime.
 * Rows are stored and marked fresh only after both reads succeed. reviewSavedView opens a review
 * only when an idle, visible screen with fresh rows matches the command's actor.
 */

internal fun readReview(
    state: MutableState<SavedViewWriteReview?>
): SavedViewWriteReview? = state.value

private fun readReleaseOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setReleaseOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCount(state: MutableState<Int>): Int = state.value

private fun setCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun loadSavedViews(
    state: SavedViewDefinitionState,
    scope: CoroutineScope,
    reviewState: MutableState<SavedViewWriteReview?>,
    releaseOpenState: MutableState<Boolean>,
    onSessionExpired: () -> Unit,
    activeSessionWorkspaceId: String,
    api: ForwardslashApi,
    reviewAfterRead: Boolean = false
) {
    // A read already in flight or a busy write makes this call a no-op, so two loads never
    // overlap.
    if (!state.visible || state.loading || state.busy) return
    // These values are captured before the launch so that later checks can tell whether the
    // pending hold or the visibility generation changed while the reads ran.
    val restoration = state.pending
    val visibility = state.visibilityGeneration
    val initialRequest = state.requiredRead
    state.apply {
        loading = true
        fresh = false
        actorId = null
        reviewed = null
        error = null
    }
    // The old review is cleared before the reads start, so it cannot stay open against rows that
    // are about to be replaced.
    setReview(reviewState, null)
    setReleaseOpen(releaseOpenState, false)
    state.apply {
        editorOpen = false
        filterEditorOpen = false
        filterPreview = null
    }
    scope.launch {
        try {
            val membership = withContext(Dispatchers.IO) { fetchProfileOnLoad(api) }
            // Drop responses that arrive after the screen was hidden or shown again.
            if (!isCurrentSavedListOrderResponse(
                    state.visible,
                    state.visibilityGeneration,
                    visibility
                )
            ) return@launch
            // A 401 reports the expired session but does not stop execution, so the result is
            // still applied below.
            if (membership.status == 401) onSessionExpired()
            state.actorId = state.applyMembershipRead(
                response = membership,
                workspaceId = activeSessionWorkspaceId
            )
            if (state.actorId == null) {
                state.error = membership.message
                    ?: "Current workspace membership could not be confirmed. Previous lists remain read-only."
                return@launch
            }
            val result = withContext(Dispatchers.IO) { fetchSavedViewsOnLoad(api) }
            if (!isCurrentSavedListOrderResponse(
                    state.visible,
                    state.visibilityGeneration,
                    visibility
                )
            ) return@launch
            if (result.status == 401) onSessionExpired()
            val loaded = state.applyDefinitionRead(
                response = result,
                workspaceId = activeSessionWorkspaceId
            ) ?: run {
                // Only 403 and 404 discard the previous rows. Any other failure keeps them and
                // sets only the error.
                if (result.status in setOf(403, 404)) state.rows = null
                state.error = result.message
                    ?: "Lists could not be refreshed. Previous values remain read-only."
                return@launch
            }
            state.rows = loaded
            state.fresh = true
            state.completeDefinitionRead(initialRequest, state.actorId, loaded)
            state.completeOrderRead(initialRequest, state.actorId, loaded)
            // For example, if hold H for actor A was pending at the start, and state.pending is
            // still H and the fresh actorId is A, then H is reviewed with the generation captured
            // at the start. Otherwise an error is set.
            if (reviewAfterRead && restoration != null && restoration == state.pending &&
                state.actorId == restoration.actorId
            ) {
                state.reviewed = SavedViewWriteReview(restoration, visibility)
                setReleaseOpen(releaseOpenState, true)
            } else if (reviewAfterRead) {
                state.error =
                    "A complete fresh list read and the original workspace member are required to review the local hold."
            }
        } finally {
            // Loading is cleared on every exit path, including early returns and exceptions, so
            // the guard at the top does not block later loads.
            state.loading = false
        }
    }
}

internal fun reviewSavedView(
    state: SavedViewDefinitionState,
    reviewState: MutableState<SavedViewWriteReview?>,
    command: SavedViewWriteCommand
) {
    // The hold check and the actor match keep a review from starting for another member or while a
    // list hold exists.
    if (state.visible && !state.loading && !state.busy && !state.hasListHold &&
        state.actorId == command.actorId &&
        canStartSavedViewWrite(command, state.rows, state.fresh, false)
    ) {
        state.editorOpen = false
        state.filterEditorOpen = false
        state.error = null
        setReview(reviewState, SavedViewWriteReview(command, state.visibilityGeneration))
        return
    }
    // If any condition fails, the existing review is left as it was and only the error message
    // changes.
    state.error = "Refresh and review the current list before changing it."
}

/*
 * These functions open the saved-list editors and hand a finished filter draft to review, all
 * through one shared SavedViewDefinitionState. Its visible, fresh, loading, busy and hasListHold
 * flags gate every entry, and only one draft of any kind (definition, filter or order) may be held
 * at a time. Opening a filter editor runs three reads in order (membership, list, schema), and
 * each step builds on the one before. After every read, a response is dropped if the screen's
 * visibility generation has moved on.
 */

internal fun beginEdit(state: SavedViewDefinitionState, definition: NativeSavedViewDefinition?) {
    if (!state.visible || !state.fresh || state.actorId == null || state.loading || state.busy ||
        state.hasListHold) return
    // A null definition means creating a new one; an existing definition can only be edited when
    // its canManage is true.
    if (definition != null && !definition.canManage) return
    // Holding a draft blocks any new edit, so unsaved work is never silently replaced.
    if (state.draft != null || state.filterDraft != null || state.order.draft != null) {
        state.error = "Resume or discard the retained draft before starting another list edit."
        return
    }
    // For a new definition, the name starts empty and the entity starts as "company".
    state.draft = SavedViewDefinitionDraft(
        baseline = definition,
        name = definition?.name ?: "",
        entity = definition?.entity ?: "company",
    )
    state.editorOpen = true
    state.error = null
}

internal fun beginFilter(
    state: SavedViewDefinitionState,
    scope: CoroutineScope,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    api: ForwardslashApi,
    definition: NativeSavedViewDefinition,
) {
    if (!state.visible || !state.fresh || state.actorId == null || state.loading || state.busy ||
        state.hasListHold || !definition.canManage
    ) return
    if (state.draft != null || state.filterDraft != null || state.order.draft != null) {
        state.error = "Resume or discard the retained draft before starting another list edit."
        return
    }
    // The actor and generation are captured before the launch, so later reads can be checked
    // against the state that began this load.
    val actor = requireNotNull(state.actorId)
    val generation = state.visibilityGeneration
    state.loading = true
    // Only the success path below sets fresh back to true, so a failed or stale load leaves
    // further begin calls refused.
    state.fresh = false
    state.error = null
    scope.launch {
        try {
            // Each response is dropped when the screen was hidden or reopened while it loaded.
            val membership = withContext(Dispatchers.IO) { loadProfile(api) }
            if (!isCurrentSavedListOrderResponse(state.visible, state.visibilityGeneration, generation)) return@launch
            // On a 401, the session-expiry callback runs, but the response is still applied to the
            // state.
            if (membership.status == 401) onSessionExpired()
            // Editing stops if the confirmed actor differs from the one captured at the start, for
            // example after a workspace switch.
            val confirmedActor = state.applyMembershipRead(membership, workspaceId, actor)
            if (confirmedActor != actor) {
                state.error = membership.message ?: "Current workspace membership could not be confirmed."
                return@launch
            }
            val list = withContext(Dispatchers.IO) { fetchSavedViewsForFilter(api) }
            if (!isCurrentSavedListOrderResponse(state.visible, state.visibilityGeneration, generation)) return@launch
            if (list.status == 401) onSessionExpired()
            val currentRows = state.applyDefinitionRead(list, workspaceId)
            // The definition is looked up again in the fresh rows, because the copy passed in may
            // be out of date or may have lost canManage.
            val current = currentRows?.firstOrNull { it.id == definition.id && it.canManage }
            if (current == null) {
                state.error = list.message ?: "This list is no longer manageable. Refresh before editing."
                return@launch
            }
            val schema = withContext(Dispatchers.IO) { fetchSchemaForFilter(api, current) }
            if (!isCurrentSavedListOrderResponse(state.visible, state.visibilityGeneration, generation)) return@launch
            state.applyFilterSchemaAccess(schema)
            if (schema.status == 401) onSessionExpired()
            val fields = parseNativeReportSchema(schema, current.entity)
            if (fields == null) {
                state.error = schema.message ?: "Current filter fields could not be loaded."
                return@launch
            }
            val filter = current.filter
            // A definition with no stored filter starts from the default node for the loaded
            // fields.
            val node = if (filter == null) nativeListFilterDefault(fields)
                else parseNativeListFilter(filter, fields, true)
            state.filterDraft = SavedListFilterDraft(
                baseline = current,
                actorId = actor,
                fields = fields,
                node = node,
            )
            state.filterEditorOpen = true
            state.fresh = true
        } finally {
            // Runs on every early return and on dropped stale responses too, so loading never
            // stays set.
            state.loading = false
        }
    }
}

private fun saveFilterDraft(
    state: SavedViewDefinitionState,
    workspaceId: String,
    reviewState: MutableState<SavedViewWriteReview?>,
) {
    val draft = state.filterDraft ?: return
    // The actor must still match the one that built the draft.
    if (!state.visible || !state.filterEditorOpen || state.hasListHold || state.busy || state.loading ||
        state.actorId != draft.actorId
    ) return
    // Errors from building the command become the screen error. This includes the requireNotNull
    // on node, which only applies when the draft is not manual.
    runCatching {
        savedViewFilterCommand(
            workspaceId = workspaceId,
            actorId = draft.actorId,
            view = draft.baseline,
            filter = if (draft.manual) null else requireNotNull(draft.node),
            fields = draft.fields,
        )
    }.onSuccess { reviewSavedView(state, reviewState, it) }
        .onFailure { state.error = it.message ?: "Review the filter conditions." }
}

/*
 * Builds a report query from the open filter draft, then, inside the caller's scope, fetches the
 * profile, saved definitions, schema and result in turn on Dispatchers.IO. Every step writes into
 * the shared SavedViewDefinitionState. After each fetch the visibility generation captured at
 * request time goes to isCurrentSavedListOrderResponse, and a false result drops the reply
 * silently. Each later request runs only after the previous reply passed its checks.
 */

// Re-runs the saved-view filter preview, checks each server reply against the
// current screen state, and publishes the preview or an error message.
internal fun previewFilter(
    state: SavedViewDefinitionState,
    scope: CoroutineScope,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    api: ForwardslashApi,
) {
    // A preview runs only when the editor is visible and open, no list hold, busy or loading state
    // is set, and the draft is non-manual and belongs to the current actor. Otherwise the call
    // returns without changing state.
    val draft = state.filterDraft?.takeIf {
        state.visible && state.filterEditorOpen && !state.hasListHold && !state.busy && !state.loading &&
            state.actorId == it.actorId && !it.manual
    } ?: return
    // A missing node or a failed capture becomes the error message before any state is reset or
    // any request starts.
    val query = runCatching {
        val exactNode = requireNotNull(draft.node)
        captureNativeTreeReportQuery(draft.baseline.entity, draft.fields, exactNode)
    }.getOrElse {
        state.error = it.message ?: "Review the filter conditions."
        return
    }
    // This is captured before launch so that every later check compares against the generation at
    // request time, not a later one.
    val requestedVisibility = state.visibilityGeneration
    // The old preview and the fresh flag are cleared up front, so a dropped or failed reply never
    // leaves a previous preview showing.
    state.loading = true
    state.fresh = false
    state.filterPreview = null
    state.error = null
    scope.launch {
        try {
            val profileResponse = withContext(Dispatchers.IO) { fetchProfile(api) }
            if (!isCurrentSavedListOrderResponse(state.visible, state.visibilityGeneration, requestedVisibility)) return@launch
            // Execution continues after onSessionExpired, and the same response still goes to
            // applyMembershipRead.
            if (profileResponse.status == 401) onSessionExpired()
            val currentActorId = state.applyMembershipRead(profileResponse, workspaceId, draft.actorId)
            // The membership read must yield the same actor that owns the draft. Any other value,
            // including null, stops here.
            if (currentActorId != draft.actorId) {
                state.error = profileResponse.message ?: "Current workspace membership could not be confirmed."
                return@launch
            }
            val definitionResponse = withContext(Dispatchers.IO) { fetchSavedViewsForPreview(api) }
            if (!isCurrentSavedListOrderResponse(state.visible, state.visibilityGeneration, requestedVisibility)) return@launch
            if (definitionResponse.status == 401) onSessionExpired()
            val currentAll = state.applyDefinitionRead(definitionResponse, workspaceId)
            // The stored definition is matched by the baseline id, and it must be manageable and
            // still equal the baseline the draft started from.
            val current = currentAll?.firstOrNull { it.id == draft.baseline.id }
            if (current == null || !current.canManage || !sameSavedDefinition(current, draft.baseline)) {
                state.error = definitionResponse.message
                    ?: "This list or your access changed. The preview was not requested. Discard the old draft and edit the current list."
                return@launch
            }
            val fieldsResponse = withContext(Dispatchers.IO) { fetchPreviewSchema(api, query) }
            if (!isCurrentSavedListOrderResponse(state.visible, state.visibilityGeneration, requestedVisibility)) return@launch
            state.applyFilterSchemaAccess(fieldsResponse)
            if (fieldsResponse.status == 401) onSessionExpired()
            val fields = parseNativeReportSchema(fieldsResponse, query.entity)
            // The current schema must parse, and the query payload must build against it, before
            // the result is requested.
            if (fields == null || runCatching { nativeReportQueryPayload(query, fields) }.isFailure) {
                state.error = fieldsResponse.message ?: "Current fields or choices no longer support this draft."
                return@launch
            }
            val response = withContext(Dispatchers.IO) { fetchReportForPreview(api, query) }
            if (!isCurrentSavedListOrderResponse(state.visible, state.visibilityGeneration, requestedVisibility)) return@launch
            state.applyFilterSchemaAccess(response)
            if (response.status == 401) onSessionExpired()
            val result = parseNativeReportQueryResult(response, query)
            if (result == null) {
                state.error = response.message ?: "The matching preview could not be verified."
                return@launch
            }
            // The last check also takes the draft now in state and the query, so an edited or
            // replaced draft never receives this result.
            if (!canApplySavedListFilterPreview(
                    captured = draft,
                    current = state.filterDraft,
                    query = query,
                    visible = state.visible,
                    generation = state.visibilityGeneration,
                    stamp = requestedVisibility,
                )
            ) return@launch
            state.filterPreview = result
            state.fresh = true
        } finally {
            // This runs on every exit, including early returns and exceptions, so loading never
            // stays stuck at true.
            state.loading = false
        }
    }
}
