/*
 * Shows a board's task items in a lazy list and layers three dialogs over it: a task editor, a
 * command review and a release confirmation. Which dialog is open lives in local mutable state
 * holders, which are handed to top-level helpers so they can write into them. Entering and leaving
 * the effect bumps the shared state's generation. Dialog callbacks capture generation, access
 * generation and revision when composed and act only while these still match. Loading starts when
 * the effect is entered and again whenever the readNativeContactChannels gate returns true.
 */
package ch.forwardslash.android.ui

import ch.forwardslash.android.data.nativeBoardTaskFieldLabels
import ch.forwardslash.android.data.nativeBoardTaskFields
import ch.forwardslash.android.data.NativeTaskBoard
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import ch.forwardslash.android.R
import ch.forwardslash.android.data.ApiResponse
import ch.forwardslash.android.data.ForwardslashApi
import ch.forwardslash.android.data.NativeBoardMemberRoster
import ch.forwardslash.android.data.NativeBoardTask
import ch.forwardslash.android.data.NativeBoardTaskCommand
import ch.forwardslash.android.data.NativeBoardTaskEditor
import ch.forwardslash.android.data.NativeBoardTaskReview
import ch.forwardslash.android.data.NativeBoardTaskSnapshot
import ch.forwardslash.android.data.captureNativeBoardTask
import ch.forwardslash.android.data.currentNativeBoardTaskReview
import ch.forwardslash.android.data.currentNativeMeetingNotesEditor
import ch.forwardslash.android.data.currentNativeMeetingNotesResponse
import ch.forwardslash.android.data.dispatchNativeBoardWrite
import ch.forwardslash.android.data.nativeBoardTaskFreshRoster
import ch.forwardslash.android.data.nativeBoardTaskNeedsRoster
import ch.forwardslash.android.data.parseNativeBoardTaskReceipt
import ch.forwardslash.android.data.parseNativeBoardTaskSnapshot
import ch.forwardslash.android.data.readNativeContactChannels
import ch.forwardslash.android.data.reloadNativeMeetingNotes
import ch.forwardslash.android.data.retainNativeMeetingNotesCommand
import ch.forwardslash.android.data.sameNativeBoardTaskSource
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable internal fun NativeTaskBoardItemsScreen(
    api: ForwardslashApi, workspaceId: String, boardId: String, state: NativeTaskBoardItemState,
    onSessionExpired: () -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier,
    onRetry: () -> Unit = {}, onDismiss: () -> Unit = {},
) {
    // Coroutines launched by helpers through this scope are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope(); val owner = LocalLifecycleOwner.current
    // Each holder is kept next to its delegated variable so the same object can be passed to
    // helpers, whose writes then trigger recomposition here.
    val reviewState = remember { mutableStateOf<NativeBoardTaskReview?>(null) }; var review by reviewState
    val releaseState = remember { mutableStateOf<Pair<NativeBoardTaskReview, NativeBoardTaskSnapshot>?>(null) }; var release by releaseState
    val editorKeyState = remember { mutableStateOf<String?>(null) }; val editorKey by editorKeyState
    // The revision is captured per opened editor and used both as the dialog key and in the active
    // check, so callbacks from an earlier dialog instance stop matching.
    val editorRevisionState = remember { mutableStateOf(0L) }; val editorRevision by editorRevisionState
    val queuedState = remember { mutableStateOf(false) }; var queued by queuedState
    // Changing api, boardId, owner or state disposes and reruns this effect, which bumps
    // generation once on dispose and once on re-entry.
    DisposableEffect(api, boardId, owner, state) {
        // Visibility is seeded from the lifecycle's current state here rather than waiting for a
        // later event. Clearing fresh means an earlier read is not counted as current for this
        // generation.
        state.generation += 1; state.visible = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED); state.fresh = false
        val observer = LifecycleEventObserver { source, event -> onLifecycleEvent(source, event, state, scope, queuedState, reviewState, releaseState, editorRevisionState, editorKeyState, api, onSessionExpired, workspaceId, boardId) }
        // The observer is registered before the first load is started.
        owner.lifecycle.addObserver(observer); load(state, scope, queuedState, reviewState, releaseState, editorRevisionState, editorKeyState, boardId, api, onSessionExpired, workspaceId); onDispose {
            // Bumping generation on dispose lets work begun under the old generation be told
            // apart, and every open dialog is dropped.
            owner.lifecycle.removeObserver(observer); if (state.visible) state.visible = false; state.generation += 1; review = null; release = null; closeEditor(editorRevisionState, editorKeyState)
        }
    }
    // This also runs on first composition. Any change of generation, access or visibility closes
    // the review, release and editor, so no dialog outlives the context it was opened in.
    LaunchedEffect(state.generation, state.accessGeneration, state.visible) { review = null; release = null; closeEditor(editorRevisionState, editorKeyState) }
    // The effect reruns only when these keys change. queued, fresh and error are read by the gate
    // but are not keys, so a change to one of them alone does not rerun it.
    LaunchedEffect(state.visible, state.busy, state.loading, state.requiredRead) {
        if (readNativeContactChannels(state.visible, state.busy, state.loading, queued, state.fresh, state.error != null)) {
            // queued is cleared before the load starts, so only a new request can set it again.
            queued = false; load(state, scope, queuedState, reviewState, releaseState, editorRevisionState, editorKeyState, boardId, api, onSessionExpired, workspaceId)
        }
    }
    // The row content gets the same state holders, which lets row actions open a review, a release
    // or an editor.
    LazyColumn(modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { populateBoardList(state, boardId, onBack, onRetry, onDismiss, scope, api, onSessionExpired, workspaceId, queuedState, reviewState, releaseState, editorRevisionState, editorKeyState) }
    // The editor shows only if the key also has an entry in state.editors; a key without an entry
    // shows nothing.
    val activeKey = editorKey; val editor = activeKey?.let { state.editors[it] }
    if (activeKey != null && editor != null) {
        // These values are taken at composition time, and each dialog callback compares them with
        // the current values through active.
        val editorGeneration = state.generation; val editorAccess = state.accessGeneration; val revision = editorRevision
        // Keyed by revision so a reopened editor starts a fresh dialog
        key(revision) {
            // Every callback is gated by active. An update builds a new map with plus instead of
            // mutating, so the state write is observed.
            NativeBoardTaskEditorDialog(editor, { isEditorActive(editorGeneration, editorAccess, revision, activeKey, state, editorRevisionState, editorKeyState) }, { value -> if (isEditorActive(editorGeneration, editorAccess, revision, activeKey, state, editorRevisionState, editorKeyState)) state.editors = state.editors + (activeKey to value) }, { if (isEditorActive(editorGeneration, editorAccess, revision, activeKey, state, editorRevisionState, editorKeyState)) closeEditor(editorRevisionState, editorKeyState) }, { value -> if (isEditorActive(editorGeneration, editorAccess, revision, activeKey, state, editorRevisionState, editorKeyState)) nativeTaskBoardItemsScreenCapture(state, boardId, workspaceId, reviewState, editorRevisionState, editorKeyState, value) })
        }
    }
    val pending = review
    if (pending != null) {
        // Confirm is enabled only if the review is still current, writes are allowed and nothing
        // is loading or busy. In recovery the pending command must equal this command. Otherwise
        // the read must be fresh, not blocked, and the draft must equal it; for example, a draft
        // edited after review disables confirm.
        val commandToSend = pending.command; val enabled = currentNativeBoardTaskReview(pending, review, state.visible, state.generation, state.accessGeneration) && state.writeAllowed && !state.loading && !state.busy && (if (pending.recovering) state.pending == commandToSend else state.fresh && !state.blocked && state.draft == commandToSend)
        val confirm = commandReviewConfirm(pending, state, scope, api, onSessionExpired, workspaceId, boardId, commandToSend, enabled, reviewState, releaseState, editorRevisionState, editorKeyState)
        // Dismissal clears only if review is still this same object, so closing a stale dialog
        // cannot drop a newer one.
        AlertDialog({ if (review == pending) review = null }, { TextButton(confirm) { Text(if (pending.recovering) "Recover verified source" else "Reviewed source command") } }, dismissButton = { TextButton({ if (review == pending) review = null }) { Text("Cancel") } }, title = { Text(if (pending.recovering) "Recover original task field" else "Review one changed task field") }, text = {
            Column(Modifier.heightIn(max = 450.dp).verticalScroll(rememberScrollState())) {
                Text("Original board ${commandToSend.source.boardId}, task#${commandToSend.source.seq}, actor ${commandToSend.source.actorId}")
                Text(commandToSend.payload)
                Text("There is no atomic item revision precondition. " + if (pending.recovering) "Recovery checks current original-actor membership and sends only the exact original body/key. Every refusal preserves the earlier unknown request." else "Current original membership, full target task and board baseline are read before sending. Member/watch changes also recheck the active roster; historical inactive assignees can be removed.")
            }
        })
    }
    val pendingRelease = release
    if (pendingRelease != null) {
        // The release is verified only while the pending command is this source's command and the
        // evidence equals the snapshot on screen. Once a newer read replaces the evidence, confirm
        // receives false.
        val source = pendingRelease.first; val snapshot = pendingRelease.second; val currentRelease = release; val verifiedPending = currentNativeBoardTaskReview(source, currentRelease?.first, state.visible, state.generation, state.accessGeneration) && state.pending == source.command && state.evidence == snapshot && state.fresh && !state.loading && !state.busy
        val confirm = releaseConfirm(source, state, snapshot, scope, api, onSessionExpired, workspaceId, boardId, verifiedPending, releaseState, queuedState, reviewState, editorRevisionState, editorKeyState)
        // Dismissal compares the pair by equality, so only the release being shown is cleared.
        AlertDialog({ if (release == (source to snapshot)) release = null }, { TextButton(confirm) { Text("Stop local tracking") } }, dismissButton = { TextButton({ if (release == (source to snapshot)) release = null }) { Text("Cancel") } }, title = { Text("Release locally tracked original source") }, text = {
            Column(Modifier.heightIn(max = 450.dp).verticalScroll(rememberScrollState())) {
                val board = snapshot.board; Text("Original board ${source.command.source.boardId}, task#${source.command.source.seq}, field ${source.command.field}"); Text(source.command.payload)
                // A null board is shown as a not-found read instead of details.
                Text(if (board != null) "Current board: ${board.title}; visibility ${board.privacy}; archived ${board.archivedAt ?: "No"}" else "Actual scoped board GET returned404.")
                val item = snapshot.item
                // With no item, the dialog says that its absence proves nothing about the request.
                // Otherwise it lists every field, with tags numbered from one in their stored
                // order.
                if (item == null) Text("Original task absent from the complete current board read. Absence is not acknowledgement.")
                else { Text("Actual task#${item.seq}: ${item.text}"); Text("Description: ${item.description ?: "None"}"); Text("Status: ${item.status ?: "None"}; priority ${item.priority}; due ${item.due ?: "None"}"); Text("Tags in order:"); item.tags.forEachIndexed { index, value -> Text("${index + 1}. $value") }; Text("Assigned members: ${item.assignees.joinToString().ifEmpty { "None" }}; watchers: ${item.watchers.joinToString().ifEmpty { "None" }}"); Text("Created ${item.createdAt}; updated ${item.updatedAt}; completed ${item.completedAt ?: "No"}") }
                Text("Stop local tracking only? The original request may still finish. Current state or absence prove neither success nor failure. No cancellation, rollback or resend is sent. A separately begun original-source read remains required before another board/task write.")
            }
        })
    }
}

