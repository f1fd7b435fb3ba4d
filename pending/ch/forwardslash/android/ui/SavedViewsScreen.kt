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
import androidx.compose.foundation.lazy.item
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

/**
 * state is a shared mutable holder read and written directly here and handed to the helper
 * functions. onOpenList receives a list id, and onCreateList is reused as the entry point to
 * Reports.
 */
@Composable
fun SavedViewsScreen(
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
                // Leaving the screen discards rows, freshness and any required read, and closes
                // both dialogs. A write can then never be confirmed against data read before the
                // stop.
                Lifecycle.Event.ON_STOP -> {
                    state.visible = false
                    state.fresh = false
                    state.rows = null
                    state.requiredRead = null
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
            state.requiredRead = null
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
            TextButton({ openHeldMemberList(onOpenList, pending) }, enabled = idle) { Text("Open original list") }
        }
        state.outgoing.pending?.let { pending ->
            FsBanner("A list ${pending.action} request is held for ${pending.list.label}. Other list changes are blocked.")
            TextButton({ openHeldOutgoingList(onOpenList, pending) }, enabled = idle) { Text("Open original list") }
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
                is SavedListHeldCommand.Members -> TextButton({ openHeldMembersList(onOpenList, command) }, enabled = idle) { Text("Read original membership · ${command.command.list.label}") }
                is SavedListHeldCommand.Outgoing -> TextButton({ openHeldOutgoingOrderList(onOpenList, command) }, enabled = idle) { Text("Read original list request · ${command.command.list.label}") }
                is SavedListHeldCommand.Reports -> TextButton(onCreateList, enabled = idle) { Text("Open Reports for an authoritative read") }
            }
        }
        // While a write is pending, its card replaces the draft rows below and both editor
        // dialogs, because each of those checks that state.pending is null.
        state.pending?.let { command ->
            FsCard {
                savedViewWriteCard(
                    command, state, scope, api, onSessionExpired, workspaceId, idle,
                    confirmation, releaseConfirmation, reloadKey,
                )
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
                            TextButton({ beginEdit(state, row) }, enabled = idle && !state.hasListHold) { Text(if (row.manual) "Rename" else "Edit filter") }
                            // Only hand-picked lists can be queued for deletion here. The command
                            // captures the current actorId and visibilityGeneration and carries no
                            // payload.
                            if (row.manual) TextButton({ confirmation.value = SavedViewWriteReview(SavedViewWriteCommand(row, "delete", null, state.actorId, state.visibilityGeneration)) }, enabled = fresh) { Text("Queue deletion") }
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
                savedViewEditorConfirm(state, workspaceId, fresh, draft, confirmation)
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
            onDraftChange = { updated ->
                if (fresh && state.filterEditorOpen && state.filterDraft == filterDraft && state.visibilityGeneration == generation && state.actorId == filterDraft.actorId) {
                    state.filterDraft = updated
                    // Any preview described the previous filter, so it is discarded together with
                    // the stale error.
                    state.filterPreview = null
                    state.error = null
                }
            },
            onSave = { saveFilterDraft(state, workspaceId, confirmation) },
            onDismiss = { if (idle) state.filterEditorOpen = false },
            preview = state.filterPreview,
            onPreview = { previewFilter(state, scope, onSessionExpired, workspaceId, api) },
            previewing = state.loading,
            canPreview = idle && state.visible && !state.hasListHold && state.actorId == filterDraft.actorId,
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
                savedViewReviewConfirm(
                    state, scope, api, onSessionExpired, workspaceId, command, fresh,
                    confirmation, releaseConfirmation, reloadKey,
                )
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