/*
 * Refreshes one task board in stages. It confirms the caller's workspace membership from the
 * profile. If a read is required or a command is pending, it reads that command's source task. It
 * then reads the shown board and its roster. Results land in the shared NativeTaskBoardItemState.
 * The generation values captured at the start are checked after each network step, so a late
 * result from an earlier load cannot overwrite newer state.
 */
// Reloads the board items. A load requested while one is running is queued and started
// again once the running load has finished and its generations are still current.
internal fun load(
    state: NativeTaskBoardItemState,
    scope: CoroutineScope,
    queuedState: MutableState<Boolean>,
    reviewState: MutableState<NativeBoardTaskReview?>,
    releaseState: MutableState<Pair<NativeBoardTaskReview, NativeBoardTaskSnapshot>?>,
    editorRevisionState: MutableState<Long>,
    editorKeyState: MutableState<String?>,
    boardId: String,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    workspaceId: String
) {
    // Hidden or busy screens return without setting the queue flag, so no restart follows from
    // this call.
    if (!state.visible || state.busy) return
    if (state.loading) {
        queuedState.value = true
        return
    }
    // Every later step compares these captured values with the state through
    // NativeTaskBoardItemsScreen_current, and returns early when the check fails.
    val stamp = state.generation
    val access = state.accessGeneration
    val need = state.requiredRead
    val held = state.pending
    // The loading flag is set and the old results, review, release and editor are cleared before
    // any network call. Because fresh is false here, it stays false on every early return.
    state.loading = true
    state.fresh = false
    state.roster = null
    state.error = null
    reviewState.value = null
    releaseState.value = null
    closeEditor(editorRevisionState, editorKeyState)
    scope.launch {
        try {
            val command: NativeBoardTaskCommand? = need?.command ?: held
            // Only the profile request runs on the IO dispatcher.
            val profile: ApiResponse = withContext(Dispatchers.IO) { api.currentUser() }
            if (!current(state, stamp, access)) return@launch
            val actor = member(
                onSessionExpired,
                state,
                workspaceId,
                profile,
                command?.source?.actorId
            )
            // Without a confirmed actor, nothing is read. The error falls back to fixed text when
            // the profile carries no message.
            if (actor == null) {
                state.error = profile.message
                    ?: "The original active workspace membership could not be confirmed."
                return@launch
            }
            if (command != null) {
                // A null snapshot ends the load with no further reads and no fresh flag.
                val snapshot = snapshot(
                    workspaceId,
                    state,
                    api,
                    onSessionExpired,
                    command.source.boardId,
                    command.source.seq,
                    actor,
                    stamp,
                    access
                ) ?: return@launch
                if (!current(state, stamp, access)) return@launch
                if (need != null) {
                    // If completeRead rejects the snapshot, the error is set and the load goes on
                    // to the board and roster reads.
                    if (!state.completeRead(need, snapshot)) {
                        state.error = "The acknowledged original task is missing, recreated or older than its receipt. Its affected-read barrier remains;404 is not success."
                    }
                } else if (state.pending == held) {
                    state.evidence = snapshot
                }
                // The command's task lives on another board, so the shown board is read separately.
                if (command.source.boardId != boardId) {
                    // The shown board is read with sequence 1, as in the branch without a command.
                    snapshot(
                        workspaceId,
                        state,
                        api,
                        onSessionExpired,
                        boardId,
                        1,
                        actor,
                        stamp,
                        access
                    ) ?: return@launch
                }
            } else {
                snapshot(
                    workspaceId,
                    state,
                    api,
                    onSessionExpired,
                    boardId,
                    1,
                    actor,
                    stamp,
                    access
                ) ?: return@launch
            }
            // The roster runs last. Its return value is not checked before fresh is set.
            roster(
                boardId,
                state,
                workspaceId,
                api,
                onSessionExpired,
                actor,
                stamp,
                access
            )
            if (current(state, stamp, access)) {
                state.fresh = true
            }
        } finally {
            // This runs on early returns and exceptions too, so loading is always cleared.
            state.loading = false
            // The restart decision uses the queue flag, busy, visible, and both generation pairs,
            // which are passed as current and captured values.
            if (reloadNativeMeetingNotes(
                    queuedState.value,
                    state.busy,
                    state.visible,
                    state.generation,
                    stamp,
                    state.accessGeneration,
                    access
                )
            ) {
                // The flag is passed false before recursing, and the recursive call launches a
                // separate coroutine.
                queuedState.value = false
                load(
                    state,
                    scope,
                    queuedState,
                    reviewState,
                    releaseState,
                    editorRevisionState,
                    editorKeyState,
                    boardId,
                    api,
                    onSessionExpired,
                    workspaceId
                )
            }
        }
    }
}

/*
 * Shows a dialog that edits exactly one field of a board task through a local draft and hands the
 * draft to the caller only when it passes validation. Each edit goes through update, which checks
 * the caller's active flag, reports the new draft through onChange, stores it and clears the
 * error. The branch on the field name picks the editor: text boxes, option buttons, a reorderable
 * tag list, or chained date and time pickers. The draft counts as valid when
 * captureNativeBoardTask runs on it without throwing, and only then does "Next" call onCapture.
 */
@Composable
private fun NativeBoardTaskEditorDialog(
    original: NativeBoardTaskEditor,
    active: () -> Boolean,
    onChange: (NativeBoardTaskEditor) -> Unit,
    onClose: () -> Unit,
    onCapture: (NativeBoardTaskEditor) -> Unit,
) {
    val context = LocalContext.current
    // The draft is seeded once from original because remember has no keys, so a later change to
    // original does not reset edits already made.
    var draft by remember { mutableStateOf(original) }
    // A counter that pickDue captures when it opens the pickers and that their callbacks compare
    // against, so a stale picker result is dropped.
    var dateRevision by remember { mutableStateOf(0L) }
    var error by remember { mutableStateOf<String?>(null) }
    // Each tag gets a random row key so that duplicate or empty tags still have separate
    // identities; tags ["a","a"] become two rows with different keys.
    val tagRows = remember {
        mutableStateOf(original.tags.map { UUID.randomUUID().toString() to it })
    }

    // Every edit bumps the revision so pickers opened for an older draft are ignored.
    fun update(next: NativeBoardTaskEditor) {
        // When the dialog is inactive the edit is dropped completely: onChange is not called and
        // the draft does not change.
        if (!active()) return
        onChange(next)
        dateRevision += 1
        draft = next
        error = null
    }

    fun updateTags(rows: List<Pair<String, String>>) {
        tagRows.value = rows
        update(draft.copy(tags = rows.map { it.second }))
    }

    fun moveTag(rowKey: String, delta: Int) {
        // Rows are found by key rather than by position, so the move stays correct even if a
        // recomposition has shifted indices.
        val index = tagRows.value.indexOfFirst { it.first == rowKey }
        val target = index + delta
        // A missing key or a target outside the list does nothing; moving the first row up gives
        // target -1, which is rejected.
        if (index < 0 || target !in tagRows.value.indices) return
        val rows = tagRows.value.toMutableList()
        // With rows [A,B,C], moveTag(B, -1) removes B at index 1 and inserts it at 0, giving
        // [B,A,C].
        rows.add(target, rows.removeAt(index))
        updateTags(rows)
    }

    fun pickDue() {
        // Bumping the revision before capturing it invalidates any picker opened earlier, so only
        // the most recent pair of dialogs can write a value.
        dateRevision += 1
        val requestRevision = dateRevision
        val zone = ZoneId.systemDefault()
        val now = LocalDateTime.now(zone)
        DatePickerDialog(
            context,
            { _, year, month, day ->
                if (!active() || dateRevision != requestRevision) return@DatePickerDialog
                TimePickerDialog(
                    context,
                    { _, hour, minute ->
                        if (!active() || dateRevision != requestRevision) return@TimePickerDialog
                        // DatePickerDialog months run from 0, so 1 is added here and subtracted
                        // when seeding the picker. The local time is turned into an ISO-8601
                        // instant in UTC; 14:30 in a zone at UTC+2 becomes 12:30Z.
                        val value = LocalDateTime.of(year, month + 1, day, hour, minute)
                            .atZone(zone).toInstant().toString()
                        update(draft.copy(value = value, isNull = false))
                    },
                    now.hour,
                    now.minute,
                    DateFormat.is24HourFormat(context),
                ).show()
            },
            now.year,
            now.monthValue - 1,
            now.dayOfMonth,
        ).show()
    }

    // This is recomputed on every recomposition, so any exception from the capture marks the
    // current draft invalid.
    val valid = runCatching { captureNativeBoardTask(draft) }.isSuccess
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                onClick = { if (valid && active()) onCapture(draft) },
                enabled = valid && active(),
            ) { Text("Next") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
        title = { Text("Edit task ${original.field}") },
        text = {
            Column(
                Modifier.heightIn(max = 450.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Edits affect only this one field; the other values stay as they were read.
                Text("Only ${original.field} enters the original request. Unchanged fields and historical values remain stored as read.")
                // A field name matched by no branch shows no editor, so its draft stays equal to
                // original.
                when (original.field) {
                    "text" -> OutlinedTextField(
                        draft.value,
                        { update(draft.copy(value = it)) },
                        label = { Text("Title") },
                        minLines = 2,
                    )
                    "description" -> {
                        FsCheckbox("No description", draft.isNull, {
                            update(draft.copy(isNull = it))
                        })
                        if (!draft.isNull) OutlinedTextField(
                            draft.value,
                            { update(draft.copy(value = it)) },
                            label = { Text("Description") },
                            minLines = 3,
                        )
                    }
                    "status" -> {
                        // Backlog is stored as a null value with an empty string rather than as a
                        // status id.
                        TextButton(
                            onClick = { update(draft.copy(isNull = true, value = "")) },
                        ) { Text("Backlog") }
                        // The board must be non-null here, or the double-bang throws a
                        // NullPointerException during composition.
                        original.source.board!!.statuses.forEach {
                            TextButton(
                                onClick = { update(draft.copy(value = it.id, isNull = false)) },
                            ) { Text(it.title) }
                        }
                    }
                    "addAssignee" -> {
                        Text("Choose an active workspace member. Anonymous names and invitation addresses are separate workflows.")
                        // Members already assigned are left out. A null roster or member list
                        // shows no buttons, while a null item throws.
                        original.roster?.members?.filter { it.id !in original.source.item!!.assignees }
                            ?.forEach { member ->
                                TextButton(
                                    onClick = { update(draft.copy(value = member.id)) },
                                ) { Text(member.name ?: member.email) }
                            }
                    }
                    "removeAssignee" -> {
                        Text("Remove an original assigned member. Historical inactive member IDs remain removable.")
                        // distinct shows a duplicated assignee id only once. singleOrNull gives
                        // null both when no member matches and when several do, and either case is
                        // shown as a former member.
                        original.source.item!!.assignees.distinct().forEach { id ->
                            val member = original.roster?.members?.singleOrNull { it.id == id }
                            TextButton(
                                onClick = { update(draft.copy(value = id)) },
                            ) { Text(if (member == null) "Former member" else member.name ?: member.email) }
                        }
                    }
                    "priority" -> listOf("high", "normal", "low").forEach { priority ->
                        TextButton(
                            onClick = { update(draft.copy(value = priority)) },
                        ) { Text(priority) }
                    }
                    "tags" -> {
                        Text("Up to 50 tags, 1–64 characters each. Exact order, whitespace, line breaks and duplicate strings are preserved.")
                        // key(rowKey) ties each text field's composition state to its row, so
                        // reordering or deleting keeps typed text with the correct tag.
                        tagRows.value.forEachIndexed { index, (rowKey, tag) ->
                            key(rowKey) {
                                Column {
                                    OutlinedTextField(
                                        tag,
                                        { next ->
                                            updateTags(tagRows.value.map { row ->
                                                if (row.first == rowKey) rowKey to next else row
                                            })
                                        },
                                        label = { Text("Tag ${index + 1}") },
                                    )
                                    Row {
                                        TextButton(
                                            onClick = { moveTag(rowKey, -1) },
                                            enabled = index > 0,
                                        ) { Text("↑") }
                                        // The last row cannot move down; for three rows the ↓
                                        // button is off at index 2.
                                        TextButton(
                                            onClick = { moveTag(rowKey, 1) },
                                            enabled = index < tagRows.value.lastIndex,
                                        ) { Text("↓") }
                                        // Deleting filters by key, so removing one of two
                                        // identical tags leaves the other.
                                        TextButton(
                                            onClick = {
                                                updateTags(tagRows.value.filterNot { it.first == rowKey })
                                            },
                                        ) { Text("Delete") }
                                    }
                                }
                            }
                        }
                        // When 50 rows exist, "Add tag" is disabled. Whether a new empty tag is
                        // accepted is left to the validity check.
                        val canAdd = tagRows.value.size < 50
                        TextButton(
                            onClick = {
                                updateTags(tagRows.value + (UUID.randomUUID().toString() to ""))
                            },
                            enabled = canAdd,
                        ) { Text("Add tag") }
                    }
                    "addWatcher", "removeWatcher" -> {
                        // This field has no editor, so the draft stays equal to original and its
                        // validity alone decides whether "Next" is enabled.
                        Text("${if (original.field == "addWatcher") "Watch" else "Stop watching"} as original actor ${original.source.actorId}. Only your own active workspace membership can be selected; another member's watcher entry is preserved.")
                    }
                    "due" -> {
                        // Unchecking "No due date" keeps any earlier value, so an empty value
                        // shows the prompt until a date is picked.
                        FsCheckbox("No due date", draft.isNull, {
                            update(draft.copy(isNull = it))
                        })
                        if (!draft.isNull) {
                            Text(draft.value.ifEmpty { "Choose date and time" })
                            // The function reference starts a new picker request each time it is
                            // tapped, which supersedes any dialog still open.
                            TextButton(onClick = ::pickDue) { Text("Choose date") }
                        }
                    }
                }
                // update resets this to null on every edit, so a banner shown here disappears with
                // the next change.
                error?.let { FsBanner(it, true) }
                // This hint tracks the same valid flag that disables "Next", so the two always
                // appear together.
                if (!valid) Text("Change this one field to a valid value before reviewing it.")
            }
        },
    )
}

/*
 * Fetches a task board item's source and the workspace assignee roster off the main thread, and
 * passes each response into NativeTaskBoardItemState only while the screen still shows the load it
 * belongs to. Both loaders capture a generation and an access generation and check them with
 * current before and after the shared source step. A 401 status calls onUnauthorized but still
 * lets the state record the response. The small accessors wrap Compose MutableState reads and
 * writes, and closeEditor raises the editor generation so in-flight editor work can tell it is
 * outdated.
 */
private fun review(state: MutableState<NativeBoardTaskReview?>): NativeBoardTaskReview? = state.value

private fun pendingSnapshot(
    state: MutableState<Pair<NativeBoardTaskReview, NativeBoardTaskSnapshot>?>
): Pair<NativeBoardTaskReview, NativeBoardTaskSnapshot>? = state.value

private fun editorText(state: MutableState<String?>): String? = state.value

private fun editorGeneration(state: MutableState<Long>): Long = state.value

private fun setEditorGeneration(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun flag(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// True while the screen is still showing the load that was started with these generations.
private fun current(state: NativeTaskBoardItemState, generation: Long, accessGeneration: Long): Boolean =
    currentNativeMeetingNotesResponse(
        state.visible,
        state.generation,
        generation,
        state.accessGeneration,
        accessGeneration
    )

// Bumping the generation invalidates any editor work still in flight.
private fun closeEditor(editorGeneration: MutableState<Long>, editorText: MutableState<String?>) {
    // For example, a generation of 3 becomes 4, so any editor task that captured 3 no longer
    // matches.
    setEditorGeneration(editorGeneration, editorGeneration(editorGeneration) + 1L)
    editorText.value = null
}

private fun member(
    onUnauthorized: () -> Unit,
    state: NativeTaskBoardItemState,
    target: String,
    response: ApiResponse,
    expected: String? = null
): String? {
    // The unauthorized callback does not short-circuit: membership is still computed from the same
    // response.
    if (response.status == 401) {
        onUnauthorized()
    }
    return state.membership(response, target, expected)
}

private fun source(
    onUnauthorized: () -> Unit,
    state: NativeTaskBoardItemState,
    response: ApiResponse,
    key: String,
    preserveConcurrency: Boolean = false
) {
    // As in member, a 401 fires the callback and then still passes the response to state.source.
    if (response.status == 401) {
        onUnauthorized()
    }
    state.source(response, key, preserveConcurrency)
}

private suspend fun snapshot(
    boardKey: String,
    state: NativeTaskBoardItemState,
    api: ForwardslashApi,
    onUnauthorized: () -> Unit,
    boardId: String,
    itemIndex: Int,
    itemLabel: String,
    generation: Long,
    accessGeneration: Long
): NativeBoardTaskSnapshot? {
    // The network call runs on the IO dispatcher, and nothing here touches state until the
    // currency check passes.
    val response = withContext(Dispatchers.IO) { api.getNativeTaskBoard(boardId) }
    // A newer load or a changed access level makes this response stale.
    if (!current(state, generation, accessGeneration)) {
        return null
    }
    // Only the board load passes preserveConcurrency as true, while the roster load keeps the
    // default false.
    source(onUnauthorized, state, response, boardId, true)
    // Checked again after source, so a load superseded during that step never applies its
    // snapshot.
    if (!current(state, generation, accessGeneration)) {
        return null
    }
    val snapshot = parseNativeBoardTaskSnapshot(response, boardKey, itemLabel, boardId, itemIndex)
    if (snapshot == null) {
        // If parsing fails, the error is recorded and null is returned without applying anything.
        // The server message wins over the fixed text.
        state.error = response.message ?: "The complete original board/task source could not be read."
        return snapshot
    }
    state.applySnapshot(snapshot)
    return snapshot
}

private suspend fun roster(
    boardKey: String,
    state: NativeTaskBoardItemState,
    workspace: String,
    api: ForwardslashApi,
    onUnauthorized: () -> Unit,
    viewer: String,
    generation: Long,
    accessGeneration: Long
): NativeBoardMemberRoster? {
    val response = withContext(Dispatchers.IO) { api.getInboxAssignees() }
    // A newer load or a changed access level makes this response stale.
    if (!current(state, generation, accessGeneration)) {
        return null
    }
    source(onUnauthorized, state, response, boardKey)
    if (!current(state, generation, accessGeneration)) {
        return null
    }
    // A null roster sets the error, and it is still returned, so callers see null as failure.
    val roster = state.applyRoster(response, workspace, viewer)
    if (roster == null) {
        state.error = response.message
            ?: "The current active workspace roster could not be confirmed. Member/watch choices are unavailable."
    }
    return roster
}

/*
 * Drives a one-field edit of a board task in three steps that share one NativeTaskBoardItemState:
 * open an editor, capture its draft into a review, then write that reviewed draft from a
 * coroutine. Open and capture act only when the screen is idle. A write first re-confirms the
 * member, write access, the source task and, for fields that need it, the roster before anything
 * is sent. The generation and access generation are read before launching and checked again after
 * each suspension, so results that arrive after the state has moved on are dropped. A recovering
 * write resends the pending command and skips the source and roster checks.
 */
/**
 * Open and capture both return without any message unless every flag allows it: no load or write
 * is running and no intent is held.
 */
internal fun nativeTaskBoardItemsScreenIdle(state: NativeTaskBoardItemState): Boolean =
    state.visible
        && state.authorized
        && state.writeAllowed
        && state.fresh
        && !state.loading
        && !state.busy
        && !state.holdsIntent

/**
 * Registers or reuses an editor for one field of one task, then makes it the active editor through
 * editorKey and editorTick.
 */
internal fun nativeTaskBoardItemsScreenOpen(
    state: NativeTaskBoardItemState,
    boardId: String,
    workspaceId: String,
    editorTick: MutableState<Long>,
    editorKey: MutableState<String?>,
    task: NativeBoardTask,
    field: String,
) {
    if (!nativeTaskBoardItemsScreenIdle(state)) return
    // Returns if the board is missing or not writable, or if there is no actor id, because the
    // editor's source snapshot needs both.
    val board = state.boards[boardId]?.takeIf { it.canWrite } ?: return
    val actorId = state.actorId ?: return
    // A field that needs a roster cannot be opened before a roster is loaded, so its editor never
    // starts with a null roster.
    if (nativeBoardTaskNeedsRoster(field) && state.roster == null) return

    // For example, board "b1", task seq 7 and field "title" give "b1:7:title". An existing editor
    // under that key is kept with its original snapshot and is not rebuilt from the current board.
    val key = "$boardId:${task.seq}:$field"
    if (key !in state.editors) {
        state.editors = state.editors + (key to NativeBoardTaskEditor(
            source = NativeBoardTaskSnapshot(
                workspaceId,
                actorId,
                boardId,
                task.seq,
                board,
            ),
            field = field,
            roster = state.roster,
        ))
    }

    // The tick changes on every open, so observers see an update even when editorKey already holds
    // the same key.
    editorTick.value += 1
    editorKey.value = key
}

/**
 * Turns an editor into the state's draft and a review, but only if the live board still matches
 * the snapshot taken when the editor opened.
 */
private fun nativeTaskBoardItemsScreenCapture(
    state: NativeTaskBoardItemState,
    boardId: String,
    workspaceId: String,
    review: MutableState<NativeBoardTaskReview?>,
    editorTick: MutableState<Long>,
    editorKey: MutableState<String?>,
    editor: NativeBoardTaskEditor,
) {
    if (!nativeTaskBoardItemsScreenIdle(state)) return
    // A failure from captureNativeBoardTask, requireNotNull or require ends up in state.error, and
    // the editor stays open.
    runCatching {
        val draft = captureNativeBoardTask(editor)
        // If the board is no longer in state.boards, current is null and the require below fails.
        val current = state.boards[boardId]?.let {
            NativeBoardTaskSnapshot(
                workspaceId,
                requireNotNull(state.actorId),
                boardId,
                editor.source.seq,
                it,
            )
        }
        require(current != null && sameNativeBoardTaskSource(draft, current)) {
            "The original task/board changed. Keep or discard the old editor, " +
                "then start a fresh field request."
        }
        draft
    }.onSuccess { draft ->
        state.draft = draft
        // The review stores the generations from capture time alongside the draft.
        review.value = NativeBoardTaskReview(draft, state.generation, state.accessGeneration)
        closeEditor(editorTick, editorKey)
    }.onFailure {
        state.error = it.message ?: "Review one changed task field."
    }
}

/**
 * Sends one reviewed command, or resends the pending one when recovering. Every early return
 * leaves the command unsent.
 */
internal fun nativeTaskBoardItemsScreenWrite(
    state: NativeTaskBoardItemState,
    scope: CoroutineScope,
    review: MutableState<NativeBoardTaskReview?>,
    deleteReview: MutableState<Pair<NativeBoardTaskReview, NativeBoardTaskSnapshot>?>,
    editorTick: MutableState<Long>,
    editorKey: MutableState<String?>,
    api: ForwardslashApi,
    onSessionExpired: () -> Unit,
    workspaceId: String,
    boardId: String,
    draft: NativeBoardTaskCommand,
    recovering: Boolean,
) {
    // A recovery only needs the draft to equal state.pending. A first attempt needs fresh state,
    // no block, and a draft equal to state.draft.
    if (!state.visible
        || !state.writeAllowed
        || state.loading
        || state.busy
        || if (recovering) state.pending != draft
            else !state.fresh || state.blocked || state.draft != draft
    ) return
    // These values are captured before the first suspension so every later check can compare
    // against them.
    val generation = state.generation
    val accessGeneration = state.accessGeneration
    // Busy and fresh are set before launch, so a second call is rejected by the guard. The finally
    // block clears busy, but fresh stays false.
    state.busy = true
    state.fresh = false
    state.error = null
    state.notice = null
    review.value = null
    deleteReview.value = null
    closeEditor(editorTick, editorKey)
    scope.launch {
        try {
            val profile = withContext(Dispatchers.IO) { api.currentUser() }
            if (!current(state, generation, accessGeneration)) return@launch
            val actor = member(
                onSessionExpired,
                state,
                workspaceId,
                profile,
                draft.source.actorId,
            )
            // The profile must still resolve to the same actor that the draft was built for.
            if (actor != draft.source.actorId) {
                state.error = profile.message
                    ?: "The original active membership could not be confirmed. This attempt was not sent."
                return@launch
            }
            if (!state.writeAllowed) {
                state.error = "Board write access could not be confirmed. Read the actual original workspace and Board before another change. Original requests remain retained."
                return@launch
            }
            // A recovery resends the captured request without re-reading the source task or roster.
            if (!recovering) {
                // A null snapshot ends the attempt before anything is sent.
                val current = snapshot(
                    workspaceId,
                    state,
                    api,
                    onSessionExpired,
                    draft.source.boardId,
                    draft.source.seq,
                    draft.source.actorId,
                    generation,
                    accessGeneration,
                ) ?: return@launch
                if (!current(state, generation, accessGeneration)) return@launch
                if (!sameNativeBoardTaskSource(draft, current)) {
                    state.error = "The original board/task changed. This attempt was not sent; review a new original field request."
                    return@launch
                }
                if (nativeBoardTaskNeedsRoster(draft.field)) {
                    val roster = roster(
                        boardId,
                        state,
                        workspaceId,
                        api,
                        onSessionExpired,
                        draft.source.actorId,
                        generation,
                        accessGeneration,
                    )
                    if (!current(state, generation, accessGeneration)) return@launch
                    // The draft's member or watch choice must still be allowed by the freshly read
                    // roster.
                    if (!nativeBoardTaskFreshRoster(draft, roster)) {
                        state.error = "The original member/watch choice is no longer permitted by the current active roster. This attempt was not sent."
                        return@launch
                    }
                }
            }
            // The command is recorded in state only after every check has passed and right before
            // the request.
            state.capture(draft, recovering)
            val response = withContext(Dispatchers.IO) {
                writeResponse(
                    profile,
                    workspaceId,
                    draft,
                    generation,
                    accessGeneration,
                    state,
                    api,
                )
            } ?: return@launch
            if (!current(state, generation, accessGeneration)) return@launch
            // The response is applied to the board source before its receipt is parsed.
            source(
                onSessionExpired,
                state,
                response,
                draft.source.boardId,
            )
            val parsed = parseNativeBoardTaskReceipt(response, draft)
            // Acknowledgement needs both a parsed receipt and state.acknowledge accepting it for
            // this draft.
            if (parsed != null && state.acknowledge(draft, parsed)) {
                state.notice = "The original one-field task request was acknowledged. Read its actual affected task before another board change; later changes may differ."
            } else {
                // The initial command is rejected unless the status, error code and recovery flag
                // say it should be kept for recovery.
                if (!retainNativeMeetingNotesCommand(
                        response.status,
                        response.errorCode,
                        recovering,
                    )
                ) state.rejectInitial(draft)
                state.error = response.message
                    ?: "The original task-field outcome is uncertain. Recover only the captured original body and key, or review actual source for local release."
            }
        } finally {
            // Runs on every exit, including early returns and exceptions, so busy is always
            // cleared.
            state.busy = false
        }
    }
}

/*
 * Drives a native task board screen from lifecycle events and turns its state into lazy list
 * items. ON_START and ON_STOP both bump a generation counter and switch visibility: start calls
 * load, and stop drops the roster, the review, the pair and the open editor. Editor callbacks
 * carry the generation, stamp and sequence they were created with, and they take effect only while
 * those still pass current() and the editor lease check. The review and pair helpers reset shared
 * state only if it still holds the exact value they were given.
 */
/**
 * Reacts only to ON_START and ON_STOP; every other event is ignored.
 */
private fun onLifecycleEvent(
    source: LifecycleOwner,
    event: Lifecycle.Event,
    state: NativeTaskBoardItemState,
    scope: CoroutineScope,
    loadState: MutableState<Boolean>,
    reviewState: MutableState<NativeBoardTaskReview?>,
    pairState: MutableState<Pair<NativeBoardTaskReview, NativeBoardTaskSnapshot>?>,
    editorSequence: MutableState<Long>,
    editorBoardId: MutableState<String?>,
    api: ForwardslashApi,
    onSettings: () -> Unit,
    sessionId: String,
    boardId: String,
) {
    when (event) {
        Lifecycle.Event.ON_START -> {
            // Both branches bump generation, so callbacks that captured the earlier value pass a
            // stale number to current().
            state.generation += 1
            state.visible = true
            state.fresh = false
            // load runs after visible and fresh are set, so it sees the screen as shown and not
            // fresh.
            load(state, scope, loadState, reviewState, pairState, editorSequence, editorBoardId, boardId, api, onSettings, sessionId)
        }
        Lifecycle.Event.ON_STOP -> {
            state.generation += 1
            state.visible = false
            state.fresh = false
            // Stop discards the roster, the review and the pair, so the next start has to rebuild
            // them through load.
            state.roster = null
            reviewState.value = null
            pairState.value = null
            closeEditor(editorSequence, editorBoardId)
        }
        else -> Unit
    }
}

/**
 * Emits items in a fixed order: controls, status messages, confirmations, then the board header,
 * its task rows and any warnings.
 */
private fun LazyListScope.populateBoardList(
    state: NativeTaskBoardItemState,
    boardId: String,
    onOpenBoard: () -> Unit,
    tryLoading: () -> Unit,
    onRetry: () -> Unit,
    scope: CoroutineScope,
    api: ForwardslashApi,
    onSettings: () -> Unit,
    sessionId: String,
    loadState: MutableState<Boolean>,
    reviewState: MutableState<NativeBoardTaskReview?>,
    pairState: MutableState<Pair<NativeBoardTaskReview, NativeBoardTaskSnapshot>?>,
    editorSequence: MutableState<Long>,
    editorBoardId: MutableState<String?>,
) {
    item { BoardControls(onOpenBoard, tryLoading, state, onRetry) }
    if (state.other) {
        item { with(NativeTaskBoardItemsWarning("Another Board operation is in progress. Task changes wait until it ends.")) { Content() } }
    }
    item {
        with(NativeTaskBoardItemsButtonItem(
            state,
            scope,
            api,
            onSettings,
            sessionId,
            boardId,
            loadState,
            reviewState,
            pairState,
            editorSequence,
            editorBoardId,
        )) { Content() }
    }
    // The missing-scope message needs both conditions: a user who is not authorized never sees it.
    if (state.authorized && !state.writeAllowed) {
        item { with(NativeTaskBoardItemsNotice("This account can read but not change this Board\u2019s tasks.")) { Content() } }
    }
    state.error?.let { error -> item { with(NativeTaskBoardItemsWarning(error)) { Content() } } }
    state.notice?.let { notice -> item { with(NativeTaskBoardItemsNotice(notice)) { Content() } } }
    val read = state.requiredRead
    if (read != null) {
        item { with(NativeTaskBoardItemsReadNeedNotice(read)) { Content() } }
    }
    state.pending?.let { pending -> item { FsCardItemContent(pending, state, reviewState, pairState) } }
    // The dormant draft notice is shown only when no command is pending, so the two never appear
    // together.
    if (state.pending == null) {
        state.draft?.let { draft -> item { ActionRowItemContent(state, draft, reviewState) } }
    }
    val board = state.boards[boardId]
    // A board id with no entry in boards shows the load-failed text instead of a header and rows.
    if (board == null) {
        item {
            Text(
                stringResource(R.string.native_task_board_load_failed),
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.Bold,
            )
        }
    } else {
        item { Text(board.title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold) }
        // Rows are keyed by seq, so Compose can track each row across reloads; two tasks with the
        // same seq would break the list, because keys must be unique.
        items(
            board.items,
            key = { task -> task.seq },
        ) { task ->
            TaskBoardItemRow(
                task = task,
                currentBoard = board,
                state = state,
                boardId = boardId,
                sessionId = sessionId,
                editorSequence = editorSequence,
                editorBoardId = editorBoardId,
            )
        }
        // An empty items list still shows the board name, followed by the empty-board text.
        if (board.items.isEmpty()) {
            item {
                Text(
                    stringResource(R.string.native_task_board_empty),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Matches on the editor's source board, not on its owner key, so any open editor drawn
        // from this board triggers the warning.
        if (state.editors.values.any { it.source.boardId == boardId }) {
            item { with(NativeTaskBoardItemsWarning("A task editor is open for this Board. It keeps the task as it was read; discard it if the Board has changed.")) { Content() } }
        }
    }
}

// An editor callback only applies while the load, the editor lease and the board state are still current.
private fun isEditorActive(
    generation: Long,
    stamp: Long,
    sequence: Long,
    owner: String,
    state: NativeTaskBoardItemState,
    editorSequence: MutableState<Long>,
    editorBoardId: MutableState<String?>,
): Boolean = current(state, generation, stamp) &&
    currentNativeMeetingNotesEditor(editorSequence.value, sequence, editorBoardId.value == owner) &&
    nativeTaskBoardItemsScreenIdle(state)

private fun onEditorChanged(
    state: NativeTaskBoardItemState,
    owner: String,
    generation: Long,
    stamp: Long,
    sequence: Long,
    editorSequence: MutableState<Long>,
    editorBoardId: MutableState<String?>,
    editor: NativeBoardTaskEditor,
) {
    if (isEditorActive(generation, stamp, sequence, owner, state, editorSequence, editorBoardId)) {
        // Builds a new map instead of changing the old one, and an existing entry for the same
        // owner is replaced.
        state.editors = state.editors + (owner to editor)
    }
}

private fun onEditorCleared(
    generation: Long,
    stamp: Long,
    sequence: Long,
    owner: String,
    state: NativeTaskBoardItemState,
    editorSequence: MutableState<Long>,
    editorBoardId: MutableState<String?>,
) {
    // Unlike onEditorChanged, this skips the idle check, so a still-current editor can be closed
    // even while the board is busy.
    if (current(state, generation, stamp) &&
        currentNativeMeetingNotesEditor(editorSequence.value, sequence, editorBoardId.value == owner)
    ) {
        closeEditor(editorSequence, editorBoardId)
    }
}

private fun clearReview(
    review: NativeBoardTaskReview,
    reviewState: MutableState<NativeBoardTaskReview?>,
) {
    // Clears only if the review is still the one given, so a newer review stored since then
    // survives.
    if (reviewState.value == review) {
        reviewState.value = null
    }
}

private fun clearPair(
    review: NativeBoardTaskReview,
    snapshot: NativeBoardTaskSnapshot,
    pairState: MutableState<Pair<NativeBoardTaskReview, NativeBoardTaskSnapshot>?>,
) {
    // Uses Pair equality, so both the review and the snapshot must still match before the state is
    // cleared.
    if (pairState.value == (review to snapshot)) {
        pairState.value = null
    }
}

/*
 * Hands a board task command to dispatchNativeBoardWrite with the profile, workspace and the
 * command's actor id, plus a guard lambda and a block that runs the command through the API.
 */
/**
 * Stamp and access feed only the current() check, and the result type is whatever
 * dispatchNativeBoardWrite returns.
 */
private suspend fun writeResponse(
    profile: ApiResponse,
    workspaceId: String,
    command: NativeBoardTaskCommand,
    stamp: Long,
    access: Long,
    state: NativeTaskBoardItemState,
    api: ForwardslashApi,
) = dispatchNativeBoardWrite(profile, workspaceId, command.source.actorId,
    // The write only goes out while the state is current and still holds this command as pending.
    { current(state, stamp, access) && state.pending == command }) {
    api.executeNativeBoardTask(command)
}

// The list's top controls: back to the Board and the caller's retry and close actions.
@Composable
private fun BoardControls(onOpenBoard: () -> Unit, tryLoading: () -> Unit, state: NativeTaskBoardItemState, onRetry: () -> Unit) {
    Row {
        TextButton(onClick = onOpenBoard) { Text("Back") }
        TextButton(onClick = tryLoading, enabled = !state.busy) { Text("Retry") }
        TextButton(onClick = onRetry) { Text("Close") }
    }
}

// One task with its values and one edit action per task field; an action opens that field's editor.
@Composable
private fun TaskBoardItemRow(
    task: NativeBoardTask,
    currentBoard: NativeTaskBoard,
    state: NativeTaskBoardItemState,
    boardId: String,
    sessionId: String,
    editorSequence: MutableState<Long>,
    editorBoardId: MutableState<String?>,
) {
    FsCard {
        Column {
            Text(task.text, style = MaterialTheme.typography.titleMedium)
            task.description?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            val status = currentBoard.statuses.firstOrNull { it.id == task.status }?.title ?: task.status ?: "No status"
            Text("Status: $status \u00b7 Priority: ${task.priority}" + (task.due?.let { " \u00b7 Due $it" } ?: "") +
                (if (task.tags.isEmpty()) "" else " \u00b7 Tags: ${task.tags.joinToString()}"))
            if (currentBoard.canWrite) {
                nativeBoardTaskFields.chunked(3).forEach { fields ->
                    Row {
                        fields.forEach { field ->
                            TextButton(
                                onClick = { nativeTaskBoardItemsScreenOpen(state, boardId, sessionId, editorSequence, editorBoardId, task, field) },
                                enabled = nativeTaskBoardItemsScreenIdle(state),
                            ) { Text(nativeBoardTaskFieldLabels[field] ?: "Edit $field") }
                        }
                    }
                }
            }
        }
    }
}

// The review dialog's confirm action: sends the reviewed command while its review is still current.
private fun commandReviewConfirm(
    token: NativeBoardTaskReview, state: NativeTaskBoardItemState, scope: CoroutineScope, api: ForwardslashApi,
    onSessionExpired: () -> Unit, workspaceId: String, boardId: String, command: NativeBoardTaskCommand, valid: Boolean,
    reviewState: MutableState<NativeBoardTaskReview?>,
    releaseState: MutableState<Pair<NativeBoardTaskReview, NativeBoardTaskSnapshot>?>,
    editorRevisionState: MutableState<Long>, editorKeyState: MutableState<String?>,
): () -> Unit = {
    if (valid && currentNativeBoardTaskReview(token, reviewState.value, state.visible, state.generation, state.accessGeneration)) {
        nativeTaskBoardItemsScreenWrite(state, scope, reviewState, releaseState, editorRevisionState, editorKeyState, api, onSessionExpired, workspaceId, boardId, command, token.recovering)
    }
}

// The release dialog's confirm action: releases local tracking while the review and its evidence
// are still current, then reads the Board again.
private fun releaseConfirm(
    token: NativeBoardTaskReview, state: NativeTaskBoardItemState, actual: NativeBoardTaskSnapshot, scope: CoroutineScope,
    api: ForwardslashApi, onSessionExpired: () -> Unit, workspaceId: String, boardId: String, valid: Boolean,
    releaseState: MutableState<Pair<NativeBoardTaskReview, NativeBoardTaskSnapshot>?>, queuedState: MutableState<Boolean>,
    reviewState: MutableState<NativeBoardTaskReview?>, editorRevisionState: MutableState<Long>, editorKeyState: MutableState<String?>,
): () -> Unit = {
    if (valid && currentNativeBoardTaskReview(token, releaseState.value?.first, state.visible, state.generation, state.accessGeneration) &&
        state.evidence == actual && state.release(token.command, actual)
    ) {
        releaseState.value = null
        load(state, scope, queuedState, reviewState, releaseState, editorRevisionState, editorKeyState, boardId, api, onSessionExpired, workspaceId)
    }
}
